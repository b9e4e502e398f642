package wt.session;

import org.apache.log4j.MDC;

import wt.auth.AuthenticationServer;
import wt.auth.Authenticator;
import wt.method.AuthenticationException;
import wt.method.MethodAuthenticator;
import wt.util.WTMessage;

/**
 * Provide an authenticator that uses Sessions and bootstrap authentication for
 * its bootstrap authenticator.
 */
public class SessionAuthenticator implements Authenticator {

	/** Text message bundle **/
	private static final String RESOURCE = "wt.session.sessionResource";

	/** Key for the user name field **/
	private static final String USER_NAME_KEY = "wt.session.SessionAuthenticator.username";

	/** Key for the reauthentication flag field **/
	private static final String REAUTH_FLAG_KEY = "wt.session.SessionAuthenticator.reauthFlag";

	/**
	 * A null session id makes the two-argument form reuse the thread's session context or create a
	 * new one.
	 */
	public MethodAuthenticator newMethodAuthenticator(String userName) {
		return newMethodAuthenticator(userName, null);
	}
	public MethodAuthenticator newMethodAuthenticator(String userName, String sessionId) {

		//
		// Create new session context
		//
		SessionContext sessionContext = null;

		// With no session id, the context comes from the current MethodContext. A failed first
		// attempt is retried once, and a second failure propagates.
		if (null == sessionId) {
			// Did not receive a sessionId, get session from thread
			// Attempt to acquire session.
			try {
				sessionContext = SessionContext.getContext(Boolean.FALSE);
			} catch (AuthenticationException e) {		
				// Acquire new session context
				sessionContext = SessionContext.getContext(Boolean.FALSE);
			}
		} else {
			// Did receive a sessionId, get session from cache
			sessionContext = SessionContext.getContext(sessionId);
			// When an existing session is found, its re-auth flag is set to FALSE. The next
			// reauthenticateUser call then consumes the flag and returns without throwing. The
			// session principal is also cleared so that it is resolved again after this
			// authentication.
			if (null != sessionContext) {
				// Override the re-auth flag
				Boolean reauthFlag = (Boolean) sessionContext.get(REAUTH_FLAG_KEY);
				sessionContext.put(REAUTH_FLAG_KEY, Boolean.FALSE);
				
				// Reset the session principal and associated MDC after authentication events
				sessionContext.remove("wt.session.principal");
				MDC.remove("sessionPrincipal");
			}
		}
		// This point is reached when no session is on the thread or the requested id is not in the
		// cache.
		if (null == sessionContext) {
			// Either no session on thread, or unable to find session by sessionId requested
			sessionContext = new SessionContext();
		}
		// Make sure new session context is registered
		if (null == sessionContext.getSessionId()) {
			// Registering assigns an id if there is none and puts the context in the shared cache.
			// The returned authenticator carries only the id, so it needs the cache entry.
			sessionContext.register();
		}

		// Save user name
		if (userName != null) {
			// A null user name removes the key, so getUserName then triggers re-authentication
			// instead of returning a stale name.
			sessionContext.put(USER_NAME_KEY, userName);
		} else {
			sessionContext.remove(USER_NAME_KEY);
		}

		// Create new MethodAuthenticator
		return new SimpleSessionAuthenticator(sessionContext.getSessionId());
	}

	/**
	 * Returns the user name for a session-backed authentication object. If the object has no
	 * session, or the session has no user name, this throws AuthenticationException carrying a
	 * bootstrap authenticator. It never returns null.
	 */
	public String getUserName(Object authentication) {
		SessionContext sessionContext = null;

		if (authentication instanceof SimpleSessionAuthenticator) {
			String sessionId = ((SimpleSessionAuthenticator) authentication).getSessionId();
			if (null == sessionId) {
				//error: missing session id!
				throw new AuthenticationException(WTMessage.getLocalizedMessage(RESOURCE, "5", null));
			}

			// Get a session reference
			sessionContext = SessionContext.getContext(sessionId);
		} else if (authentication instanceof TransientSessionAuthenticator) {
			// Get a transient session reference
			sessionContext = ((TransientSessionAuthenticator) authentication).getSession();
		}

		// Recover from session context, if possible!
		String userName = null;
		if (null != sessionContext) {
			// Get user name
			userName = (String) sessionContext.get(USER_NAME_KEY);
			// This call passes false so that no re-auth flag is set. It throws unless a FALSE flag
			// was pending, and in that case the throw after this block still applies.
			if (userName == null) {
				// Not currently authenticated, launch re-authentication
				this.reauthenticateUser(authentication, false);
			}
		}
		if (userName == null) {
			// Re-initiate bootstrap authentication
			throw new AuthenticationException(AuthenticationServer.getBootstrapAuthenticator());
		}
		return userName;
	}

	/**
	 * The context built here is never registered, so it exists only inside the returned
	 * TransientSessionAuthenticator.
	 */
	public Object setUserName(String userName) {
		// Create a session context - transient
		SessionContext sessionContext = new SessionContext();

		// Save context info
		if (userName != null) {
			sessionContext.put(USER_NAME_KEY, userName);
		} else {
			sessionContext.remove(USER_NAME_KEY);
		}

		// Return Authentication object
		return new TransientSessionAuthenticator(sessionContext);
	}

	public void reauthenticateUser(Object authentication) {
		this.reauthenticateUser(authentication, true);
	}

	/**
	 * This method returns normally only when the session holds a FALSE re-auth flag, which is
	 * removed here and so consumed. In every other case it throws AuthenticationException carrying
	 * a bootstrap authenticator.
	 */
	public void reauthenticateUser(Object authentication, boolean allowReauthFlag) {

		//
		// Default - not reauthenticated
		//
		SessionContext sessionContext = null;
		String sessionId = null;

		if (authentication instanceof SimpleSessionAuthenticator) {
			// Get session id
			sessionId = ((SimpleSessionAuthenticator) authentication).getSessionId();
			if (null == sessionId) {
				// Error: missing session id!
				throw new AuthenticationException(WTMessage.getLocalizedMessage(RESOURCE, "5", null));
			}

			// Get session
			sessionContext = SessionContext.getContext(sessionId);

		} else if (authentication instanceof TransientSessionAuthenticator) {
			// Get a transient session reference
			sessionContext = ((TransientSessionAuthenticator) authentication).getSession();

			// Cache transient session in session Cache (MethodContext will
			// reference cached version)
			sessionContext.register();
			sessionId = sessionContext.getSessionId();
		}

		// Verify session context
		if (null == sessionId || null == sessionContext) {
			// Re-initiate bootstrap authentication
			throw new AuthenticationException(AuthenticationServer.getBootstrapAuthenticator());
		}

		// Session context may have the re-authentication flag
		Boolean reauthFlag = (Boolean) sessionContext.get(REAUTH_FLAG_KEY);
		// A TRUE flag does not return here, so a session already marked for re-auth still gets an
		// exception.
		if (null != reauthFlag && !reauthFlag) {
			// Calling method has been re-authenticated, consume the reauth flag
			sessionContext.remove(REAUTH_FLAG_KEY);
			return;
		}

		// Save re-authentication flag in session context
		if (allowReauthFlag) {
			// Set re-authentication flag
			sessionContext.put(REAUTH_FLAG_KEY, Boolean.TRUE);
		}

		// Re-initiate bootstrap authentication
		throw new AuthenticationException(AuthenticationServer.getBootstrapAuthenticator(sessionId));
	}
}
