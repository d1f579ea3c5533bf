/*
 * Holds buddies in a vector with at most one entry per non-null email; storing a buddy with a
 * known email replaces the entry in place. Each add, update or removal changes the vector first
 * and then tells the single registered listener, whose callbacks run on the caller's thread
 * outside the lock. Lookups by type return fresh vectors.
 */
package unnamed;

import java.util.Vector;

/**
 * The buddies in memory, keyed by email; each change goes to one BuddyListListener.
 */
public final class Notifier {
    private static Notifier instance;

    private final Vector buddies = new Vector();

    private BuddyListListener listener;

    public static synchronized Notifier getInstance() {
        if (instance == null) instance = new Notifier();
        return instance;
    }

    public void setListener(BuddyListListener l) {
        // Replaces any earlier listener; null stops all callbacks.
        listener = l;
    }

    public synchronized Buddy findBuddy(String email) {
        for (int i = 0; i < buddies.size(); i++) {
            Buddy b = (Buddy) buddies.elementAt(i);
            // A buddy with a null email never matches, so such buddies are appended every time
            // they are stored.
            if (b.email != null && b.email.equals(email)) return b;
        }
        return null;
    }

    private synchronized void store(Buddy b) {
        Buddy old = findBuddy(b.email);
        // Replaces at the old position, so list order doesn't change on update.
        if (old == null) buddies.addElement(b);
        else buddies.setElementAt(b, buddies.indexOf(old));
    }

    private void storeAll(Vector v) {
        for (int i = 0; i < v.size(); i++) store((Buddy) v.elementAt(i));
    }

    public void addBuddy(Buddy b) {
        if (b == null) return;
        store(b);
        // Called outside the lock, so the listener can call back into getByType without waiting on
        // itself.
        if (listener != null) listener.onBuddyAdded(b);
    }

    public void addBuddies(Vector v) {
        storeAll(v);
        // The listener gets the vector as passed in, including entries that replaced existing
        // ones.
        if (listener != null) listener.onBuddiesLoaded(v);
    }

    public void updateBuddy(Buddy b) {
        store(b);
        if (listener != null) listener.onBuddyUpdated(b);
    }

    public void updateBuddies(Vector v) {
        storeAll(v);
        if (listener != null) listener.onBuddiesChanged(v);
    }

    public void save(Buddy b) {
        // Picks add or update by whether the email is already known, which decides which callback
        // fires.
        if (findBuddy(b.email) == null) addBuddy(b);
        else updateBuddy(b);
    }

    public void save(Vector v) {
        updateBuddies(v);
    }

    public void removeByType(byte t) {
        // The set to remove is collected first so each removed buddy can be reported; the
        // callbacks run after the lock is released.
        Vector gone = getByType(t);
        synchronized (this) {
            for (int i = 0; i < gone.size(); i++) buddies.removeElement(gone.elementAt(i));
        }
        for (int i = 0; listener != null && i < gone.size(); i++) listener.onBuddyRemoved((Buddy) gone.elementAt(i));
        // onRefresh follows the per-buddy callbacks even when nothing was removed.
        if (listener != null) listener.onRefresh();
    }

    public synchronized Vector getByType(byte t) {
        Vector v = new Vector();
        for (int i = 0; i < buddies.size(); i++) {
            if (((Buddy) buddies.elementAt(i)).type == t) v.addElement(buddies.elementAt(i));
        }
        return v;
    }

    /**
     * Senders that are not on the contact list.
     */
    public Vector getPendingBuddies() {
        // Pending senders are the buddies stored with type 0.
        return getByType((byte) 0);
    }
}
