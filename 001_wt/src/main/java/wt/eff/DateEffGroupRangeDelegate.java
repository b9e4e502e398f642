package wt.eff;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Converts effectivity dates between local time and the UTC midnight they are stored as: a date
 * entered in local time is stored as midnight UTC of the same calendar day, and shown back as
 * local midnight of that day.
 */
public class DateEffGroupRangeDelegate {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Returns midnight UTC of the local calendar day of the time; null stays null.
     */
    public Timestamp toUTCMidnight(Timestamp time) {
        if (time == null) {
            return null;
        }
        // Example: 23:30 on 5 March in a zone at UTC-5 is 04:30 UTC on 6 March; the local day, 5
        // March, is kept and stored as 00:00 UTC on 5 March.
        Calendar local = Calendar.getInstance();
        local.setTime(time);
        Calendar utc = Calendar.getInstance(UTC);
        // Drops the current time of day and milliseconds, so only the date set next remains.
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return new Timestamp(utc.getTimeInMillis());
    }

    /**
     * Returns local midnight of the UTC calendar day of the time; null stays null.
     */
    public Timestamp toLocalMidnight(Timestamp time) {
        if (time == null) {
            return null;
        }
        // Reads the day in UTC, the zone it was stored in, so 00:00 UTC is not moved to the
        // previous day in zones west of UTC.
        Calendar utc = Calendar.getInstance(UTC);
        utc.setTime(time);
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return new Timestamp(local.getTimeInMillis());
    }
}
