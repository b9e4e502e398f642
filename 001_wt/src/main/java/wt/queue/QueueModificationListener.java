package wt.queue;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.pom.TransactionListener;
import wt.wait.WaitService;

/**
 * Listens to the transaction that changes a queue: once it is committed, wakes the queue monitor
 * (which waits on the "modification" lock) and logs the change; a rollback is only logged.
 */
public class QueueModificationListener implements TransactionListener {

	private static final Logger logger = LogR.getLogger(QueueModificationListener.class.getName());

	private final String queueName;
	private String message;
	private String cacheKey;

	public QueueModificationListener() {
		// With no queue name, no cache key is set, so a commit only wakes the monitor.
		this((String) null);
	}

	public QueueModificationListener(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * Listens to a change of the queue: at the commit, its cached copy (see
	 * QueueMonitorHelper.getWtQueue) is dropped and its thread is woken as well.
	 */
	QueueModificationListener(WtQueue queue) {
		this(queue.getName());
		// This must match WtQueue.getCacheName (class name, ':', queue name), or the stale cached
		// queue is not removed. The trim here is not applied there.
		cacheKey = (queue.getQType().getName() + ":" + queue.getName()).trim();
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void notifyCommit() {
		if (cacheKey != null) {
			// the next reader loads the committed queue: a queue that has just become STARTED runs
			// what it holds
			QueueCache.getQueueCache().remove(cacheKey);
			// The lock name holds the queue name in quotes. It wakes the thread of this queue so
			// that it sees the committed state.
			WaitService.notifyOn(WaitService.getLockObj("\"process" + queueName + "\""));
		}
		// The monitor is woken on every commit, whether or not a queue is named.
		WaitService.notifyOn(WaitService.getLockObj("\"modification\""));
		if (logger.isDebugEnabled()) {
			logger.debug("committed" + (queueName == null ? "" : " (" + queueName + ")") + ": " + message);
		}
	}

	public void notifyRollback() {
		if (logger.isDebugEnabled()) {
			logger.debug("rolled back" + (queueName == null ? "" : " (" + queueName + ")") + ": " + message);
		}
	}
}
