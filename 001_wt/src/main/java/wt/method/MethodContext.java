package wt.method;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.auth.AuthenticationServer;
import wt.fc.adminlock.AdministrativeLockType;
import wt.log4j.LogR;
import wt.pom.WTConnection;
import wt.util.WTProperties;

/**
 * The context of one method call in the method server, bound to the thread that runs it: the
 * calling client's authentication, the session context, the datastore connection, and values
 * kept for the length of the call (get/put). A context is registered for the current thread when
 * it is constructed and removed by unregister, which restores the thread's previous context.
 */
public class MethodContext
{
	private static final Logger logger = LogR.getLogger(MethodContext.class.getName());

	/** The contexts by thread; a thread has at most one current context. */
	private static final Map<Thread, MethodContext> CONTEXTS = new ConcurrentHashMap<Thread, MethodContext>();

	/**
	 * Created lazily by getPomHandler; volatile for its double-checked locking.
	 */
	private static volatile POMHandlerIfc pomHandler;

	/** What this context runs; isRMICall tells a call from a remote client. */
	public final MethodContextMBean mbean;

	private final MethodContextId id = new MethodContextId();
	private final Thread thread;
	/**
	 * The thread's context before this one. unregister puts it back, so contexts nest.
	 */
	private final MethodContext previous;
	private final String clientHost;
	private Object authentication;
	private final Map<Object, Object> values = new HashMap<Object, Object>();
	private final List<Object> feedback = new ArrayList<Object>();
	private Object sessionContext;
	private Object effectivePrincipal;
	private boolean accessEnforced = true;
	private final Map<AdministrativeLockType, Boolean> adminLocksEnforced = new HashMap<AdministrativeLockType, Boolean>();
	private POMHandlerIfc localPomHandler;
	private MethodContext parentMethodContext;
	private Object connection;
	private String accessLogDetail;
	private long resultSetArea;
	/**
	 * Volatile because interrupt sets it from another thread while the call's own thread reads it.
	 */
	private volatile boolean interrupted;
	private Throwable exception;
	private boolean registered;
	private final java.beans.PropertyChangeSupport changes = new java.beans.PropertyChangeSupport(this);

	/**
	 * Creates and registers a context for a call made inside this VM.
	 */
	public MethodContext(String clientHost, Object authentication)
	{
		this(clientHost, authentication, false, null);
	}

	/**
	 * Creates and registers a context for a call made inside this VM with the given arguments.
	 */
	public MethodContext(MethodArgs args)
	{
		this(null, args.authentication, false, args.toString());
	}

	MethodContext(String clientHost, Object authentication, boolean rmiCall, String call)
	{
		this.clientHost = clientHost;
		this.authentication = authentication;
		this.mbean = new MethodContextMBean(id.toString(), rmiCall, call, this);
		this.thread = Thread.currentThread();
		// The context registers at once; the one it replaces is kept in previous and restored on
		// unregister.
		this.previous = CONTEXTS.put(thread, this);
		this.registered = true;
	}

	/**
	 * Returns the context of the current thread.
	 *
	 * @throws MethodServerException if the thread runs in no method context
	 */
	public static MethodContext getContext()
	{
		MethodContext mc = CONTEXTS.get(Thread.currentThread());
		if (mc == null)
			throw new MethodServerException("No method context for thread " + Thread.currentThread().getName());
		return mc;
	}

	/**
	 * Returns the context of the given thread, or null if it has none.
	 */
	public static MethodContext getContext(Thread thread)
	{
		return CONTEXTS.get(thread);
	}

	/**
	 * Returns the number of registered contexts.
	 */
	public static int getActiveCount()
	{
		return CONTEXTS.size();
	}

	public MethodContextId getId()
	{
		return id;
	}

	public boolean isForCurrentThread()
	{
		return thread == Thread.currentThread();
	}

	public String getClientHost()
	{
		return clientHost;
	}

	public Object getAuthentication()
	{
		return authentication;
	}

	public void setAuthentication(Object authentication)
	{
		this.authentication = authentication;
	}

	/**
	 * Returns the name of the user the call runs for, as given by its authentication; null for a
	 * context that the server made for itself without one.
	 */
	public String getUserName()
	{
		// A remote call without authentication is still passed to AuthenticationServer.
		if (authentication == null && !mbean.isRMICall())
			return null;
		return AuthenticationServer.getUserName(authentication);
	}

	public synchronized Object get(Object key)
	{
		return values.get(key);
	}

