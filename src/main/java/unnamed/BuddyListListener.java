/*
 * Callbacks for buddy list changes: single buddies added, removed or updated, whole lists loaded
 * or changed, and a refresh.
 */
package unnamed;

import java.util.Vector;

public interface BuddyListListener {
    void onBuddyAdded(Buddy buddy);

    void onBuddiesLoaded(Vector buddies);

    void onBuddyRemoved(Buddy buddy);

    void onRefresh();

    void onBuddyUpdated(Buddy buddy);

    void onBuddiesChanged(Vector buddies);
}
