/*
 * Failure of a queue or queue entry operation, given as plain text or as a resource key with
 * arguments.
 */
package wt.queue;

import wt.util.WTException;

/**
 * Thrown when a queue or queue entry operation fails.
 */
public class QueueException extends WTException {
	private static final long serialVersionUID = 1L;

	public QueueException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause together with the localized message.
	 */
	public QueueException(Throwable t, String resource, String key, Object[] args) {
		super(t, resource, key, args);
	}

	public QueueException(String resource, String key, Object[] args, Object[] messageArgs) {
		super(resource, key, args, messageArgs);
	}
}
