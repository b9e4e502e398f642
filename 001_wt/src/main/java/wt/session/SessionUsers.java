/*
 * Tracks the users active in sessions, using the inherited CacheManager shared cache plus a
 * per-JVM map of user entries. On a method server that is not the master cache, put sends a
 * vetoable pre-login event for a user the shared cache has not seen, stores a new HashEntry and
 * queues it. A daemon timer thread drains that queue to dispatch login audit events and logs out
 * entries idle past the session timeout. On a server manager, JMX removal notifications feed a
 * deque of dead servers that a cleanup thread uses to drop the users those JVMs owned.
 * shutdownInstance removes the JMX listeners and interrupts both threads.
 */
package wt.session;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.cache.CacheManager;
import wt.events.KeyedEvent;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.manager.RemoteServerManager;
import wt.manager.ServerManagerImpl;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.org.GenericDirectoryContextProvider;
import wt.org.OrganizationServicesManager;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.services.Manager;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.util.JvmIdUtils;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Cache of active session users, built on {@link CacheManager}.
 * <p/>
 * On a non-master method server, users seen for the first time are queued and processed by the
 * {@link SessionUsersTimer} thread, which dispatches login audit events and times out inactive users, dispatching
 * logout audit events for them.
 * <p/>
 * Each cached <code>HashEntry</code> records the JVM id and start time of the method server and, where applicable, the
 * server manager that owns it. When the server manager is notified that a method server or server manager has been
 * removed, the users owned by that JVM are removed from the cache once they have not been touched within the dead
 * server cleanup timeout. No logout event is dispatched for such users; the removal is logged and reported to the
 * registered {@link DeadServerUserRemovalListener}s instead.
 */
public final class SessionUsers extends CacheManager {

	private static final long serialVersionUID = 1L;

	private static final String CLASSNAME = SessionUsers.class.getName();
	/**
	 * Passed to LoggingEvent in forceLog as the fully qualified name of the logging class, so
	 * log4j can work out the caller's location.
	 */
	private static final String LOGGER_CLASSNAME = Logger.class.getName();

	/**
	 * A JVM can have both this flag and serverManager set; getInstance and put check for that
	 * combination.
	 */
	static final boolean methodServer = RemoteMethodServer.ServerFlag;

	static final boolean serverManager = RemoteServerManager.ServerFlag;

	/**
	 * Used together with thisJvmStartTime to stamp entries. A restarted JVM may reuse its id but
	 * has a new start time, so dead-server matching never hits entries owned by the new process.
	 */
	static final int thisJvmId = JvmIdUtils.getJvmId();

	static final long thisJvmStartTime = MBeanUtilities.VM_START_TIME;

	private static final Logger logger = LogR.getLogger(CLASSNAME + ".ICache");
	private static final Logger keyEvents = LogR.getLogger(CLASSNAME + ".keyEvents");
	/**
	 * Null unless this JVM is a server manager, so any code that uses it must run only there. The
	 * dead-server handlers and cleanup thread are set up only in the server manager branch of the
	 * constructor.
	 */
	private static final Logger smLogger = serverManager ? LogR.getLogger(CLASSNAME + ".ServerManager") : null;

	static final String USER = "wt.session.SessionAuthenticator.username";
	/**
	 * COUNT and ALLUSERS are pseudo-keys. On the server manager's master cache, get computes them
	 * from localCache, and putEntry never stores them in the local map.
	 */
	private static final String COUNT = "COUNT";
	private static final String ALLUSERS = "ALLUSERS";

	/**
	 * Keys read from the CompositeData user data carried by the JMX removal notifications.
	 */
	private static final String JVMID = "jvmId";
	private static final String START_DATE = "startDate";
	private static final String NAME = "name";

	/**
	 * A zero-length array passed to toArray makes it allocate a right-sized String[] for the
	 * result.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	// time to check for timed out users, this is 1 minute
	private static final long INACTIVE_USER_CHECK_PERIOD_MILLIS;

	/**
	 * When false, auditUser returns at once and no user is ever cached or audited.
	 */
	private static final boolean AUDIT_USERS;

	/**
	 * Chooses which organization lookup processUser uses: getUser with a directory context
	 * provider, or getAuthenticatedUser.
	 */
	private static final boolean GET_USER;

	/**
	 * When set, auditUser skips calls whose MethodContext reports one or more redirects.
	 */
	private static final boolean CHECK_REDIRECT;

	/**
	 * When set, auditUser forces a warning with a stack trace if a user arrives before all
	 * services have started.
	 */
	private static final boolean SHOW_QUESTIONABLE_ACTIONS;

	/**
	 * Idle time in milliseconds after which the timer thread logs a user out. With the default of
	 * 30 minutes this is 1,800,000.
	 */
	private static final long TIME_OUT;

	/**
	 * Grace period used by the dead server cleanup. With the defaults (cleanup 5, session 30) it
	 * is 300,000 ms. With cleanup 12 and session 10, the value becomes 10 / 3 = 3 minutes by
	 * integer division, giving 180,000 ms.
	 */
	private static final long deadServerUserCleanUpTimeoutMillis;

	/**
	 * A copy-on-write list lets listeners be added or removed while the cleanup thread is
	 * iterating it to deliver callbacks.
	 */
	private static final CopyOnWriteArrayList<DeadServerUserRemovalListener> deadServerUserRemovalListeners =
			new CopyOnWriteArrayList<>();

	/**
	 * Set only in a method server JVM. The static logout and auditUser methods dereference it, so
	 * they must only be called there.
	 */
	private static SessionUsers msSessionUsers;
	/**
	 * Volatile because it is set in the constructor and cleared in shutdownInstance, while
	 * getInstance reads it from other threads.
	 */
	private static volatile SessionUsers smSessionUsers;

	private static Object sessionUsersStats;

	/**
	 * Starts false, so auditUser ignores every user until setAllServicesStarted(true) is called.
	 */
	private static boolean allServicesStarted = false;

	/**
	 * Cast to OrganizationServicesManager in processUser, so setAllServicesStarted must have run
	 * before any user is processed.
	 */
	private static Manager orgServicesManager; // set on startup

