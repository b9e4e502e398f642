/*
 * Holds the localized texts for incoming RMI call statistics. The entries with a {0} placeholder,
 * indented two spaces under the ALL_CALLS heading, make up a plain-text report. The entries
 * without placeholders describe the items of the structured statistics data.
 */
package wt.rmi.jmx;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Texts of the incoming RMI call statistics.
 */
@RBUUID("wt.rmi.jmx.jmxResource")
public final class jmxResource extends WTListResourceBundle
{
	/**
	 * START_TIME, END_TIME and ELAPSED_SECONDS head the report, and each {0} takes a formatted
	 * value.
	 */
	@RBEntry("Start time: {0}")
	public static final String START_TIME = "1";
	@RBEntry("End time: {0}")
	public static final String END_TIME = "2";
	@RBEntry("Elapsed seconds: {0}")
	public static final String ELAPSED_SECONDS = "3";
	@RBEntry("All calls")
	public static final String ALL_CALLS = "4";
	/**
	 * The leading two spaces are part of the text, so these lines nest under ALL_CALLS when
	 * printed as they are.
	 */
	@RBEntry("  Completed calls: {0}")
	public static final String COMPLETED_CALLS_MSG = "5";
	@RBEntry("  Total CPU seconds: {0}")
	public static final String TOTAL_CPU_MSG = "6";
	@RBEntry("  Total user seconds: {0}")
	public static final String TOTAL_USER_MSG = "7";
	@RBEntry("  Total call seconds: {0}")
	public static final String TOTAL_CALL_MSG = "8";
	@RBEntry("  Maximum call seconds: {0}")
	public static final String MAX_CALL_MSG = "9";
	@RBEntry("  Average CPU seconds: {0}")
	public static final String AVG_CPU_MSG = "10";
	@RBEntry("  Average user seconds: {0}")
	public static final String AVG_USER_MSG = "11";
	@RBEntry("  Average call seconds: {0}")
	public static final String AVG_CALL_MSG = "12";
	/**
	 * Keys 13 to 20 describe, without placeholders, the same quantities that the indented report
	 * lines format.
	 */
	@RBEntry("Number of completed calls")
	public static final String COMPLETED_CALLS = "13";
	@RBEntry("Total CPU time of the calls in seconds")
	public static final String TOTAL_CPU = "14";
	@RBEntry("Total user-mode CPU time of the calls in seconds")
	public static final String TOTAL_USER = "15";
	@RBEntry("Total time of the calls in seconds")
	public static final String TOTAL_CALL = "16";
	@RBEntry("Longest call in seconds")
	public static final String MAX_CALL = "17";
	@RBEntry("Average CPU time of a call in seconds")
	public static final String AVG_CPU = "18";
	@RBEntry("Average user-mode CPU time of a call in seconds")
	public static final String AVG_USER = "19";
	@RBEntry("Average time of a call in seconds")
	public static final String AVG_CALL = "20";
	/**
	 * Keys 21 to 27 describe the grouped data: overall statistics, statistics per called method
	 * with its class and method name, and the two top-level results, the interval statistics and
	 * the running totals.
	 */
	@RBEntry("Statistics of all incoming calls")
	public static final String OVERALL_DATA = "21";
	@RBEntry("Class of the called method")
	public static final String TARGET_CLASS = "22";
	@RBEntry("Name of the called method")
	public static final String TARGET_METHOD = "23";
	@RBEntry("Statistics of the calls of one method")
	public static final String BUCKET_DATA = "24";
	@RBEntry("Statistics of the incoming calls by method")
	public static final String HISTOGRAM = "25";
	@RBEntry("Statistics of the incoming RMI calls over the interval")
	public static final String STATS_DATA = "26";
	@RBEntry("Running totals of the incoming RMI calls")
	public static final String RAW_TOTALS = "27";
	/**
	 * The raw totals are kept in milliseconds and nanoseconds, while the report texts state
	 * seconds.
	 */
	@RBEntry("Time of the totals in milliseconds")
	public static final String TIME_MILLIS = "28";
	@RBEntry("Time of the totals in nanoseconds (for intervals)")
	public static final String TIME_NANOS = "29";
	@RBEntry("Total CPU time of the calls in nanoseconds")
	public static final String TOTAL_CPU_NANOS = "30";
	@RBEntry("Total user-mode CPU time of the calls in nanoseconds")
	public static final String TOTAL_USER_NANOS = "31";
	@RBEntry("Total time of the calls in nanoseconds")
	public static final String TOTAL_CALL_NANOS = "32";
	/**
	 * Keys 33 to 38 add blocked and waited time in the same pattern: a report line, a description
	 * in seconds, and one in milliseconds.
	 */
	@RBEntry("  Total blocked seconds: {0}")
	public static final String TOTAL_BLOCKED_MSG = "33";
	@RBEntry("  Total waited seconds: {0}")
	public static final String TOTAL_WAITED_MSG = "34";
	@RBEntry("Total time the calls were blocked in seconds")
	public static final String TOTAL_BLOCKED = "35";
	@RBEntry("Total time the calls waited in seconds")
	public static final String TOTAL_WAITED = "36";
	@RBEntry("Total time the calls were blocked in milliseconds")
	public static final String TOTAL_BLOCKED_MILLIS = "37";
	@RBEntry("Total time the calls waited in milliseconds")
	public static final String TOTAL_WAITED_MILLIS = "38";
}
