package wt.util;

import java.util.Locale;

/**
 * Formats boolean values for display.
 */
public final class WTStandardBooleanFormat
{
	/** "true" and "false". */
	public static final int TRUEFALSE_STANDARD_BOOLEAN_FORMAT = 0;

	private WTStandardBooleanFormat()
	{
	}

	public static String format(Boolean value, int format, Locale locale)
	{
		// format and locale do not change the output: null gives "", anything else gives "true" or
		// "false".
		return value == null ? "" : value.toString();
	}
}
