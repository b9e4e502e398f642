package wt.method;

/**
 * Client side authenticator of remote method calls: it endorses the arguments of each call so
 * that the method server can tell the calling user.
 */
public interface MethodAuthenticator
{
	public MethodArgs newMethodArgs();

	/**
	 * Prepares the authenticator (e.g. collects the credentials); false if it cannot be used.
	 */
	public boolean init();

	/**
	 * This adds to the arguments the endorsement by which the server tells the calling user.
	 */
	public MethodArgs endorse(MethodArgs args);

	/**
	 * Called when the server rejected a call endorsed by this authenticator; true to try again.
	 */
	public boolean failure(MethodArgs args, AuthenticationException cause);

	public void setServer(RemoteMethodServer server);

	public RemoteMethodServer getServer();
}
