package wt.security;

/**
 * Thrown when a capability is denied by the privilege set, or when the platform raises a
 * SecurityException for an operation that one of the access classes carries out. It is unchecked,
 * so it passes out of privileged actions without being wrapped.
 */
public class WTSecurityException extends SecurityException {
	/**
	 * A fixed serial version keeps serialized instances readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public WTSecurityException() {
		super();
	}

	public WTSecurityException(Throwable cause) {
		super(cause);
	}
}
