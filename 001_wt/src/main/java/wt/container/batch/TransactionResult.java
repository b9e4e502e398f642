package wt.container.batch;

import java.io.Serializable;

import wt.util.WTException;

/**
 * The outcome of applying a transaction of assertions: the index of the assertion that failed
 * and the failure.
 */
public class TransactionResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int assertionIndex;
	private final WTException exception;

	/**
	 * The index is a position in the order that getAssertions gives.
	 */
	public TransactionResult(int assertionIndex, WTException exception) {
		this.assertionIndex = assertionIndex;
		this.exception = exception;
	}

	public int getAssertionIndex() {
		return assertionIndex;
	}

	public WTException getException() {
		return exception;
	}
}
