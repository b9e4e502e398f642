/*
 * A WTException subtype for failed part operations, built from a message, a cause, or a resource
 * bundle, key and arguments, each passed straight to the superclass.
 */
package wt.part;

import wt.util.WTException;

/**
 * Thrown when a part operation fails.
 */
public class PartException extends WTException {
	private static final long serialVersionUID = 1L;

	public PartException(String message) {
		super(message);
	}

	public PartException(Throwable t) {
		super(t);
	}

	/**
	 * The resource form is the one that LineNumberUsageException passes through.
	 */
	public PartException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}
}
