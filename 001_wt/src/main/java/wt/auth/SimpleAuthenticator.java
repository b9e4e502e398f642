package wt.auth;

/**
 * The authentication of a standalone tool that opens its own method context in its VM: the user
 * who runs it ("wt.user", else the operating system's user), taken when it is made.
 */
public class SimpleAuthenticator extends BasicAuthenticator
{
	private static final long serialVersionUID = 1L;

	public SimpleAuthenticator()
	{
		// Credentials are read once, here. With no server set, only system properties and the
		// operating system's user count.
		init();
	}
}
