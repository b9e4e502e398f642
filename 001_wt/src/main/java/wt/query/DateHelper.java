/*
 * Reads a date typed as text. It tries each JDBC pattern in order, then the locale's short and
 * medium date-time forms, and then the date-only forms, and keeps the first parse that consumes
 * the whole text. A constructor that finds no match throws a WTException with the invalid date
 * message, so getDate never returns null for a constructed helper.
 */
package wt.query;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import wt.util.WTException;

/**
 * Reads a date typed as text: the JDBC forms (yyyy-MM-dd with an optional time) or the short and
 * medium forms of the locale. With the precision "day" the time of day is dropped.
 */
public class DateHelper {

    private static final String RESOURCE = "wt.query.queryResource";
    /**
     * A parse counts only when it uses the whole text, so text with hours and minutes but no
     * seconds fails the first two patterns and matches the third.
     */
    private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

    private final Date date;

    public DateHelper(String value) throws WTException {
        this(value, null, Locale.getDefault());
    }

    public DateHelper(String value, String precision, Locale locale) throws WTException {
        // A null value skips parsing and falls into the invalid date error; a null locale falls
        // back to the default locale.
        Date parsed = value == null ? null : parse(value.trim(), locale != null ? locale : Locale.getDefault());
        if (parsed == null) {
            throw new WTException(RESOURCE, queryResource.INVALID_DATE, new Object[] { value });
        }
        // Any other precision, null included, keeps the parsed time. "day" zeroes the time fields
        // using a calendar in the default time zone.
        if ("day".equals(precision)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsed);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            parsed = calendar.getTime();
        }
        date = parsed;
    }

    public Date getDate() {
        return date;
    }

    private static Date parse(String text, Locale locale) {
        for (String pattern : PATTERNS) {
            Date d = parse(new SimpleDateFormat(pattern), text);
            if (d != null) {
                return d;
            }
        }
        int[] styles = { DateFormat.SHORT, DateFormat.MEDIUM };
        for (int style : styles) {
            Date d = parse(DateFormat.getDateTimeInstance(style, style, locale), text);
            if (d == null) {
                d = parse(DateFormat.getDateInstance(style, locale), text);
            }
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private static Date parse(DateFormat format, String text) {
        // Non-lenient, so out-of-range fields such as month 13 are rejected rather than rolled
        // into the next year.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date d = format.parse(text, position);
        // Rejects a partial match, for example a date-only format that stops before a trailing
        // time.
        return d != null && position.getIndex() == text.length() ? d : null;
    }
}
