package wt.queue;

import wt.util.WTException;

/**
 * Thrown by the method of a queue entry to have the entry made ready to run again.
 */
public class ResetReadyException extends WTException {
	private static final long serialVersionUID = 1L;

	/**
	 * Needs no message, as the type alone asks for the entry to run again.
	 */
	public ResetReadyException() {
	}

	public ResetReadyException(String message) {
		super(message);
	}
}
