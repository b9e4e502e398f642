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

	public QueueModificationListener() {
		this(null);
	}

	public QueueModificationListener(String queueName) {
		this.queueName = queueName;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void notifyCommit() {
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
