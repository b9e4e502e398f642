package wt.ufid;

import wt.util.WTException;

/**
 * Thrown when a federation identifier cannot be built, found or stored.
 */
public class UfidException extends WTException {
	private static final long serialVersionUID = 1;

	public UfidException(String message) {
		super(message);
	}

	public UfidException(Throwable t) {
		super(t);
	}

	/**
	 * The message comes from the bundle entry for key, for example in ufidResource, filled with
	 * args.
	 */
	public UfidException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}
}
