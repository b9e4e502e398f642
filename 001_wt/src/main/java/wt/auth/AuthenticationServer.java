package wt.auth;

import java.io.IOException;

import wt.method.AuthenticationException;
import wt.method.MethodAuthenticator;
import wt.method.MethodContext;
import wt.util.WTProperties;

/**
 * Authentication in the method server: who the current call runs for, and the authenticators
 * clients must use. Calls endorsed by the bootstrap BasicAuthenticator run for the user it names;
 * other authentication objects (e.g. session authenticators) are resolved by the server side
 * Authenticator named by "wt.auth.authenticator" (wt.session.SessionAuthenticator by default).
 */
public final class AuthenticationServer
{
	/**
	 * Created on first use by getAuthenticator and then kept for the life of the VM.
	 */
	private static Authenticator authenticator;

	private AuthenticationServer()
	{
	}

	/**
	 * Returns a bootstrap authenticator, with which the client authenticates from scratch.
	 */
	public static MethodAuthenticator getBootstrapAuthenticator()
	{
		return new BasicAuthenticator();
	}

	/**
	 * Returns a bootstrap authenticator to authenticate the user of the given session again.
	 */
	public static MethodAuthenticator getBootstrapAuthenticator(String sessionId)
	{
		return new BasicAuthenticator(sessionId);
	}

	public static MethodAuthenticator newMethodAuthenticator(String userName)
	{
		return getAuthenticator().newMethodAuthenticator(userName);
	}

	/**
	 * Returns the user the current call runs for.
	 */
	public static String getUserName()
	{
		return getUserName(MethodContext.getContext().getAuthentication());
	}

	/**
	 * Returns the user named by an authentication object.
	 *
	 * @throws AuthenticationException carrying a bootstrap authenticator if it names none
	 */
	public static String getUserName(Object authentication)
	{
		if (authentication == null)
			throw new AuthenticationException(getBootstrapAuthenticator());
		// Bootstrap-endorsed calls carry the user name themselves, so the configured Authenticator
		// is not asked. A nameless one counts as no authentication.
		if (authentication instanceof BasicAuthenticator)
		{
			String name = ((BasicAuthenticator) authentication).getUserName();
			if (name == null)
				throw new AuthenticationException(getBootstrapAuthenticator());
			return name;
		}
		return getAuthenticator().getUserName(authentication);
	}

	/**
	 * Makes the current call run for the given user.
	 */
	public static void setUserName(String userName)
	{
		MethodContext.getContext().setAuthentication(getAuthenticator().setUserName(userName));
	}

	/**
	 * synchronized, so only one authenticator is created even when the first calls arrive
	 * together.
	 */
	private static synchronized Authenticator getAuthenticator()
	{
		if (authenticator == null)
		{
			try
			{
				String name = WTProperties.getLocalProperties().getProperty("wt.auth.authenticator", "wt.session.SessionAuthenticator");
				// The class needs an accessible no-argument constructor. On failure the field
				// stays null, so each later call tries again and throws again.
				authenticator = (Authenticator) Class.forName(name).getDeclaredConstructor().newInstance();
			}
			catch (IOException | ReflectiveOperationException e)
			{
				throw new IllegalStateException("Cannot create the authenticator", e);
			}
		}
		return authenticator;
	}
}
