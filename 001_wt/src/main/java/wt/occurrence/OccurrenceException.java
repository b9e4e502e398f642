/*
 * Defines the checked exception of the occurrence code, built from a plain message, a wrapped
 * cause, or a resource bundle name, key and inserts.
 */
package wt.occurrence;

import wt.util.WTException;

/**
 * Raised by the occurrence service and its delegates.
 */
public class OccurrenceException extends WTException {
	private static final long serialVersionUID = 1;

	public OccurrenceException(String message) {
		super(message);
	}

	public OccurrenceException(Throwable t) {
		super(t);
	}

	public OccurrenceException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}
}
