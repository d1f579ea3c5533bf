package unnamed;

import java.util.Vector;

/**
 * Hands an answer from a reader thread to a waiting thread.
 */
public final class ResponseQueue {
    private final Vector items = new Vector();

    public synchronized void put(Object o) {
        items.addElement(o);
        notifyAll();
    }

    /**
     * The oldest item, or null once timeoutMs passed with nothing queued.
     */
    public synchronized Object poll(int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (items.isEmpty() && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (items.isEmpty()) return null;
        Object o = items.elementAt(0);
        items.removeElementAt(0);
        return o;
    }
}
