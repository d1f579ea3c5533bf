/*
 * Blocking queue: the notifyAll in add wakes threads waiting in next, which removes and returns
 * the head; all three methods lock the same instance.
 */
package unnamed;

import java.util.Vector;

/**
 * Synchronized FIFO; next() waits until an item is there.
 */
public final class TaskQueue {
    private final Vector items = new Vector();

    public synchronized void add(Object o) {
        items.addElement(o);
        notifyAll();
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public synchronized Object next() {
        // Loop rechecks after every wake, since another waiter may already have taken the item.
        while (items.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // keep waiting
            }
        }
        Object o = items.elementAt(0);
        items.removeElementAt(0);
        return o;
    }
}
