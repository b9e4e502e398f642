package wt.queue;

import wt.util.WTException;

/**
 * Thrown when an entry found marked to be skipped is not run.
 */
public class QESException extends WTException {
	private static final long serialVersionUID = 1L;

	/**
	 * Needs no message, as the type alone marks the entry as skipped.
	 */
	public QESException() {
	}

	public QESException(String message) {
		super(message);
	}
}
