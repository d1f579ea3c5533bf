/*
 * Callback for each incoming SyncRecord and for a lost session.
 */
package unnamed;

public interface SyncListener {
    void onRecord(SyncRecord record);

    void onSessionLost();
}