	static {
		// Any failure here, including a failing constructor call, is logged and rethrown as
		// ExceptionInInitializerError, which leaves the class unusable in this JVM.
		try {
			// Get actual values. The default value is used if the property was not found.
			final WTProperties properties = WTProperties.getLocalProperties();
			AUDIT_USERS = properties.getProperty("wt.audit.users.enabled", true);
			GET_USER = properties.getProperty("wt.session.getUser.enabled", false);
			SHOW_QUESTIONABLE_ACTIONS =
					properties.getProperty("wt.session.showQuesionableActions", false);
			CHECK_REDIRECT = properties.getProperty("wt.session.checkRedirect", false);

			final int sessionTimeoutMinutes = properties.getProperty("wt.session.sessionUsers.timeout", 30);
			int deadServerUserCleanUpTimeoutMinutes = properties.getProperty("wt.session.sessionUsers.deadServerUserTimeOut", 5);

			/*
			 * If the cleanup time exceeds the session timeout, use a third of the session timeout instead.
			 */
			if (deadServerUserCleanUpTimeoutMinutes > sessionTimeoutMinutes)
				deadServerUserCleanUpTimeoutMinutes = sessionTimeoutMinutes / 3;
			// Converted to milliseconds after the clamp above, so the clamped minute count is what
			// the cleanup thread sleeps and compares against.
			deadServerUserCleanUpTimeoutMillis = TimeUnit.MINUTES.toMillis(deadServerUserCleanUpTimeoutMinutes);
			INACTIVE_USER_CHECK_PERIOD_MILLIS = TimeUnit.MINUTES.toMillis(1); // check every minute
			TIME_OUT = TimeUnit.MINUTES.toMillis(sessionTimeoutMinutes);

			// Building the instance here runs the constructor, which picks a role from the JVM
			// flags and isMasterCache.
			if (methodServer)
				msSessionUsers = new SessionUsers();
			else
				msSessionUsers = null;
		} catch (Throwable t) {
			logger.error("Error initializing " + CLASSNAME, t);
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Maps each audit kind to the event type string used both to register the event branches and
	 * to build SessionUserAuditEvent.
	 */
	private enum Event {

		LOGIN {
			@Override
			final String getServiceEventType() {
				return "login";
			}
		},
		LOGOUT {
			@Override
			final String getServiceEventType() {
				return "logout";
			}
		};

		abstract String getServiceEventType();

	}

	/**
	 * Chooses one of three roles, and only that role's fields are non-null. A non-master method
	 * server gets the login queue and the timer thread. A server manager gets the dead-server
	 * deque, the shutdown tasks and the JMX listeners. Any other case gets none of them. In a JVM
	 * that is both a method server and a server manager with a non-master cache, the first branch
	 * wins, so no dead-server handling is set up there.
	 */
	public SessionUsers() throws Exception {
		if (keyEvents.isDebugEnabled()) {
			keyEvents.debug(">> SessionUsers() jvmId " + thisJvmId + ", start time " + thisJvmStartTime);
		}

		if (methodServer && !isMasterCache()) {
			queue = new LinkedBlockingQueue<>();
			deadServers = null;
			shutdownTasks = null;
			startSessionTimerThreadAndRegisterEvents();
		} else if (serverManager) {
			queue = null;
			deadServers = new LinkedBlockingDeque<>();
			shutdownTasks = new ArrayList<>();
			// Published before the listeners are added, so getInstance already returns this
			// instance once notifications can arrive.
			smSessionUsers = this;
			addServerRemovalListeners();
		} else {
			queue = null;
			deadServers = null;
			shutdownTasks = null;
		}

		// Created reflectively, once per JVM
		if (sessionUsersStats == null) {
			sessionUsersStats = Class.forName("wt.session.SessionUsersStats").newInstance();
		}
	}

	/**
	 * isShutdown is set first. The thread-start methods check it under the same locks that
	 * interruptThread takes, so no new timer or cleanup thread can be started after this point.
	 * The shutdown tasks then unregister the JMX listeners before the threads are interrupted.
	 */
	protected void shutdownInstance() {
		isShutdown = true;
		if (shutdownTasks != null) {
			shutdownTasks.forEach(runnable -> runnable.run());
		}
		interruptThread(deadServerCleanUpLock, deadServerCleanUpThread);
		interruptThread(startSessionTimerThreadLock, timerThread);

		/*
		 * NOTE: Cannot be sure that GC will have cleaned up the reference to this, so must null our static ref directly
		 */
		smSessionUsers = null;
	}

	/**
	 * Taking the start lock means the interrupt reaches the thread field as last written by a
	 * concurrent start. A null thread, one that was never started, is skipped.
	 */
	private static void interruptThread(Object lock, Thread thread) {
		synchronized (lock) {
			if (thread != null) {
				thread.interrupt();
			}
		}
	}

	/**
	 * Only resolves the instance through getInstance and discards the result.
	 */
	protected void replaceInstance() {
		getInstance();
	}

	/**
	 * Get the instance, either local for method server, or remote for web/bg server.
	 *
	 * @return the SessionUsers instance
	 */
	private static SessionUsers getInstance() {
		if (serverManager) {
			SessionUsers localSessionUsers = smSessionUsers;
			if (localSessionUsers != null) {
				return localSessionUsers;
			}

			if (methodServer && !isMaster()) {
				return msSessionUsers;
			}

			try { // Get the instance from the local server manager
				return (SessionUsers) ServerManagerImpl.getLocalInstance().getServer(CLASSNAME);
			} catch (Exception e) {
				logger.error("Failed to obtain SessionUsers instance", e);
				return null;
			}
		} else { // Method server -> we must have a valid local instance
			return msSessionUsers;
		}
	}

	/**
	 * Each listener registration is paired with a shutdown task that removes it. The listener,
	 * filter and handback are held in locals so the removal passes the exact same objects; a
	 * second this:: method reference would be a different object and would not match the
	 * registration.
	 */
	private void addServerRemovalListeners() {
		try {
			final MBeanServer mBeanServer = MBeanRegistry.getMBeanServer();
			boolean logEnabled = smLogger.isDebugEnabled();
			if (logEnabled)
				smLogger.debug("-- Adding dead MethodServer listener --");
			ObjectName methodServerName = new ObjectName("com.ptc:wt.processGroup=MethodServers");
			NotificationListener methodServerListener = this::handleDeadMethodServerNotification;
			NotificationFilterSupport methodServerNotificationFilterSupport = new NotificationFilterSupport();
			// The filter passes only method server removal notifications to the handler.
			methodServerNotificationFilterSupport.enableType("wt.manager.jmx.MethodServerMProxyMBean.methodServer.removed");
			mBeanServer.addNotificationListener(
					methodServerName, methodServerListener, methodServerNotificationFilterSupport, null);
			shutdownTasks.add((Runnable) () -> removeNotificationListener(
					"method server removal",
					methodServerName, methodServerListener, methodServerNotificationFilterSupport, null));
			// Server manager removal is watched only by the master cache, because only it sees
			// entries owned by other server managers.
			if (isMasterCache()) {
				if (logEnabled)
					smLogger.debug("-- Adding dead ServerManager listener --");
				ObjectName serverManagerName = new ObjectName("com.ptc:wt.type=ServerManager");
				NotificationListener serverManagerListener = this::handleDeadServerManagerNotification;
				NotificationFilterSupport serverManagerNotificationFilterSupport = new NotificationFilterSupport();
				serverManagerNotificationFilterSupport.enableType("wt.manager.jmx.ServerManagerMBean.serverManager.removed");
				mBeanServer.addNotificationListener(serverManagerName, serverManagerListener, serverManagerNotificationFilterSupport, null);
				shutdownTasks.add((Runnable) () -> removeNotificationListener(
						"server manager removal",
						serverManagerName, serverManagerListener, serverManagerNotificationFilterSupport, null));
			}
		} catch (Exception e) {
			// A failure here is only logged, so the instance keeps running without dead-server
			// cleanup.
			logger.error(">> Failed to establish necessary MBean listeners: ", e);
		}
	}

	/**
	 * Builds a method-server DeadServerEntry from the notification's jvmId and startDate, queues
	 * it, and makes sure the cleanup thread is running. Missing keys or wrong types throw, and the
	 * exception is logged and the notification dropped.
	 */
	private void handleDeadMethodServerNotification(Notification notification, Object handback) {
		try {
			CompositeData userData = (CompositeData) notification.getUserData();
			int jvmId = (Integer) userData.get(JVMID);
			final long startTime = ((Date) userData.get(START_DATE)).getTime();
			DeadServerEntry msEntry = new DeadServerEntry(jvmId, startTime, true);
			deadServers.add(msEntry);
			startDeadServerChecker();
		} catch (final Exception e) {
			logger.error("Exception occurred handling method server removal notification", e);
		}
	}

	private void handleDeadServerManagerNotification(Notification notification, Object handback) {
		try {
			CompositeData userData = (CompositeData) notification.getUserData();
			String name = (String) userData.get(NAME);
			// The server manager's jvm id is the part of its name before the first '@'; for
			// example "1234@host" gives 1234. A name without '@' makes substring throw, and the
			// catch below logs it.
			int jvmId = Integer.parseInt(name.substring(0, name.indexOf('@')));
			final long startTime = ((Date) userData.get(START_DATE)).getTime();
			DeadServerEntry smEntry = new DeadServerEntry(jvmId, startTime, false);
			deadServers.add(smEntry);
			startDeadServerChecker();
		} catch (final Exception e) {
			logger.error("Exception occurred handling server manager removal notification", e);
		}
	}

	/**
	 * The MBean or listener may already be gone at shutdown, so those two exceptions are logged at
	 * debug level only and otherwise ignored.
	 */
	private static void removeNotificationListener(
			String type, ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) {
		try {
			MBeanRegistry.getMBeanServer().removeNotificationListener(name, listener, filter, handback);
		} catch (InstanceNotFoundException | ListenerNotFoundException eaten) {
			if (logger.isDebugEnabled()) {
				logger.debug("Attempt to remove " + type + " notification listener failed", eaten);
			}
		}
	}

	/**
	 * Guards creating the timer thread and interrupting it, so a start and a shutdown cannot
	 * interleave.
	 */
	private final Object startSessionTimerThreadLock = new Object();
	/**
	 * Volatile because queueUser calls isAlive on it without holding the lock.
	 */
	private volatile Thread timerThread;

	private void startSessionTimerThread() {
		synchronized (startSessionTimerThreadLock) {
			// Is the caching being shut down?
			if (isShutdown)
				return;

			// Is the sessionTimerThread started already (or is it running at the moment?)
			if (timerThread != null && timerThread.isAlive())
				return;

			// The timer is placed in the parent of the caller's thread group unless the caller is
			// in "main", so its group does not depend on the thread that happened to trigger it.
			ThreadGroup tg = Thread.currentThread().getThreadGroup();

			boolean trace = logger.isDebugEnabled();
			if (trace)
				logger.debug(">> startSessionTimerThread current thread group " + tg);

			// Use the parent thread group unless the current one is "main"
			if (!tg.getName().equals("main")) {
				tg = tg.getParent();
			}

			if (trace)
				logger.debug(">> startSessionTimerThread using thredgroup " + tg);

			// SessionUsersTimer is an inner class, so the thread shares this instance's queue,
			// localCache and wakeLock.
			timerThread = new Thread(tg, new SessionUsersTimer());
			Thread sessionTimerThread = timerThread;
			sessionTimerThread.setName("SessionUserMonitor");
			sessionTimerThread.setUncaughtExceptionHandler((Thread t, Throwable e) ->
					logger.error("Uncaught exception in thread: " + t, e));

			// Start as a daemon so the JVM can exit if required without having to manually stop the thread
			sessionTimerThread.setDaemon(true);
			sessionTimerThread.start();
		}
	}

	/**
	 * The timer is started before the event branches are registered. A registration failure is
	 * only logged, and the thread keeps running.
	 */
	private void startSessionTimerThreadAndRegisterEvents() {
		startSessionTimerThread();
		try {
			registerEvents();
		} catch (Exception e) {
			logger.error("*ERROR* unable to register events for Session users thread", e);
		}
	}

	@Override
	public int getDefaultSize() {
		return 1;
	}

	/**
	 * Remove the user from the cache and dispatch the logout event.
	 */
	public static void logout(String aUser) {
		if (aUser == null)
			return;
		aUser = aUser.toLowerCase();
		if (logger.isDebugEnabled())
			logger.debug("Logging out user " + aUser);
		Object obj = msSessionUsers.get(aUser);
		if (obj == null)
			return;
		msSessionUsers.remove(aUser);
		if (obj instanceof HashEntry) {
			HashEntry hashEntry = (HashEntry) obj;
			msSessionUsers.processUser(hashEntry, Event.LOGOUT);
		}
	}

	private static ManagerService getManagerService() {
		return ManagerServiceFactory.getDefault();
	}

	/**
	 * Also fetches the organization services manager that processUser casts and uses. It is
	 * refreshed on every call, whatever the flag value.
	 */
	static void setAllServicesStarted(boolean started) {
		if (logger.isDebugEnabled())
			logger.debug(">>-- SessionUsers.setAllServicesStarted (" + started + ")");
		allServicesStarted = started;
		orgServicesManager = getManagerService().getManager(OrganizationServicesManager.class);
	}

	/**
	 * Caches the given user as an active session user, unless auditing is disabled, the call is a redirect, the user
	 * is null or "Administrator", or not all services have been started yet.
	 */
	static void auditUser(Object userName) {
		if (!AUDIT_USERS)
			return;

		if (CHECK_REDIRECT && isRedirect())
			return;

		if (userName == null)
			return;

		String aUser = (String) userName;
		if ("Administrator".equals(aUser))
			return;

		if (!allServicesStarted) {
			if (SHOW_QUESTIONABLE_ACTIONS) {
				/* Force the log message regardless of the logger level */
				forceWarn(logger, "It is likely the the requested action by user " + aUser
						+ " is not appropriate at this time as all services have not been started!",
						new Exception("Stack trace"));
			}
			return;
		}
		if (logger.isDebugEnabled())
			logger.debug(">>-- SessionUsers.auditUser user (" + aUser + ")");

		// Goes through msSessionUsers, so this only works in a method server JVM.
		msSessionUsers.cacheSessionUser(aUser);
	}

	private static void forceWarn(final Logger blockLogger, final Object message, final Throwable throwable) {
		forceLog(blockLogger, Level.WARN, message, throwable);
	}

	/*
	 * Sends the event directly to the logger's appenders, bypassing the logger's level check.
	 */
	private static void forceLog(final Logger blockLogger, final Level level, final Object message,
			final Throwable throwable) {
		// Passing the event straight to callAppenders skips the logger's level check, so the
		// message is written even when WARN or INFO is disabled.
		blockLogger.callAppenders(new LoggingEvent(LOGGER_CLASSNAME, blockLogger, level, message, throwable));
	}

	/**
	 * A call counts as a redirect when the current MethodContext's mbean reports more than zero
	 * redirects. With no context, the call is not a redirect.
	 */
	private static boolean isRedirect() {
		boolean redirect = false;
		MethodContext context = MethodContext.getContext();
		if (context != null) {
			if (context.mbean.getRedirects() > 0)
				redirect = true;
		}

		if (keyEvents.isDebugEnabled())
			keyEvents.debug(">> isRedirect(" + redirect + ") " + System.currentTimeMillis());

		return redirect;
	}

	/**
	 * return the SessionUsers instance
	 */
	public static SessionUsers getSessionUsers() {
		return getInstance();
	}

	/**
	 * Holds this JVM's view of user entries, keyed by lowercased user name. It is concurrent
	 * because the timer and cleanup threads iterate and remove entries while request threads add
	 * them.
	 */
	private final Map<String, HashEntry> localCache = new ConcurrentHashMap<>(16, 0.5f);

	/**
	 * Non-null only on a non-master method server. queueUser fills it and the timer thread drains
	 * it.
	 */
	private final LinkedBlockingQueue<HashEntry> queue;

	/**
	 * Non-null only on a server manager; holds the listener removals run by shutdownInstance.
	 */
	private final Collection<Runnable> shutdownTasks;

	/**
	 * Guards userAdded and is the monitor the timer thread waits on.
	 */
	private final Object wakeLock = new Object();
	private final Object deadServerCleanUpLock = new Object();

	/**
	 * Non-null only on a server manager. The notification handlers append entries, and the cleanup
	 * thread takes from it and puts entries back at the head.
	 */
	private final LinkedBlockingDeque<DeadServerEntry> deadServers;

	/**
	 * Guarded by wakeLock. It records a notify that arrives while the timer is busy, so the
	 * timer's next loop skips the wait instead of missing the new user for a full check period.
	 */
	private boolean userAdded;

	private volatile boolean isShutdown;

	private volatile Thread deadServerCleanUpThread;

	/**
	 * The queue is unbounded, so put does not block in practice. A dead timer thread is logged and
	 * restarted before the wake-up, so the queued entry is still processed.
	 */
	private void queueUser(HashEntry entry) {
		try {
			queue.put(entry);
		} catch (InterruptedException e) {
			logger.error("Error in queueUser", e);
		}

		// If the thread is not alive start it.
		if (!timerThread.isAlive()) {
			logger.error("*ERROR* >> SessionUsers timer thread died! please investigate");
			startSessionTimerThread();
		}

		synchronized (wakeLock) {
			if (logger.isTraceEnabled())
				logger.trace(">>-- SessionUsers.queueUser (" + entry + ") & wake.notifyAll()");

			userAdded = true;
			wakeLock.notifyAll();
		}
	}

	/**
	 * An empty name is ignored. The lowercased name is passed as both key and value; on a
	 * non-master method server, put ignores the value and builds a HashEntry.
	 */
	private void cacheSessionUser(String aUser) {
		if (aUser.isEmpty())
			return;
		aUser = aUser.toLowerCase();
		if (logger.isDebugEnabled()) {
			logger.debug(">>-- SessionUsers.cacheSessionUser (" + aUser + ")");
		}

		put(aUser, aUser);
	}

	@Override
	public void put(Object key, Object value) {
		boolean logEnabled = logger.isDebugEnabled();
		if (logEnabled) {
			logger.debug("-- SessionUsers.put (" + key + ", " + value + ") called");
		}
		if (methodServer && !isMasterCache()) {
			HashEntry entry = localCache.get(key);
			if (entry == null) {
				// Not cached locally, so look the user up in the shared cache
				Object obtainedEntry = super.get(key);
				if (obtainedEntry == null) {
					// Never been logged in so dispatch event
					String user = (String) key;

					if (logEnabled)
						logger.debug("Dispatching pre-login event: user " + user);

					LoginEvent event = new LoginEvent(LoginEvent.PRE_LOGIN, user);

					try {
						getManagerService().dispatchVetoableEvent(event, event.getEventKey());
					} catch (WTException e) {
						// Wrapping in an unchecked exception lets a vetoed login escape put, whose
						// signature declares no checked exceptions.
						throw new PreLoginException(e);
					}

					if (logEnabled)
						logger.debug("New user logged in: user " + user);

					entry = new HashEntry(user);

					super.put(user, entry);
					queueUser(entry);
				} else {
					// Already logged in elsewhere, so reassert that this JVM owns the entry
					entry = (HashEntry) obtainedEntry;
					entry.setMsJvm();
					if (serverManager) { // and also SM
						entry.setSmJvm();
					}
					entry.touch();
					super.put(key, entry);
					if (logEnabled)
						logger.debug(">>-- SessionUsers.put() super.get() returned " + entry + " put to assert ownership");
				}
			} else {
				// Already cached locally, so just touch it
				entry.touch();
				if (logEnabled)
					logger.debug(">>-- SessionUsers.put() locally cached just touch it (" + key + ")");
			}
		} else { // Running on master or client cache
			if (logEnabled)
				logger.debug(">>-- !MS - SessionUsers super.put(" + key + ", " + value + ")");
			// Master and client caches store the value unchanged, with no login event.
			super.put(key, value);
		}
	}

	/**
	 * Unchecked so it can pass through put. Its cause is the WTException thrown by the vetoed
	 * pre-login dispatch.
	 */
	public static final class PreLoginException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		PreLoginException(Throwable cause) {
			super(cause);
		}
	}

	@Override
	public void putEntry(Object key, Object value, int scope) {
		if (serverManager) {
			if (!isMasterCache() && value instanceof HashEntry) {
				// Record the server manager JVM as an owner of the entry
				((HashEntry) value).setSmJvm();
				if (smLogger.isDebugEnabled())
					smLogger.debug(">>-- !MS SessionUsers Added SM JvmId putEntry (" + key + ", " + value + ")");
			} else {
				if (smLogger.isDebugEnabled())
					smLogger.debug(">>-- !MS putEntry (" + key + ", " + value + ")");
			}
		}
		super.putEntry(key, value, scope);
	}

	/**
	 * Only user entries are added to the local cache; the COUNT and ALLUSERS keys are skipped.
	 */
	@Override
	protected void putEntry(Object key, Object value) {
		boolean logEnabled = logger.isDebugEnabled();
		if (value instanceof HashEntry) {
			((HashEntry) value).touch();
		} else {
			if (logEnabled) {
				logger.debug("******** putEntry called with non HashEntry key " + key + " value " + value);
			}
		}
		if (key instanceof String) {
			switch ((String) key) {
				case COUNT:
				case ALLUSERS:
					break;
				default:
					if (logEnabled) {
						logger.debug("--** SessionUsers putEntry (" + key + ", " + value + ") in local cache **--");
					}
					// Any other String key holds a HashEntry in the local cache; the plain value
					// that the master cache itself stores is not copied there.
					if (value instanceof HashEntry)
						localCache.put((String) key, (HashEntry) value);
					return;
			}
		}
		if (logEnabled) {
			logger.debug("-- SessionUsers (SKIPPED) putEntry (" + key + ", " + value + ") called");
		}
	}

	@Override
	public Object get(Object key) {
		// On the server manager's master cache, COUNT and ALLUSERS are answered from the local cache
		int intValue = logger.getEffectiveLevel().toInt();
		boolean tracing = intValue >= Level.TRACE_INT;
		boolean logging = tracing || intValue >= Level.DEBUG_INT;
		if (tracing) {
			logger.trace(">>- SessionUsers.get Master (" + isMasterCache() + ") ServerManager " + serverManager);
		}
		final Object obj;
		if (serverManager && isMasterCache() && key instanceof String) {
			switch ((String) key) {
				case SessionUsers.COUNT:
					obj = getActiveUserCount();
					break;
				case SessionUsers.ALLUSERS:
					obj = getActiveUsers();
					break;
				default:
					obj = null;
					break;
			}
		} else {
			obj = null;
		}

		Object entry = obj;
		if (entry == null) {
			entry = localCache.get(key);
			if (logging) {
				logger.debug(">>- SessionUsers.get(" + key + ") localCache value : " + entry);
			}
			if (entry == null)
				entry = super.get(key);
		}
		if (logging) {
			logger.debug(">>- SessionUsers.get(" + key + ") returning: " + entry);
		}
		return entry;
	}

	@Override
	public Object getEntry(Object key) {
		boolean trace = logger.isDebugEnabled();
		if (trace) {
			logger.debug(">>-- SessionUsers.getEntry (" + key + ")");
		}
		checkAccess();
		Object ref = get(key);
		if (trace)
			logger.debug(">>-- SessionUsers.getEntry returning (" + ref + ")");
		return ref;
	}

	@Override
	public void removeEntry(Object key, int scope) {
		if (serverManager && smLogger.isDebugEnabled())
			smLogger.debug(">>-- SessionUsers.(public)removeEntry (" + key + ")");
		super.removeEntry(key, scope);
	}

	@Override
	public void removeEntries(Object[] keys, int scope) {
		if (serverManager && smLogger.isDebugEnabled()) {
			smLogger.debug(">>-- SessionUsers.(public)removeEntries (" + Arrays.toString(keys) + ')');
		}
		super.removeEntries(keys, scope);
	}

	@Override
	protected void removeEntry(Object key) {
		if (keyEvents.isDebugEnabled()) {
			keyEvents.debug(">>-- SessionUsers.(protected)removeEntry (" + key + ")");
		}
		// A null key clears the whole local cache
		if (key == null)
			localCache.clear();
		else
			localCache.remove(key);
	}

	@Override
	public void reset() throws RemoteException {
		if (logger.isTraceEnabled())
			logger.trace(">>-- SessionUsers.reset ()");
		localCache.clear();
		super.reset();
	}

	/**
	 * Counts only the entries in this JVM's local map.
	 */
	public int getActiveUserCount() {
		return localCache.size();
	}

	/**
	 * Depends on get(COUNT) resolving to an Integer. A null result throws NullPointerException
	 * when unboxed.
	 */
	public int getTotalActiveUserCount() {
		return (int) get(COUNT);
	}

	/**
	 * Returns a snapshot of this JVM's local user names; later changes to the map are not
	 * reflected.
	 */
	public String[] getActiveUsers() {
		if (logger.isTraceEnabled())
			logger.trace(">>-- SessionUsers getActiveUsers called");

		return localCache.keySet().toArray(EMPTY_STRING_ARRAY);
	}

	public String[] getTotalActiveUsers() {
		// Depends on get(ALLUSERS) resolving to a String[]; any other type throws
		// ClassCastException.
		return (String[]) get(ALLUSERS);
	}

	/**
	 * Registers the pre-login, login and logout event branches. put and processUser dispatch these
	 * events, so registration happens when the timer thread is set up.
	 */
	private static void registerEvents() throws Exception {
		ManagerService manager = getManagerService();
		manager.addEventBranch(LoginEvent.generateEventKey(LoginEvent.PRE_LOGIN), LoginEvent.class.getName(), LoginEvent.PRE_LOGIN);
		manager.addEventBranch(SessionUserAuditEvent.generateEventKey(Event.LOGIN.getServiceEventType()),
				SessionUserAuditEvent.CLASSNAME, Event.LOGIN.getServiceEventType());
		manager.addEventBranch(SessionUserAuditEvent.generateEventKey(Event.LOGOUT.getServiceEventType()),
				SessionUserAuditEvent.CLASSNAME, Event.LOGOUT.getServiceEventType());
	}

	/**
	 * Dispatched as a vetoable pre-login event. Its key combines this class name with the event
	 * type.
	 */
	public final static class LoginEvent extends KeyedEvent {

		static final String CLASSNAME = LoginEvent.class.getName();

		public final static String PRE_LOGIN = "pre-login";

		private final String user;

		LoginEvent(String evtType, String user) {
			super(evtType);
			this.user = user;
		}

		public String getUser() {
			return user;
		}

		@Override
		public String toString() {
			return super.toString() + " - user=" + user;
		}

		public static String generateEventKey(String type) {
			return KeyedEvent.generateEventKey(CLASSNAME, type);
		}

	}

	/**
	 * Shared cache value for one user. It records the owning method server, the owning server
	 * manager, where there is one, and the last activity time. It is written in a fixed field
	 * order behind a version byte.
	 */
	public static final class HashEntry implements Externalizable {

		private static final long serialVersionUID = 2L;

		private static final byte version = 1;

		private String user;

		/**
		 * Each JVM id is paired with a start time below; the pair identifies one run of that JVM.
		 */
		private int mJvmId;
		private int sJvmId;

		private long mStartTime;
		/**
		 * sJvmId and sStartTime are -1 for an entry created outside a server manager.
		 */
		private long sStartTime;

		/**
		 * Wall-clock milliseconds of the last touch. The timer's idle timeout and the dead-server
		 * grace period both compare against it.
		 */
		private long lastTouch;

		/**
		 * Externalizable needs a public no-argument constructor; readExternal then fills every
		 * field.
		 */
		public HashEntry() { // Needed for Externalizable

		}

		/**
		 * Stamps this JVM as method server owner, and also as server manager owner when this JVM
		 * is one.
		 */
		HashEntry(String user) {
			this.user = user;
			setMsJvm();
			if (serverManager)
				setSmJvm();
			else {
				sJvmId = -1;
				sStartTime = -1;
			}
			lastTouch = System.currentTimeMillis();

		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(version);
			out.writeObject(user);
			out.writeInt(mJvmId);
			out.writeInt(sJvmId);
			out.writeLong(mStartTime);
			out.writeLong(sStartTime);
			out.writeLong(lastTouch);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// The version byte is read to keep the stream aligned, but its value is not checked.
			in.readByte(); // Read version
			user = (String) in.readObject();
			mJvmId = in.readInt();
			sJvmId = in.readInt();
			mStartTime = in.readLong();
			sStartTime = in.readLong();
			lastTouch = in.readLong();
		}

		@Override
		public String toString() {
			return "user " + user + ", msJvmId " + mJvmId + ", msStartTime " + mStartTime +
					": smJvmId " + sJvmId + ", smStartTime " + sStartTime +
					", lastTouch " + lastTouch;
		}

		String getUser() {
			return user;
		}

		long getLastTouch() {
			return lastTouch;
		}

		void touch() {
			lastTouch = System.currentTimeMillis();
		}

		int getMsJvmId() {
			return mJvmId;
		}

		int getSmJvmId() {
			return sJvmId;
		}

		long getMsStartTime() {
			return mStartTime;
		}

		long getSmStartTime() {
			return sStartTime;
		}

		void setMsJvm() {
			mJvmId = thisJvmId;
			mStartTime = thisJvmStartTime;
		}

		void setSmJvm() {
			sJvmId = thisJvmId;
			sStartTime = thisJvmStartTime;
		}
	}

	/**
	 * Looks up the user with access control bypassed. If found, the audit event is dispatched with
	 * the current value of get(COUNT) as the concurrency count. If no user is found, the entry is
	 * removed from the cache. Any exception, including a null count or a vetoed dispatch, also
	 * removes the user and is logged. A temporary MethodContext is created only if the thread has
	 * none.
	 */
	private void processUser(HashEntry entry, Event event) {
		String user = entry.getUser();

		WTUser wtUser;

		// Create a temporary MethodContext only if none exists yet; it is unregistered afterwards
		MethodContext currentMC = MethodContext.getContext(Thread.currentThread());
		MethodContext methodContext = currentMC == null ? new MethodContext(null, null) : null;

		// The bypass is closed when the try block ends, on both normal and exceptional exit.
		try (MethodContext.AccessControlByPass bp = new MethodContext.AccessControlByPass()) {
			if (GET_USER)
				wtUser = ((OrganizationServicesManager) orgServicesManager).getUser(user, new GenericDirectoryContextProvider(null));
			else
				wtUser = ((OrganizationServicesManager) orgServicesManager).getAuthenticatedUser(user);

			if (wtUser != null) {
				WTPrincipalReference principal = WTPrincipalReference.newWTPrincipalReference(wtUser);
				final boolean trace = keyEvents.isDebugEnabled();
				Integer count = (Integer) get(COUNT);
				if (count == null) { // We had a problem
					throw new WTException("*ERROR* there are communications problems with your Windchill configuration");
				}
				final int webUserCount = count;
				if (trace) {
					keyEvents.debug(">>>> For user " + user + " generating " + event + " auditing event with concurrency "
							+ webUserCount);
				}
				SessionUserAuditEvent loginEvent =
						new SessionUserAuditEvent(event.getServiceEventType(), principal, System.currentTimeMillis(), webUserCount);
				getManagerService().dispatchVetoableEvent(loginEvent, loginEvent.getEventKey());
				if (trace)
					keyEvents.debug(">>>> " + event + " event dispatched for user " + user + " <<<<");
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace(">>-*ERROR* No WTPrincipal found for " + user + ": remove from cache!");
				}
				remove(entry.getUser());
			}
		} catch (final Exception ee) {
			remove(entry.getUser());
			logger.error("Error in processUser", ee);
		} finally {
			if (methodContext != null)
				methodContext.unregister();
		}
	}

