/*
 * Declares what management tools see of one queue watcher: state flags, entry counts and run times
 * to read, thresholds and logger levels to set, and five notification type strings. QueueWatcher
 * extends it with the calls that start, stop and check a queue.
 */
package wt.queue;

import wt.util.WTException;

/**
 * Management interface of the watcher of one queue: its state, thresholds and statistics, and the
 * notifications it sends when a threshold is passed or the queue stops.
 */
public interface QueueWatcherMBean {

	/**
	 * Type strings for the notifications: three match the three thresholds set below, and two
	 * report a queue that was disabled or stopped.
	 */
	public static final String EXCEEDED_WAITING_ENTRIES_THRESHOLD_NOTIFY_TYPE = "wt.queue.exceededWaitingEntriesThreshold";
	public static final String EXCEEDED_TOTAL_ENTRIES_THRESHOLD_NOTIFY_TYPE = "wt.queue.exceededTotalEntriesThreshold";
	public static final String EXCEEDED_EXECUTION_TIME_THRESHOLD_NOTIFY_TYPE = "wt.queue.exceededExecutionTimeThreshold";
	public static final String QUEUE_DISABLED_NOTIFY_TYPE = "wt.queue.queueDisabled";
	public static final String QUEUE_STOPPED_NOTIFY_TYPE = "wt.queue.queueStopped";

	public String getName();

	public boolean getQueueEnabled();

	public boolean getThisQueueHost();

	public boolean activeRunnerThread();

	public boolean getStartRunner();

	public int getWaitingReadyThreshold();

	/**
	 * The threshold setters can throw WTException, unlike the logger level setters, so callers
	 * must handle a failure here.
	 */
	public void setWaitingReadyThreshold(int threshold) throws WTException;

	public int getTotalThreshold();

	public void setTotalThreshold(int threshold) throws WTException;

	public long getEntryExecutionTimeThresholdSec();

	public void setEntryExecutionTimeThresholdSec(long seconds) throws WTException;

	public long getTotalEntries();

	public long getWaitingReadyEntries();

	/**
	 * Per-entry run times come as doubles, while the counts and sums around them are longs.
	 */
	public double getAveEntryExecTimeSeconds();

	public double getMaxEntryExecTimeSeconds();

	public double getMinEntryExecTimeSeconds();

	public long getTotalEntriesExecuted();

	public long getTotalExecutionTime();

	public void resetPerformanceStats() throws WTException;

	public void setMinMinutesBetweenNotifications(int minutes) throws WTException;

	public int getMinMinutesBetweenNotifications();

	/**
	 * The watcher's own logger and the logger of its execution thread are exposed separately, each
	 * with a level read and set as a string.
	 */
	public String getLoggerName();

	public String getLoggerLevel();

	public void setLoggerLevel(String level);

	public String getExecutionThreadLoggerName();

	public String getExecutionThreadLoggerLevel();

	public void setExecutionThreadLoggerLevel(String level);
}
