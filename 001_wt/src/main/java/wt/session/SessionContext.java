package wt.session;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Scanner;

import org.apache.log4j.Logger;

import wt.auth.AuthenticationServer;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.util.UniqueIdentifier;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * Provide a data storage unit related to a session. This data storage unit is
 * intended to be used to store data that should only be accessible by a single
 * session. The SessionContext is only available when a Session identifier has
 * been allocated. Client side will need a session identifier to retain access
 * to session information. The session identifier is made available when
 * accessing a SessionContext
 */
public class SessionContext extends Hashtable {

	// Initialize the logger for this class.
	private static final Logger logger = LogR.getLogger(SessionContext.class.getName());
	/**
	 * The listener support is transient and created lazily, so it is not carried with the table.
	 */
	private transient PropertyChangeSupport changeSupport;
	/**
	 * The cache is volatile so that the unsynchronized fast path in getSessionCache sees a fully
	 * built instance.
	 */
	private static volatile SessionCache sessionCache;
	private String sessionId;
	private static final String RESOURCE = "wt.session.sessionResource";
	/** Key of the session principal in the session context. */
	private static final String PRINCIPAL_KEY = "wt.session.principal";
	/**
	 * Read once at class load from wt.session.uniquifyIds. It defaults to false when the property
	 * is missing or unreadable.
	 */
	private static final boolean UNIQUIFY_SESSION_IDS;
	static {
		boolean uniquifyIds = false;
		try {
			uniquifyIds = WTProperties.getLocalProperties().getProperty("wt.session.uniquifyIds", uniquifyIds);
		} catch (Exception e) {
			// ignore exception, default will be false
		}
		UNIQUIFY_SESSION_IDS = uniquifyIds;
	}

	/**
	 * Fast path without locking. Only the first caller, or callers racing with it, enter the
	 * synchronized creator.
	 */
	private static SessionCache getSessionCache() {
		SessionCache s = sessionCache;
		if (s != null) {
			return s;
		}
		createSessionCache();
		return sessionCache;
	}

	/**
	 * double-checked locking to lazy create sessionCache
	 */
	private static synchronized void createSessionCache() {
		if (sessionCache == null) {
			try {
				sessionCache = new SessionCache();
			} catch (RemoteException e) {
				throw new MethodServerException(WTMessage.getLocalizedMessage(RESOURCE, "6", null), e);
			}
		}
	}


	/**
	 * Creates an empty, unregistered session context.
	 */
	public SessionContext() {
		// Create a context of 25 attributes
		super(25);
	}

	/**
	 * Get the session identifier. An session identifier will be allocated when
	 * the context is registered
	 */
	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * Registering is idempotent for the id: an existing id is kept and the entry is re-put in the
	 * cache.
	 */
	public void register() {
		if (sessionId == null) {
			sessionId = newSessionIdString();
		}
		getSessionCache().put(sessionId, this);
	}


	/**
	 * Creates a new session id string of the form randomdigits.number
	 * (or randomdigits;number when session ids are uniquified).
	 * 
	 * @return the new session id string
	 */
	private static String newSessionIdString() {
		// Both forms are the random string plus the id number in base 36. For example, id number
		// 1295 becomes "abc;zz" when uniquified, or "abc.zz" otherwise.
		SessionId sessionId = SessionId.newSessionId();
		if (UNIQUIFY_SESSION_IDS) {
			String sessionIdString = sessionId.toString(); //randomdigits;number
			// This keeps everything up to and including the last ';', and the numeric part is then
			// replaced with base 36.
			String prefix = sessionIdString.substring(0, sessionIdString.lastIndexOf(';') + 1);
			return prefix + Long.toString(sessionId.getIdNumber(), Character.MAX_RADIX);
		}
		String prefix = sessionId.getRandomString(); //randomdigits
		String suffix = Long.toString(sessionId.getIdNumber(), Character.MAX_RADIX);//number
		StringBuilder sb = new StringBuilder(prefix.length() + suffix.length()+1);
		sb.append(prefix);
		sb.append('.');
		sb.append(suffix);
		return sb.toString();
	}