	/**
	 * Runs on the SessionUserMonitor thread. It shares queue, localCache, wakeLock and userAdded
	 * with queueUser.
	 */
	private final class SessionUsersTimer implements Runnable {
		/**
		 * Waits until a user is queued or the check period has passed, dispatches login events for queued users and
		 * then removes users that have been inactive longer than the timeout, dispatching logout events for them.
		 */
		@Override
		public void run() {
			int debugInt = logger.getEffectiveLevel().toInt();
			boolean logtrace = debugInt >= Level.TRACE_INT;
			if (logtrace)
				logger.trace(">>- SessionUsersTimer started");
			// The loop ends only on interrupt or a VirtualMachineError. Any other throwable is
			// logged and the next iteration starts.
			do {
				try {
					synchronized (wakeLock) {
						if (logtrace)
							logger.trace(">>- Check for new user login while inside the sync block, userAdded=" + userAdded);
						// A pending flag is consumed without waiting. Otherwise the thread waits
						// up to INACTIVE_USER_CHECK_PERIOD_MILLIS (60,000 ms) or until queueUser
						// calls notifyAll.
						if (userAdded) {
							userAdded = false;
						} else {
							wakeLock.wait(INACTIVE_USER_CHECK_PERIOD_MILLIS);
						}
					}
					debugInt = logger.getEffectiveLevel().toInt();
					logtrace = debugInt >= Level.TRACE_INT;

					HashEntry entry;
					// All queued users get their login event before the timeout scan.
					while ((entry = queue.poll()) != null) {
						processUser(entry, Event.LOGIN); // Dispatch event LOGIN
					}

					if (logtrace)
						logger.trace(">>- Check active session users for timeout");

					boolean debug = logtrace || debugInt >= Level.DEBUG_INT;
					long currentTime = System.currentTimeMillis();
					// The map's iterator tolerates concurrent puts and removals. Each timed-out
					// entry is removed locally, then from the cache, and then gets its logout
					// event.
					for (Iterator<HashEntry> iter = localCache.values().iterator(); iter.hasNext(); ) {
						entry = iter.next();
						if (entry != null) {
							long thisActiveTime = currentTime - entry.getLastTouch();
							if (logtrace)
								logger.trace(">>- Active user " + entry.getUser() + " last touched " + thisActiveTime
										+ " millis ago");
							// Example: with TIME_OUT at 1,800,000 ms, an entry last touched
							// 1,860,000 ms ago is logged out. An entry touched exactly 1,800,000
							// ms ago stays, because the comparison is strict.
							if (thisActiveTime > TIME_OUT) {
								if (debug)
									logger.debug(">>- Active user " + entry.getUser() + " has time out, removing " + entry);
								iter.remove(); // stop memory leak
								SessionUsers.this.remove(entry.getUser());
								processUser(entry, Event.LOGOUT); // Dispatch event LOGOUT
							}
						}
					}
				} catch (final InterruptedException e) {
					final String message = ">> SessionUsersTimer: Thread interrupted; returning now";
					forceLog(logger, Level.INFO, message, logger.isDebugEnabled() ? e : null);
					break;
				} catch (final VirtualMachineError ee) {
					logger.fatal(">> SessionUsersTimer: Rethrowing VirtualMachineError", ee);
					// Rethrowing ends the thread; the next queueUser sees it is not alive and
					// starts a new one.
					throw ee;
				} catch (final Throwable t) {
					logger.error(">> SessionUsersTimer: Ignoring throwable", t);
				}
			} while (true);
		}
	}

