/*
 * Collects timestamped entries in arrival order; latestTimestamp takes the timestamp of the first
 * entry added while it is still zero.
 */
package unnamed;

import java.util.Vector;

public final class ChangeLog {
    public final Vector entries = new Vector();
    public long latestTimestamp;

    public final void addEntry(TimestampedValue entry) {
        if (latestTimestamp == 0L) {
            latestTimestamp = entry.timestamp;
        }
        entries.addElement(entry);
    }
}