	/**
	 * Get the current session context. The session context is retrieved from the
	 * MethodContext and returned; a new one is created and registered if none is
	 * found.
	 */
	public static SessionContext getContext() {
		return getContext(false);
	}

	/**
	 * Get the current session context. The session context is retrieved from the
	 * MethodContext and returned.
	 */
	public static SessionContext getContext(boolean validate) {

		boolean dbg = logger.isTraceEnabled();
		if (dbg)
			logger.trace("*------ SessionContext.getContext (" + validate + ")");

		MethodContext mc = MethodContext.getContext();
		SessionContext ss = (SessionContext) mc.getSessionContext();
		if (ss != null) {
			if (dbg)
				logger.trace("*------    SessionContext.getContext: >>>> context held in MethodContext returning it!");
			return ss;
		}

		Object authentication = mc.getAuthentication();

		if (authentication instanceof SimpleSessionAuthenticator) {
			ss = SessionContext.getContext(((SimpleSessionAuthenticator) authentication).getSessionId());
		} else if (authentication instanceof TransientSessionAuthenticator) {
			ss = ((TransientSessionAuthenticator) authentication).getSession();
		}
		if (ss == null) {
			ss = new SessionContext();
			ss.register();
			mc.setSessionContext(ss);
			if (validate)
				throw new AuthenticationException(AuthenticationServer.getBootstrapAuthenticator());
			else if (mc.mbean.isRMICall())
				throw new AuthenticationException(AuthenticationServer.newMethodAuthenticator(null));
		} else {
			mc.setSessionContext(ss);
		}
		return ss;
	}
	
	/**
	 * Retrieves the session principal from the provided MethodContext and sets the 
	 * session principal's user name in the MDC (if possible), keeping the MDC and
	 * the session information in sync.  This method is to update the MDC from an accessor of the MC:
	 * The effective logic is the same as {@link #updateMDCForSessionMcIsCurrent(MethodContext)}.
	 * 
	 * @see MethodContext#isForCurrentThread()
	 */
	public static void updateMDCForSession(MethodContext mc) {
		if (mc.isForCurrentThread()) {			
			updateMDCForSessionMcIsCurrent(mc);
		}
	}
	/**
	 * Retrieves the session principal from the provided MethodContext and sets the 
	 * session principal's user name in the MDC (if possible), keeping the MDC and
	 * the session information in sync.
	 * @param mc the current MethodContext
	 */
	public static void updateMDCForSessionMcIsCurrent(MethodContext mc) {
		Object sessionPrincipal = null;
		Object session = mc.getSessionContext();
		if (session instanceof SessionContext) {
			sessionPrincipal = ((SessionContext)session).get(PRINCIPAL_KEY);
		}
		// Only WTUser principals give a name. Any other value, or none, puts null in the MDC.
		String name = (sessionPrincipal instanceof WTUser) ? ((WTUser)sessionPrincipal).getAuthenticationName() : null;
		Log4jUtilities.putStringInMDC("sessionPrincipal", name);
		
	}
	
	/**
	 * Retrieves the effective principal from the provided MethodContext and sets the 
	 * effective principal's user name in the MDC (if possible), keeping the MDC and
	 * the effective principal information in sync.  This method is to update the MDC from an accessor of the MC:
	 * The effective logic is the same as {@link #updateMDCForEffectivePrincipalMcIsCurrent(MethodContext)}.
	 * 
	 * @see MethodContext#isForCurrentThread()
	 */
	public static void updateMDCForEffectivePrincipal(MethodContext mc) {
		if (mc.isForCurrentThread()) {			
			updateMDCForEffectivePrincipalMcIsCurrent(mc);
		}
	}
	/**
	 * Retrieves the effective principal from the provided MethodContext and sets the 
	 * effective principal's user name in the MDC (if possible), keeping the MDC and
	 * the effective principal information in sync.
	 * @param mc the current MethodContext
	 */
	public static void updateMDCForEffectivePrincipalMcIsCurrent(MethodContext mc) {
		Object effectivePrincipal = mc.getEffectivePrincipal();
		String name = (effectivePrincipal instanceof WTUser) ? ((WTUser)effectivePrincipal).getAuthenticationName() : null;
		Log4jUtilities.putStringInMDC("effectivePrincipal", name);		
	}