	/**
	 * Identifies one removed JVM run by id and start time, and records whether it was a method
	 * server or a server manager. firstPass decides whether matching users are given a grace
	 * period or checked for removal.
	 */
	private static final class DeadServerEntry {

		private final int jvmId;
		private final long startTime;
		private final boolean methodServer;
		/**
		 * Read and written only by the cleanup thread.
		 */
		private boolean firstPass = true;

		DeadServerEntry(int jvmId, long startTime, boolean isMethodServer) {
			this.jvmId = jvmId;
			this.startTime = startTime;
			this.methodServer = isMethodServer;
		}

		int getJvmId() {
			return jvmId;
		}

		long getStartTime() {
			return startTime;
		}

		boolean isMethodServer() {
			return methodServer;
		}

		void setFirstPassDone() {
			firstPass = false;
		}

		boolean isFirstPass() {
			return firstPass;
		}

		@Override
		public String toString() {
			return "<> DeadServerEntry: jvmId " + jvmId + " startTime " + startTime + ", methodServer " + methodServer;
		}
	}

	/**
	 * The unlocked read of the volatile field avoids taking the lock while a cleanup thread is
	 * running. The check is repeated under the lock so two notifications cannot start two threads,
	 * and isShutdown is checked there so no thread starts after shutdown.
	 */
	private void startDeadServerChecker() {
		// fast test for a running thread, part 1
		final Thread t = deadServerCleanUpThread;
		if (t == null || !t.isAlive()) {
			synchronized (deadServerCleanUpLock) {
				// Is the caching being shut down?
				if (isShutdown)
					return;

				// test for a running thread, part 2
				final Thread c = deadServerCleanUpThread;
				if (c == null || !c.isAlive()) {
					deadServerCleanUpThread = new Thread(new DeadServerCleanUp());
					final Thread newThread = deadServerCleanUpThread;
					newThread.setName("SessionUsers.DeadServer.Cleanup");
					newThread.setDaemon(true);
					newThread.start();
					if (smLogger.isDebugEnabled()) {
						smLogger.debug(">> DeadServer cleanup thread started");
					}
					return;
				}
			}
		}
		if (smLogger.isDebugEnabled()) {
			smLogger.debug(">> Dead cleanup thread isAlive");
		}
	}

