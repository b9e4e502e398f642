package wt.queue;

import wt.util.WTException;

/**
 * Thrown by the method of a queue entry to have the entry deleted as completed.
 */
public class DeleteCompletedException extends WTException {
	private static final long serialVersionUID = 1L;

	/**
	 * Needs no message, as the exception type alone tells the queue what to do.
	 */
	public DeleteCompletedException() {
	}

	public DeleteCompletedException(String message) {
		super(message);
	}
}
