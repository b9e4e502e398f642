package wt.util;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Records the time spent in nested operations of a thread: each begin entry is paired with the
 * next end entry, and the elapsed time is logged at debug level. Each thread has its own helper.
 */
public final class TraceTimingHelper
{
	private static final Logger logger = LogR.getLogger(TraceTimingHelper.class.getName());

	/**
	 * Each thread gets its own helper, so the stack of begin times is never shared and needs no
	 * locking.
	 */
	private static final ThreadLocal<TraceTimingHelper> INSTANCE = new ThreadLocal<TraceTimingHelper>()
	{
		@Override
		protected TraceTimingHelper initialValue()
		{
			return new TraceTimingHelper();
		}
	};

	/**
	 * Nested begins push and each end pops the most recent, so entries pair innermost first.
	 */
	private final Deque<Long> beginTimes = new ArrayDeque<Long>();

	private TraceTimingHelper()
	{
	}

	/**
	 * Returns the helper of the current thread.
	 */
	public static TraceTimingHelper getInstance()
	{
		return INSTANCE.get();
	}

	public static void addBeginEntry(String className, String operation, Object info)
	{
		getInstance().begin(className, operation, info);
	}

	public static void addEndEntry(String className, String operation, Object info)
	{
		getInstance().end(className, operation, info);
	}

	public void begin(String className, String operation, Object info)
	{
		// The time is pushed even when logging is off, so begin and end stay paired if the log
		// level changes in between.
		beginTimes.push(System.nanoTime());
		if (logger.isTraceEnabled())
			logger.trace("BEGIN " + className + " " + operation + (info == null ? "" : " " + info));
	}

	public void end(String className, String operation, Object info)
	{
		// Polling an empty stack gives null, so an end without a begin logs "?" instead of
		// failing.
		Long begin = beginTimes.poll();
		if (logger.isDebugEnabled())
		{
			// Nanoseconds are truncated to whole milliseconds: 2,999,999 ns logs as 2 ms.
			String elapsed = (begin == null) ? "?" : String.valueOf((System.nanoTime() - begin) / 1000000L);
			logger.debug("END " + className + " " + operation + " " + elapsed + " ms" + (info == null ? "" : " " + info));
		}
	}
}
