package wt.method;

import wt.util.WTRuntimeException;

/**
 * Thrown in the method server when a call is not (or no longer) authenticated. It carries the
 * authenticator the client must use to authenticate and retry.
 */
public class AuthenticationException extends WTRuntimeException
{
	private static final long serialVersionUID = 1L;

	private final MethodAuthenticator authenticator;

	public AuthenticationException(MethodAuthenticator authenticator)
	{
		super("Authentication required");
		this.authenticator = authenticator;
	}

	public AuthenticationException(String message)
	{
		super(message);
		// There is no authenticator, so getAuthenticator returns null and the client has none to
		// retry with.
		this.authenticator = null;
	}

	public MethodAuthenticator getAuthenticator()
	{
		return authenticator;
	}
}
