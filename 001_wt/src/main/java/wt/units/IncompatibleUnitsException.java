package wt.units;

import wt.util.WTException;

/**
 * Raised when values whose units measure different quantities are combined or converted.
 */
public class IncompatibleUnitsException extends WTException {
	private static final long serialVersionUID = 1;

	public IncompatibleUnitsException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}

	/**
	 * Keeps the underlying failure as the cause alongside the message built from the resource key.
	 */
	public IncompatibleUnitsException(Throwable cause, String resource, String key, Object[] args) {
		super(cause, resource, key, args);
	}
}
