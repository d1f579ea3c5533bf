/*
 * Keeps an animation's frames in a Vector indexed by frame id, growing it with null gaps as frames
 * are added.
 */
package unnamed;

import java.util.Vector;

public final class Animation {
    public Integer id;

    public String label;

    public String defaultSound;

    private final Vector frames = new Vector();

    /**
     * The stored frame, or a new one that is not stored yet.
     */
    public AnimationFrame getFrame(Integer index) {
        int i = index.intValue();
        // For an index past the end or on a gap, a fresh frame is returned but not stored; it is
        // kept only after addFrame.
        if (i < frames.size() && frames.elementAt(i) != null) return (AnimationFrame) frames.elementAt(i);
        return new AnimationFrame(index);
    }

    public void addFrame(AnimationFrame f) {
        int i = f.id.intValue();
        // Adding frame 5 to an empty vector sets its size to 6, which leaves indices 0 to 4 null.
        if (frames.size() <= i) frames.setSize(i + 1);
        frames.setElementAt(f, i);
    }
}