	/**
	 * Example: method server 42 dies at time T. The first pass touches every entry it owns,
	 * setting lastTouch to T, and keeps its DeadServerEntry; the thread then sleeps 300,000 ms. On
	 * the next pass, entries whose lastTouch + 300,000 is before now are removed and reported. An
	 * entry taken over by another server in the meantime no longer matches and is left alone.
	 */
	private final class DeadServerCleanUp implements Runnable {

		@Override
		public void run() {
			do {
				try {
					do {
						boolean logDebug = logger.isDebugEnabled();
						// Keeps making passes until every dead server has no matching users left.
						while (!deadServers.isEmpty()) {
							try {
								// remove dead server entries from deadServers as soon as the user entries are gone
								boolean removeEntry;
								for (Iterator<DeadServerEntry> dsIter = deadServers.iterator(); dsIter.hasNext();) {
									final DeadServerEntry dead = dsIter.next();
									removeEntry = true; // default, remove from deadServers
									if (logDebug)
										smLogger.debug(">> Processing entries for DeadMS " + dead);
									// Pass 1: we're removing entries from the cache
									for (Iterator<Map.Entry<String, HashEntry>> iter = localCache.entrySet().iterator(); iter.hasNext();) {
										final Map.Entry<String, HashEntry> entry = iter.next();
										final String user = entry.getKey();
										final HashEntry users = entry.getValue();
										if (logDebug)
											smLogger.debug(">> Processing entry: key " + user + ", value " + users);

										int jvmId;
										long startTime;
										// Method server entries match on the method server fields,
										// and server manager entries on the server manager fields.
										if (dead.isMethodServer()) {
											jvmId = users.getMsJvmId();
											startTime = users.getMsStartTime();
										} else {
											jvmId = users.getSmJvmId();
											startTime = users.getSmStartTime();
										}
										// Both the id and the start time must match, so users of a
										// restarted JVM with the same id are not removed.
										if (jvmId == dead.getJvmId() && startTime == dead.getStartTime()) { // Dead server!
											// On the first pass, touching the entry gives it a
											// full grace period from now, whatever its earlier
											// idle time.
											if (dead.isFirstPass()) {
												users.touch();
												removeEntry = false;
											} else if (users.getLastTouch() + deadServerUserCleanUpTimeoutMillis < System.currentTimeMillis()) {
												iter.remove();
												final String username = users.getUser();
												SessionUsers.this.remove(username);
												// These users are removed from the cache without
												// dispatching a logout audit event.
												logger.error("User " + username + " removed due to dead Server event, there will be no Logout event for this user");
												callDeadServerUserRemovalListeners(username);
											} else {
												// not timed out yet, keep the dead server for the next pass
												removeEntry = false;
											}
										}
									}	// end for user entries
									// Marked after all users have been scanned. A dead server that
									// matched no user keeps removeEntry true and is dropped right
									// away.
									dead.setFirstPassDone();
									if (removeEntry) {
										dsIter.remove();
										if (logDebug) {
											smLogger.debug(">> Dead Server " + dead + " remove from list: remaining " + deadServers.size());
										}
									}
								}	// end for dead MS/SM entries

								// Pass 2: check again for dead servers after a while
								if (!deadServers.isEmpty()) {
									if (logDebug) {
										smLogger.debug(">> DeadServerCleanUp: sleep(" + deadServerUserCleanUpTimeoutMillis + ')');
									}
									try {
										Thread.sleep(deadServerUserCleanUpTimeoutMillis);
									} finally {
										// refresh the debug flag
										logDebug = logger.isDebugEnabled();
									}
								}
							} catch (final InterruptedException e) {
								// Rethrown so the outer handler ends the thread, instead of the
								// generic handler below logging it and continuing.
								throw e;
							} catch (final VirtualMachineError ee) {
								smLogger.fatal(">> DeadServerCleanUp: Rethrowing VirtualMachineError", ee);
								throw ee;
							} catch (final Throwable t) {
								smLogger.error(">> DeadServerCleanUp: Ignoring throwable", t);
							}
						}
						if (logDebug)
							smLogger.debug(">> DeadServerCleanUp: All entries are owned by a live JVM; waiting for more now");
						// take blocks until a new dead server arrives and removes it. addFirst
						// puts it back, so the while loop processes it on the next round.
						deadServers.addFirst(deadServers.take()); // Wait for a new entry and put it back at the head
					} while (true);
				} catch (final InterruptedException e) {
					forceLog(smLogger, Level.INFO, "DeadServerCleanUp: Thread interrupted; returning now",
							smLogger.isDebugEnabled() ? e : null);
					return;
				} catch (final VirtualMachineError ee) {
					smLogger.fatal("DeadServerCleanUp: Rethrowing VirtualMachineError", ee);
					throw ee;
				} catch (final Throwable t) {
					// Any other throwable is logged and the outer loop starts the scan again.
					smLogger.error("DeadServerCleanUp: Ignoring throwable", t);
				}
			} while (true);
		}
	}

