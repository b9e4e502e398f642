package wt.queue;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.pom.TransactionListener;

/**
 * Listens to the transaction that changes a queue and logs the change once it is committed or
 * rolled back.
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
