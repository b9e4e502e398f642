package wt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates with the system's patterns. A numbered format's pattern is the
 * "wt.util.WTStandardDateFormat.<number>" property, by default the full date and time.
 */
public final class WTStandardDateFormat
{
	/**
	 * This pattern is used when the numbered property is unset or the settings cannot be read.
	 */
	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss z";

	private WTStandardDateFormat()
	{
	}

	public static String format(Date date, String pattern)
	{
		// This uses the default locale and time zone.
		return new SimpleDateFormat(pattern).format(date);
	}

	/** The full date and time in the default locale. */
	public static String format(Date date)
	{
		return format(date, 0, null, null);
	}

	/** The full date and time in the given locale. */
	public static String format(Date date, Locale locale)
	{
		return format(date, 0, locale, null);
	}

	public static String format(Date date, int format, Locale locale)
	{
		return format(date, format, locale, null);
	}

	/** The date in the pattern, with the names of the locale, in the time zone (the default one when null). */
	public static String format(Date date, String pattern, Locale locale, TimeZone timeZone)
	{
		// A null locale means the default locale.
		SimpleDateFormat dateFormat = (locale == null) ? new SimpleDateFormat(pattern) : new SimpleDateFormat(pattern, locale);
		if (timeZone != null)
			dateFormat.setTimeZone(timeZone);
		return dateFormat.format(date);
	}

	public static String format(Date date, int format, Locale locale, TimeZone timeZone)
	{
		String pattern = DEFAULT_PATTERN;
		try
		{
			// Format 3 reads "wt.util.WTStandardDateFormat.3". On an I/O failure the default
			// pattern is kept.
			pattern = WTProperties.getLocalProperties().getProperty(WTStandardDateFormat.class.getName() + "." + format, DEFAULT_PATTERN);
		}
		catch (java.io.IOException e)
		{
		}
		// A new SimpleDateFormat is made per call, since instances are not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
		if (timeZone != null)
			dateFormat.setTimeZone(timeZone);
		return dateFormat.format(date);
	}

	public static Date parse(String text, String pattern, Locale locale, TimeZone timeZone) throws ParseException
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
		if (timeZone != null)
			dateFormat.setTimeZone(timeZone);
		// Text after a valid date is ignored; text that does not start with a date throws
		// ParseException.
		return dateFormat.parse(text);
	}
}
