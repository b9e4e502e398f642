package wt.units;

import wt.util.WTException;

/**
 * Raised when a units string cannot be read.
 */
public class UnitFormatException extends WTException {
	private static final long serialVersionUID = 1;

	/**
	 * The message comes from the bundle entry for key, filled with args.
	 */
	public UnitFormatException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}
}
