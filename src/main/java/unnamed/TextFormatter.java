/*
 * Formats epoch milliseconds as a local date-time string, zero-padding single-digit fields.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class TextFormatter {
    /**
     * yyyy-MM-dd HH:mm in the default time zone.
     */
    public static String formatTimestamp(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        // Calendar.MONTH is zero-based, so index 2 becomes two(3), giving 03; minute 7 gives 07.
        return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH)) + " "
                + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