	public synchronized Object put(Object key, Object value)
	{
		return values.put(key, value);
	}

	public synchronized boolean containsKey(Object key)
	{
		return values.containsKey(key);
	}

	/** Tells whether a key of this context maps to the value. */
	public synchronized boolean contains(Object value)
	{
		return values.containsValue(value);
	}

	public synchronized Object remove(Object key)
	{
		return values.remove(key);
	}

	public Object getSessionContext()
	{
		return sessionContext;
	}

	/**
	 * Sets the session context and returns the previous one.
	 */
	public Object setSessionContext(Object sessionContext)
	{
		Object old = this.sessionContext;
		this.sessionContext = sessionContext;
		return old;
	}

	public Object getEffectivePrincipal()
	{
		return effectivePrincipal;
	}

	/**
	 * Sets the effective principal and returns the previous one.
	 */
	public Object setEffectivePrincipal(Object principal)
	{
		Object old = effectivePrincipal;
		effectivePrincipal = principal;
		return old;
	}

	public boolean isAccessEnforced()
	{
		return accessEnforced;
	}

	/**
	 * Turns access control on or off for this call and returns the previous setting.
	 */
	public boolean setAccessEnforced(boolean enforced)
	{
		boolean old = accessEnforced;
		accessEnforced = enforced;
		return old;
	}

	public synchronized boolean isAdministrativeLockEnforced(AdministrativeLockType type)
	{
		Boolean enforced = adminLocksEnforced.get(type);
		// Types never set are enforced, because the default is true.
		return enforced == null || enforced.booleanValue();
	}

	/**
	 * Turns the enforcement of an administrative lock type on or off for this call and returns
	 * the previous setting.
	 */
	public synchronized boolean setAdministrativeLockEnforced(AdministrativeLockType type, boolean enforced)
	{
		boolean old = isAdministrativeLockEnforced(type);
		adminLocksEnforced.put(type, Boolean.valueOf(enforced));
		return old;
	}

	/**
	 * Sets the enforcement of several administrative lock types and returns their previous
	 * settings.
	 */
	public synchronized Map<AdministrativeLockType, Boolean> setAdministrativeLocksEnforced(Map<AdministrativeLockType, Boolean> locks)
	{
		Map<AdministrativeLockType, Boolean> old = new HashMap<AdministrativeLockType, Boolean>();
		for (Map.Entry<AdministrativeLockType, Boolean> e : locks.entrySet())
			old.put(e.getKey(), Boolean.valueOf(setAdministrativeLockEnforced(e.getKey(), e.getValue().booleanValue())));
		return old;
	}

	/**
	 * Returns the persistent object manager of this call.
	 */
	public Object getPom() throws Exception
	{
		return getCurrentPomHandler().getPom();
	}

	/**
	 * Returns the handler this call takes its connections from: its own one if set, else the
	 * pool of the method server.
	 */
	public POMHandlerIfc getCurrentPomHandler() throws Exception
	{
		POMHandlerIfc local = localPomHandler;
		return (local != null) ? local : getPomHandler();
	}

	/**
	 * Makes this call take its connections from the given handler (null: from the pool again).
	 */
	public void setLocalPomHandler(POMHandlerIfc handler)
	{
		localPomHandler = handler;
	}

	/**
	 * Returns the context of the call on whose behalf this one runs (a task's submitter), or null.
	 */
	public MethodContext getParentMethodContext()
	{
		return parentMethodContext;
	}

	public void setParentMethodContext(MethodContext parent)
	{
		parentMethodContext = parent;
	}

	/**
	 * Returns the datastore connection of this call, taking one from the pool on first use.
	 */
	public Object getConnection() throws Exception
	{
		// The connection is taken on first use and kept until freeConnection; setConnection can
		// replace it.
		if (connection == null)
			connection = getCurrentPomHandler().getConnection();
		return connection;
	}

	public void setConnection(Object connection)
	{
		this.connection = connection;
	}

	/**
	 * Returns the connection of this call, if any, to the pool.
	 */
	public void freeConnection()
	{
		Object c = connection;
		if (c != null)
		{
			connection = null;
			// This uses the static field, not getPomHandler, so no pool is created just to free a
			// connection. Without a pool, the connection is logged and dropped.
			POMHandlerIfc handler = (localPomHandler != null) ? localPomHandler : pomHandler;
			if (handler != null)
				handler.freeConnection((WTConnection) c);
			else
				logger.error("No connection pool to give " + c + " back to");
		}
	}