	/**
	 * Add a listener for when a user is removed from the local cache as the result of a dead server.
	 * <p>
	 * Callbacks are invoked on the dead server cleanup thread.
	 *
	 * @param listener For use when callbacks are required
	 */
	public static void addDeadServerUserRemovalListener(DeadServerUserRemovalListener listener) {
		deadServerUserRemovalListeners.add(listener);
	}

	/**
	 *
	 * @see #addDeadServerUserRemovalListener(wt.session.SessionUsers.DeadServerUserRemovalListener)
	 */
	public static void removeDeadServerUserRemovalListener(DeadServerUserRemovalListener listener) {
		// Removes one occurrence of the listener, if it is present.
		deadServerUserRemovalListeners.remove(listener);
	}

	/**
	 * Listeners are called in order on the cleanup thread. One that throws stops the rest for that
	 * user, and the cleanup loop logs the exception.
	 */
	static void callDeadServerUserRemovalListeners(final String username) {
		deadServerUserRemovalListeners.forEach(listener -> listener.deadServerUserRemoved(username));
	}

	/**
	 * deadServerUserRemoved receives the user name as stored in the cache, which is lowercase for
	 * names cached through cacheSessionUser.
	 */
	public interface DeadServerUserRemovalListener {
		void deadServerUserRemoved(String username);
	}
}
