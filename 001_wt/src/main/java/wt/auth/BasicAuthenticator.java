package wt.auth;

import java.io.Serializable;

import wt.method.AuthenticationException;
import wt.method.MethodArgs;
import wt.method.MethodAuthenticator;
import wt.method.RemoteMethodServer;

/**
 * The bootstrap method authenticator: it endorses each call with the client's user name and
 * password, taken on init from the RemoteMethodServer (setUserName/setPassword) or else from the
 * "wt.user" and "wt.password" system properties, or the name of the user running the client.
 */
public class BasicAuthenticator implements MethodAuthenticator, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String sessionId;
	private String userName;
	private String password;
	/**
	 * transient: the server is known only on the client side and does not travel with the endorsed
	 * call.
	 */
	private transient RemoteMethodServer server;

	public BasicAuthenticator()
	{
		this(null);
	}

	/**
	 * An authenticator that authenticates the user of an existing session again.
	 */
	public BasicAuthenticator(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getUserName()
	{
		return userName;
	}

	public MethodArgs newMethodArgs()
	{
		return new MethodArgs();
	}

	public boolean init()
	{
		// Credentials set on the RemoteMethodServer take precedence. Each one falls back to system
		// properties only when missing.
		userName = (server != null) ? server.getUserName() : null;
		password = (server != null) ? server.getPassword() : null;
		if (userName == null)
			userName = System.getProperty("wt.user", System.getProperty("user.name"));
		if (password == null)
			password = System.getProperty("wt.password");
		// False when no user name could be found at all.
		return userName != null;
	}

	public MethodArgs endorse(MethodArgs args)
	{
		// The authenticator itself, with its name and password, travels as the call's
		// authentication.
		args.authentication = this;
		return args;
	}

	/**
	 * The server rejected these credentials: trying again with the same ones is useless; a session
	 * authenticator it sends after accepting them is taken.
	 */
	public boolean failure(MethodArgs args, AuthenticationException cause)
	{
		// Gives false when no authenticator is sent, or when another BasicAuthenticator is sent.
		return cause.getAuthenticator() != null && !(cause.getAuthenticator() instanceof BasicAuthenticator);
	}

	public void setServer(RemoteMethodServer server)
	{
		this.server = server;
	}

	public RemoteMethodServer getServer()
	{
		return server;
	}
}