	/**
	 * Sets what the access log tells of this call.
	 */
	public void setAccessLogDetail(String detail)
	{
		accessLogDetail = detail;
	}

	public void setResultSetArea(long resultSetArea)
	{
		this.resultSetArea = resultSetArea;
	}

	/**
	 * Queues feedback (e.g. progress) for the client of this call.
	 */
	public synchronized void sendFeedback(Object item)
	{
		feedback.add(item);
	}

	synchronized List<Object> takeFeedback()
	{
		// The list is copied and then cleared, so each item is handed out once.
		List<Object> items = new ArrayList<Object>(feedback);
		feedback.clear();
		return items;
	}

	/**
	 * Records the exception the call failed with, unless one is already recorded.
	 */
	public synchronized void setExceptionIfUnset(Throwable t)
	{
		if (exception == null)
			exception = t;
	}

	public synchronized Throwable getException()
	{
		return exception;
	}

	/**
	 * Asks the call to stop; long running work checks isInterrupted.
	 */
	public void interrupt()
	{
		interrupted = true;
		// Interrupting the thread also wakes it from blocking waits. The flag stays set even if
		// the thread clears its interrupt status.
		thread.interrupt();
	}

	public boolean isInterrupted()
	{
		return interrupted;
	}

	/**
	 * Ends this context after the call failed with the given throwable (null if it did not).
	 */
	public void unregister(Throwable failure)
	{
		if (failure != null)
		{
			setExceptionIfUnset(failure);
			if (logger.isDebugEnabled())
				logger.debug("Unregistering " + this + " after failure", failure);
		}
		unregister();
	}

	/**
	 * Ends this context: frees its connection and gives the thread back its previous context.
	 */
	public void unregister()
	{
		// A second unregister does nothing.
		if (!registered)
			return;
		// listeners run while the context and its connection are still those of the thread
		changes.firePropertyChange("wt.method.contextRegistered", Boolean.TRUE, Boolean.FALSE);
		// The flag is cleared before freeing, so a failure below cannot lead to a second round of
		// listeners.
		registered = false;
		try
		{
			freeConnection();
		}
		catch (RuntimeException e)
		{
			// This is logged rather than thrown, so the thread's previous context is still
			// restored.
			logger.error("Failed to free connection of " + this, e);
		}
		// The previous context is put back; otherwise the entry is removed only if it still holds
		// this context, so a newer one is not dropped.
		if (previous != null)
			CONTEXTS.put(thread, previous);
		else
			CONTEXTS.remove(thread, this);
	}

	/**
	 * Adds a listener of the context's properties; "wt.method.contextRegistered" turns FALSE when
	 * the context is unregistered.
	 */
	public void addPropertyChangeListener(java.beans.PropertyChangeListener listener)
	{
		changes.addPropertyChangeListener(listener);
	}

	public String toString()
	{
		// E.g. "<id> wt.foo.Bar.run [detail] on main".
		return id + (mbean.getCall() != null ? " " + mbean.getCall() : "") + (accessLogDetail != null ? " [" + accessLogDetail + "]" : "")
				+ " on " + thread.getName();
	}

	/**
	 * Returns the handler of the "wt.method.pomHandler" setting (wt.pom.POMHandler by default),
	 * created on first use.
	 */
	private static POMHandlerIfc getPomHandler() throws Exception
	{
		if (pomHandler == null)
		{
			synchronized (MethodContext.class)
			{
				if (pomHandler == null)
				{
					String name = WTProperties.getLocalProperties().getProperty("wt.method.pomHandler", "wt.pom.POMHandler");
					// The named class must have a no-argument constructor and implement
					// POMHandlerIfc, or this throws.
					pomHandler = (POMHandlerIfc) Class.forName(name).getDeclaredConstructor().newInstance();
				}
			}
		}
		return pomHandler;
	}

	/**
	 * Turns access control off for the current call until closed (try-with-resources).
	 */
	public static final class AccessControlByPass implements AutoCloseable
	{
		private final MethodContext mc;
		private final boolean enforced;

		public AccessControlByPass()
		{
			// Outside a method context this throws MethodServerException before anything is
			// changed.
			mc = getContext();
			// The previous setting is kept so close restores it, which lets nested bypasses unwind
			// in order.
			enforced = mc.setAccessEnforced(false);
		}

		@Override
		public void close()
		{
			mc.setAccessEnforced(enforced);
		}
	}
}
