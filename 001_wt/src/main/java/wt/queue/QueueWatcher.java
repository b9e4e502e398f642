package wt.queue;

import wt.util.WTException;

/**
 * Watches one queue: starts and stops the thread that runs it, follows its state, and checks its
 * entry counts and execution times against the thresholds.
 */
public interface QueueWatcher extends QueueWatcherMBean {

	public boolean okToMonitor();

	public WtQueue getQueue();

	public void startQueueRunner(boolean run);

	/**
	 * Starting, stopping and updating the state each work on the queue given, and each may fail
	 * with WTException.
	 */
	public void startQueue(WtQueue queue) throws WTException;

	public void stopQueue(WtQueue queue) throws WTException;

	public void updateState(WtQueue queue) throws WTException;

	public void doFastShutdown() throws WTException;

	public void checkExecutionTime() throws WTException;

	public void checkEntryCounts() throws WTException;
}
