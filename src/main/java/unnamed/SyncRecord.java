/*
 * Holds one synced item: a status byte and its text.
 */
package unnamed;

public final class SyncRecord {
    public byte status;

    public String text;
}
