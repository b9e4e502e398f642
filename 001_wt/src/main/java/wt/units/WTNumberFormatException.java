package wt.units;

import wt.util.WTException;

/**
 * Raised when the number of a value with units cannot be read.
 */
public class WTNumberFormatException extends WTException {
	private static final long serialVersionUID = 1;

	/**
	 * Only resource-keyed construction is offered, and no cause can be attached.
	 */
	public WTNumberFormatException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}
}
