package wt.util;

/**
 * Renders values for log lines.
 */
public final class DumpUtil
{
	private DumpUtil()
	{
	}

	/** The array as "[a, b, ...]", nested arrays included; "null" for none. */
	public static String convertArray(Object[] array)
	{
		// Nested arrays are printed too, and an array that contains itself shows as "[...]".
		return java.util.Arrays.deepToString(array);
	}
}