	/**
	 * Get the session context.
	 * 
	 * @param s
	 *            String
	 */
	public static SessionContext getContext(String s) {
		return getContext(s, MethodContext.getContext());
	}



	/*
	 * Return the session context for an input sessionId, using the given
	 * MethodContext.
	 * 
	 * @param sessionID
	 * 
	 * @param mc
	 * 
	 * @return SessionContext
	 */
	public static SessionContext getContext(String sessionId, MethodContext mc) {

		boolean dbg = logger.isDebugEnabled();

		if (dbg)
			logger.debug("*------ SessionContext.getContext(" + sessionId + ")");

		// If a session context is already held in the MethodContext, the
		// user is not audited again.
		boolean auditEnabled = true;

		if ((SessionContext) mc.getSessionContext() != null) {
			if (dbg)
				logger.debug("*------    SessionContext.getContext(" + sessionId
						+ "): >>>> context held in MethodContext, disable audit");
			auditEnabled = false;
		}

		SessionContext sc = (SessionContext) getSessionCache().get(sessionId);
		if (dbg)
			logger.debug("*------ SessionContext.getContext context (" + sc + ") audit User");
		if (sc != null && auditEnabled) {
			SessionUsers.auditUser(sc.get("wt.session.SessionAuthenticator.username"));
			mc.setSessionContext(sc);
		}
		return sc;
	}

	/**
	 * Puts an object string into the session context hashtable.
	 * 
	 * @param s
	 *            String
	 */
	@SuppressWarnings("unchecked")
	public Object put(Object s, Object o1) {
		// The table write and the listener snapshot happen under the lock. The cache update and
		// the listener events happen outside it, so listeners run without holding this context's
		// monitor.
		Object o;
		PropertyChangeSupport cs;
		synchronized (this) {
			o = super.put(s, o1);
			cs = changeSupport;
		}
		// Write Session values into the cache
		if (sessionId != null)
			getSessionCache().update(sessionId, s, o1);
		// Fire all property change listeners
		if (cs != null) {
			cs.firePropertyChange(s.toString(), o, o1);
		}
		return o;
	}

	/**
	 * Removes an object string from the session context hashtable.
	 * 
	 * @param s
	 *            String
	 */
	public Object remove(Object s) {
		// Removal is written to the cache as an update with a null value.
		Object o;
		PropertyChangeSupport cs;
		synchronized (this) {
			o = super.remove(s);
			cs = changeSupport;
		}
		// Write Session values into the cache
		if (sessionId != null)
			getSessionCache().update(sessionId, s, null);
		// Fire all property change listeners
		if (cs != null) {
			changeSupport.firePropertyChange(s.toString(), o, null);
		}
		return o;
	}

	// Update the session values WITHOUT writing back into the cache
	@SuppressWarnings("unchecked")
	Object updateEntry(Object key, Object value) {
		Object o;
		PropertyChangeSupport cs;
		synchronized (this) {
			if (value != null)
				o = super.put(key, value);
			else
				o = super.remove(key);
			cs = changeSupport;
		}
		// Fire all property change listeners
		if (cs != null)
			cs.firePropertyChange(key.toString(), o, value);
		return o;
	}

	/**
	 * Returns the session context that was previously installed.
	 */
	public static SessionContext setContext(SessionContext sessionContext) {
		return (SessionContext) MethodContext.getContext().setSessionContext(sessionContext);
	}

	/**
	 * A variant of {@link #newContext} that installs a new session context and
	 * restores the previous one on {@link #close()}.
	 * 
	 * @see #newContext()
	 */
	public static final class TempSessionContext implements AutoCloseable {
		private final MethodContext mc;
		private final SessionContext ss;

		public TempSessionContext() {
			mc = MethodContext.getContext();
			ss = setContext(new SessionContext());
		}

		public void close() {
			mc.setSessionContext(ss);
		}
	}

	/**
	 * Installs a new session context in the current MethodContext.
	 * 
	 * @return the previous session context
	 * @see TempSessionContext
	 */
	public static SessionContext newContext() {
		return setContext(new SessionContext());
	}

