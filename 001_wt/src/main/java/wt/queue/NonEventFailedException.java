package wt.queue;

import wt.util.WTException;

/**
 * Thrown by the method of a queue entry whose failure is not to be reported as a failure event.
 */
public class NonEventFailedException extends WTException {
	private static final long serialVersionUID = 1L;

	/**
	 * Needs no message, as the type alone decides that no failure event is reported.
	 */
	public NonEventFailedException() {
	}

	public NonEventFailedException(String message) {
		super(message);
	}
}
