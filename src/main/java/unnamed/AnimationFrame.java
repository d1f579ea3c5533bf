/*
 * One frame of an animation: a fixed index, an image path, a delay and a sound.
 */
package unnamed;

public final class AnimationFrame {
    public final Integer id;

    public String imagePath;

    public int delay;

    public String sound;

    public AnimationFrame(Integer id) {
        this.id = id;
    }
}
