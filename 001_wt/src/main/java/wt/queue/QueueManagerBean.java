/*
 * Forwards web-page queue administration calls to one private `QueuePage` and returns its results
 * unchanged. It adds two things of its own: `controlQueue` maps an operation word to the matching
 * start, stop, enable, disable or suspend call, and `updateEntry` bundles its string arguments
 * into an `UpdateEntry` before handing them on.
 */
package wt.queue;

import java.util.TreeSet;
import java.util.Vector;

import wt.util.WTException;

class QueueManagerBean implements QueueJspCons
{
	/**
	 * A single `QueuePage` per bean; every method delegates to this instance, so any state it
	 * keeps is shared across calls on the same bean.
	 */
	private final QueuePage page = new QueuePage();

	public QueueManagerBean() {	}

	public TreeSet getQueues() throws WTException {
		return page.getQueues();
	}

	public Vector getQueueEntries(String queue_id, String queue_class)
	throws WTException {
		return page.getQueueEntries(queue_id, queue_class);
	}

	public Vector getQueueEntries(String queue_id, String queue_class, String status_code)
	throws WTException {
		return page.getQueueEntries(queue_id, queue_class, status_code);
	}

	public void startAllQueues() throws WTException {
		page.startAllQueues();
	}

	public void stopAllQueues() throws WTException {
		page.stopAllQueues();
	}

	/**
	 * The interval arrives as text and is passed through unparsed, as are the values in the setter
	 * methods below.
	 */
	public void createQueue(String q_class, String q_name, String q_interval)
	throws WTException {
		page.createQueue(q_class, q_name, q_interval);
	}

	public void deleteQueue(String q_class, String q_name)
	throws WTException {
		page.deleteQueue(q_class, q_name);
	}

	public void setQueueName(String q_class, String old_q_name, String new_q_name)
	throws WTException {
		page.setQueueName(q_class, old_q_name, new_q_name);
	}

	public QueueInfo setQueueExecutionHost(String queueClass, String queueName, String executionHostName)
	throws WTException {
		return page.setQueueExecutionHost(queueClass, queueName, executionHostName);
	}

	/**
	 * `op` must be one of the five lowercase words; any other value matches no case and returns
	 * null without touching a queue, and a null `op` throws `NullPointerException` from the String
	 * switch.
	 */
	public QueueInfo controlQueue(String op, String queue_name, String q_class)
	throws WTException {
		QueueInfo info = null;
		switch (op) {
			case "start":
				info = page.startQueue(queue_name, q_class);
				break;
			case "stop":
				info = page.stopQueue(queue_name, q_class);
				break;
			case "enable":
				info = page.enableQueue(queue_name, q_class);
				break;
			case "disable":
				info = page.disableQueue(queue_name, q_class);
				break;
			case "suspend":
				info = page.suspendQueue(queue_name, q_class);
				break;
		}
		return info;
	}

	public void updateQueueEntries(String rowid, String status, String op,String queue_class)
	throws WTException {
		page.updateQueueEntries(rowid, status, op, queue_class);
	}

	public void deleteWithStatus(String queue_name, String queue_class, String status)
	throws WTException {
		page.deleteWithStatus(queue_name, queue_class, status);
	}

	public void deleteEntry(QueueInfo queue_info, QueueEntryInfo entry_info)
	throws WTException {
		page.deleteEntry(queue_info, entry_info);
	}

	/**
	 * Wraps the four strings into an `UpdateEntry`, because `QueuePage.updateEntry` takes that
	 * object rather than separate arguments.
	 */
	public void updateEntry(String class_name, String rowid,String status, String aclass)
	throws WTException {
		UpdateEntry bean = new UpdateEntry(class_name, rowid, status, aclass);
		page.updateEntry(bean);
	}

	public void setPollingInterval(String queue_class, String queue_name, String interval)
	throws WTException {
		page.setPollingInterval(queue_class, queue_name, interval);
	}

	public void setExceptionRetries(String queue_class, String queue_name, String exception_retries)
	throws WTException {
		page.setExceptionRetries(queue_class, queue_name, exception_retries);
	}

	public void setNotificationEmail(String queue_class, String queue_name, String notification_email)
	throws WTException {
		page.setNotificationEmail(queue_class, queue_name, notification_email);
	}

	public void setSuspendDuration(String queue_class, String queue_name, String suspend_duration)
	throws WTException {
		page.setSuspendDuration(queue_class, queue_name, suspend_duration);
	}
}
