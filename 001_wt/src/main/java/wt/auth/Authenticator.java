package wt.auth;

import wt.method.MethodAuthenticator;

/**
 * Server side authenticator: tells the user of a call from its authentication object and issues
 * the method authenticators clients endorse their calls with.
 */
public interface Authenticator
{
	/**
	 * Issues the authenticator a client uses to endorse later calls as this user.
	 */
	public MethodAuthenticator newMethodAuthenticator(String userName);

	/**
	 * Returns the user named by the authentication object, or throws AuthenticationException.
	 */
	public String getUserName(Object authentication);

	/**
	 * Returns an authentication object for the given user.
	 */
	public Object setUserName(String userName);

	/**
	 * Takes an authentication object such as the ones getUserName resolves.
	 */
	public void reauthenticateUser(Object authentication);
}