	public static WTPrincipal setEffectivePrincipal(final WTPrincipal effectivePrincipal) {
		final MethodContext mc = MethodContext.getContext();
		return (WTPrincipal) mc.setEffectivePrincipal(effectivePrincipal);
	}

	public static WTPrincipal getEffectivePrincipal() {
		final MethodContext mc = MethodContext.getContext();
		return (WTPrincipal) mc.getEffectivePrincipal();
	}

	/**
	 * Adds a PropertyChangeListener to the listener list.
	 * 
	 * @param listener
	 *            The listener to add.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Removes a PropertyChangeListener from the listener list.
	 * 
	 * @param listener
	 *            The listener to remove.
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		if (changeSupport != null) {
			changeSupport.removePropertyChangeListener(listener);
		}
	}

	/*
	 * Return the session context for the session id made of the given prefix
	 * and suffix, creating and registering it if it does not exist.
	 * 
	 * @param sessionIdPrefix
	 * 
	 * @param sessionIdSuffix
	 * 
	 * @return
	 */
	public static SessionContext getContext(String sessionIdPrefix, String sessionIdSuffix) {
		SessionContext context = (SessionContext) getSessionCache().get(sessionIdPrefix + sessionIdSuffix);
		if (context == null) {
			context = new SessionContext();
			context.sessionId = sessionIdPrefix + sessionIdSuffix;
			context.register();
			MethodContext.getContext().setSessionContext(context);
		}
		return context;
	}

	public static void destroy(String sessionIdPrefix, String sessionIdSuffix) {
		getSessionCache().remove(sessionIdPrefix + sessionIdSuffix);
	}

	/**
	 * The id used to identify a session.
	 */
	private static final class SessionId extends UniqueIdentifier {

		static final long serialVersionUID = 3L;

		public SessionId() {}

		public SessionId(String s) {
			super(s);
		}

		static SessionId newSessionId() {
			SessionId sid = new SessionId();
			sid.initializeBaseIdentity();
			sid.randomString = nextRandomString();
			return sid;
		}

		public String getRandomString() {
			return randomString;
		}

		/**
		 * Check if the given object equals this Id 
		 */
		public boolean equals(Object object) {
			if(this==object) {
				return true;
			}
			if (!super.equals(object))
				return false;
			if (!(object instanceof SessionId)) {
				return false;
			} 
			SessionId id = (SessionId) object;
			if (randomString == null) {
				return id.randomString == null;
			}
			return randomString.equals(id.randomString);
		}

		/**
		 * The string form is random string, ';', then the base form. newSessionIdString relies on
		 * the last ';' in this form.
		 */
		public void appendTo(StringBuilder sb) {
			sb.append(randomString);
			sb.append(';');
			super.appendTo(sb);
		}

		protected void parseFields(String in) {
			// Parsing from a plain string leaves an empty random string.
			randomString = "";
			super.parseFields(in);
		}

		/**
		 * Reads the random string before the base fields, which matches the order used in
		 * appendTo.
		 */
		protected void parseFields(Scanner scanner) {
			randomString = scanner.next();
			super.parseFields(scanner);
		}

		/**
		 * Read order must match writeExternal: base fields first, then the random string.
		 */
		public void readExternal(ObjectInput oin) throws IOException, ClassNotFoundException {
			super.readExternal(oin);
			randomString = (String) oin.readObject();
		}

		public void writeExternal(ObjectOutput oin) throws IOException {
			super.writeExternal(oin);
			oin.writeObject(randomString);
		}

		/** Encoder without padding for generating URL-safe Base64 strings. */
		private static final Base64.Encoder base64Encoder = Base64.getUrlEncoder().withoutPadding();
		
		/**
		 * Computes a new random string from 20 secure random bytes.
		 */
		private static String nextRandomString() {
			// use generator to get random bytes
			byte[] randomBytes = new byte [20];
			// 20 random bytes encode to 27 URL-safe Base64 characters without padding.
			secureRandom.nextBytes(randomBytes);

			// use Base 64 encoding to pack these bytes into a String,
			// which is at least URL safe.
			return base64Encoder.encodeToString(randomBytes);
		}
		
		private static final SecureRandom secureRandom = new SecureRandom();
		/**
		 * The string of random digits
		 */
		private String randomString;

		
	}

}
