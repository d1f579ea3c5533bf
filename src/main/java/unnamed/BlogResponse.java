package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A status text with the one before it, and the posts grouped by day (ChangeLogs).
 */
public final class BlogResponse {
    public TimestampedValue current = new TimestampedValue();

    public TimestampedValue previous = new TimestampedValue();

    private final Vector posts = new Vector();

    /**
     * False, changing nothing, when the text is the current one.
     */
    public boolean update(TimestampedValue v) {
        if (v.text.equals(current.text)) return false;
        previous = current;
        current = v;
        return true;
    }

    /**
     * Adds p to the last day's log when it is of the same day, else to a new log.
     */
    public void addPost(TimestampedValue p) {
        ChangeLog last = posts.isEmpty() ? null : (ChangeLog) posts.lastElement();
        if (last == null || day(last.latestTimestamp) != day(p.timestamp)) {
            last = new ChangeLog();
            posts.addElement(last);
        }
        last.addEntry(p);
    }

    private static int day(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    public void clear() {
        posts.removeAllElements();
    }

    public Vector getPosts() {
        return posts;
    }
}
