package wt.queue;

import wt.util.WTException;

/**
 * Management interface of the notifier that reports queue entry executions.
 */
public interface NotifierMBean {

	/**
	 * Type of the notification sent when a queue entry is run.
	 */
	public static final String QUEUE_ENTRY_EXEC_NOTIFY_TYPE = "wt.queue.entryExecution";

	/**
	 * The limit is in minutes and sets the least time between two notifications.
	 */
	public void setMinMinutesBetweenNotifications(int limit) throws WTException;

	public int getMinMinutesBetweenNotifications();
}
