package wt.util;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WTContext extends Hashtable<Object, Object> implements AppletStub, AppletContext
{
	private static final long serialVersionUID = 691131335639403987L;

	private static boolean verbose = false;
	private static boolean warning = false;
	private static boolean traceback = false;

	private static final InheritableThreadLocal<Applet> appletForThread = new InheritableThreadLocal<>();

	private static final Map<Applet, WTContext> appletToContextMap = Collections.synchronizedMap(new WeakHashMap<>());

	//
	// contextCreationLock guards the creation of new contexts and the
	// replacement of the global context.
	//
	private static final Object contextCreationLock = new Object();

	private static final ConcurrentHashMap<ThreadGroup, WTContextHolder> contextGroupMap = new ConcurrentHashMap<>(32, 0.5F);

	private static WTContext previousContext = null;

	/**
	 * <p>The global context is the default when needed.
	 */
	private static volatile WTContext globalContext = null;

	/**
	 * Wraps a context so it can be used as a map value and removed by identity.
	 */
	private static final class WTContextHolder
	{
		final WTContext context;

		WTContextHolder(WTContext context)
		{
			this.context = context;
		}
	}

	/**
	 * Stores state information on a per thread basis that is initially inherited
	 * from the parent thread.
	 */
	private static final class ThreadLocalState
	{
		/**
		 * The parent's state.  If <code>null</code> then this state is a root state.
		 */
		final ThreadLocalState parentState;

		/**
		 * Whether not to look beyond excplicit contextThreadGroup or 
		 * globalContext if those don't exist.
		 */
		boolean inIsolationMode;

		/**
		 * May be <code>null</code>, in which case the thread group
		 * should be determined by other means.
		 */
		ThreadGroup contextThreadGroup;

		/**
		 * <p>If not <code>null</code>, this is a context that the thread has
		 * been associated with previously, and which may also be the context
		 * previously made available by calls to find/get context.
		 */
		WTContext previousContextForThread;

		/**
		 * Used for DB connection release.
		 */
		long modeSwitchCount;
		long lastDbConnReleaseMillis;

		/**
		 * Constructor for root state.
		 */
		ThreadLocalState()
		{
			parentState = null;
		}

		ThreadLocalState(ThreadLocalState parentState)
		{
			this.parentState = parentState;
			copyStateFrom(parentState);
		}

		void revertParentState()
		{
			parentState.copyStateFrom(this);
		}

		void initializeIsolatedState()
		{
			inIsolationMode = true;
			contextThreadGroup = null;
			previousContextForThread = null;
		}

		/**
		 * If this is a child state, <code>source</code> is the parent state.
		 * If this is a parent state, <code>source</code> is the child state.
		 */
		private void copyStateFrom(ThreadLocalState source)
		{
			inIsolationMode = source.inIsolationMode;
			contextThreadGroup = source.contextThreadGroup;
			previousContextForThread = source.previousContextForThread;
		}

	}

	private static final ThreadLocal<ThreadLocalState> threadLocalState = new ThreadLocal<>() {

		@Override
		protected ThreadLocalState initialValue()
		{
			return new ThreadLocalState();
		}

	};

	private static volatile boolean vetoGlobalContextDestruction = false;

	private static boolean defaultLocalResourcesOnly = false;

	private static boolean httpClientParseHTTPWorkAround = false;

	private static int inactiveConnectionReleaseFactor;

	private static int minMillisBetweenConnectionReleases = 0;

	private static boolean avoidRuntimeHaltUse = false;

	private static final CopyOnWriteArrayList<AppletListener> globalAppletListeners = new CopyOnWriteArrayList<>();

	/**
	 * When <code>true</code>, a thread group without a context of its own may use
	 * the context of one of its child thread groups.
	 * <p>
	 * Can be changed via {@link #setLenientLookup}, and is turned off automatically
	 * once isolation mode is used.
	 */
	private static boolean lenientLookup = true;

	private static volatile Object imageCache = null;
	
	private static TimeZone defaultTimezone = null;

	/**
	 * Set once any thread has used isolation mode.
	 */
	private static boolean isolationModeUsed = false;

	private final ThreadGroup        group;
	private ThreadGroup        root;

	private Applet applet;

	private String[] args;

	private boolean localResourcesOnly;

	private Frame parentFrame;

	private Object myImages;

	private PropertyChangeSupport changeSupport;

	private final CopyOnWriteArrayList<Object> appletListeners = new CopyOnWriteArrayList<>();

	private final transient WTContextHolder holder = new WTContextHolder(this);

	private Locale locale;
	private Locale defaultLocale;
	private TimeZone timezone;
	private volatile boolean destroyed = false;

	/**
	 * Initialize the static, global context.
	 *
	 * @param args the program arguments.  May be <code>null</code> for server-side init.
	 */
	public static void init(String[] args)
	{
		// The three-argument init returns the context, so localResourcesOnly is set after the
		// shared path runs; this overrides the false passed in with the current default.
		init(null, args, false).localResourcesOnly = defaultLocalResourcesOnly;
	}

	/**
	 * Initialize the static, global context.
	 *
	 * @param args the program arguments.  May be <code>null</code> for server-side init.
	 * @param localResourcesOnly <code>true</code> if only local resources should be used
	 */
	public static void init(String[] args, boolean localResourcesOnly)
	{
		init(null, args, localResourcesOnly);
	}

	/**
	 * Initialize a context for the given Component.  If an Applet parent is found,
	 * it will be associated with this context.  Otherwise, the current thread
	 * group will be given a context.
	 *
	 * @param component a descendant Component
	 */
	public static void init(Component component)
	{
		init(getParentApplet(component), null, false).localResourcesOnly = defaultLocalResourcesOnly;
	}

	/**
	 * Return the nearest Applet enclosing the given Component, or an outer Applet
	 * loaded by the same class loader, or <code>null</code> if there is none.
	 */
	private static Applet getParentApplet(Component component)
	{
		Component parent = component;

		// Walks up the component tree to the first Applet; a null component or a tree with no
		// Applet ends with parent null.
		while (parent != null && !(parent instanceof Applet))
			parent = parent.getParent();

		if (parent != null)
		{
			// Recurses from the Applet's parent, so the outermost qualifying Applet wins when
			// Applets are nested.
			Component grandParent = getParentApplet(parent.getParent());
			if (grandParent != null)
			{
				Class grandParentClass = grandParent.getClass();
				// The outer Applet is taken only when both Applets share a class loader; an outer
				// Applet from another loader leaves the inner one as the result.
				if (grandParentClass.getClassLoader() == parent.getClass().getClassLoader())
					parent = grandParent;
			}
		}
		return (Applet)parent;
	}

	/**
	 * Initialize a context.
	 *
	 * @param applet Associate the context with this Applet.  May be <code>null</code>
	 *               for server-side and plain (not Applet) program init.
	 * @param args the program arguments.  May be <code>null</code> for server-side init.
	 * @param localResourcesOnly <code>true</code> if only local resources should be used
	 */
	private static WTContext init(Applet applet, String[] args, boolean localResourcesOnly)
	{
		// Binding the Applet to the thread first makes getApplet on this thread and on threads it
		// creates (the local is inheritable) see this Applet before any context exists.
		if (applet != null)
			appletForThread.set(applet);

		// Only program init with arguments installs the network authenticator and cookie handler;
		// server and Applet init skip both.
		if (args != null)
		{
			ensureNetAuthenticatorIfPossible();
			ensureCookieHandlerIfPossible();
		}

		ThreadLocalState state = threadLocalState.get();
		ThreadGroup calleeGroup = currentThreadGroup(state);
		WTContext wtContext;
		boolean newContextCreated;
		// Lookup and creation happen under one lock so two threads of the same group cannot both
		// miss and each register a context for it.
		synchronized (contextCreationLock) {
			// The synchronized lookup skips the unlocked previousContext and per-thread shortcuts
			// and consults only the global context and the map.
			wtContext = findContextWithLogging(calleeGroup, true, state, true);
			if (wtContext != null) {
				newContextCreated = false;
			} else {
				newContextCreated = true;
				wtContext = new WTContext(calleeGroup);
				// The holder, not the context, is the map value so destroy can remove this exact
				// entry with remove(key, value) without dropping a newer context for the same
				// group.
				contextGroupMap.put(calleeGroup, wtContext.holder);
			}
			if (applet != null) {
				// An existing Applet on a reused context is kept; the new Applet is still mapped
				// to this context below.
				if (wtContext.applet == null) {
					wtContext.applet = applet;
				}
				appletToContextMap.put(applet, wtContext);
				// Called for its side effect of resolving defaultLocale from the wt.context.locale
				// parameter and pushing it to the Applet.
				wtContext.getLocale(); //make sure locale valid
			}
			if (args != null) {
				wtContext.args = args;
				try {
					ThreadGroup parent;
					// Widens root to the top of the thread group tree, so the global context's
					// root is an ancestor of every group and it matches any caller in
					// findContextInternal.
					while ((parent = wtContext.root.getParent()) != null) {
						wtContext.root = parent;
					}
				} catch (SecurityException e) {
					// leave root as is
				}
				WTContext global = globalContext;
				if (global != null && !global.destroyed) {
					// With the veto set, a live global context cannot be replaced; the new context
					// is destroyed before the throw so it does not stay in the group map.
					if (vetoGlobalContextDestruction) {
						IllegalArgumentException e = new IllegalArgumentException("Illegal attempt to replace global WTContext");
						e.printStackTrace(System.out);
						wtContext.destroy();
						throw e;
					} else {
						if (warning) {
							System.out.println("WARNING: Replacing global WTContext");
							if (traceback) {
								new RuntimeException().printStackTrace(System.out);
							}
						}
					}
				}
				// Any init with non-null arguments makes its context the global one, replacing an
				// earlier global unless vetoed.
				globalContext = wtContext;
				wtContext.localResourcesOnly = localResourcesOnly;
				if (localResourcesOnly) {
					// Once any init asks for local resources only, later contexts default to it as
					// well; this flag is never turned back off here.
					defaultLocalResourcesOnly = true;
				}
			}
		}

		// The lookup caches are updated outside the lock and only for a new context; a found
		// context already went through the caches during lookup.
		if (newContextCreated)
		{
			previousContext = wtContext;
			state.previousContextForThread = wtContext;
		}

		try
		{
			// Program arguments may change property sources, so properties are reloaded before the
			// wt.context settings below are read.
			if (args != null && args.length > 0)
				WTProperties.reset();

			WTProperties p = WTProperties.getLocalProperties();
			// Each setting keeps its current value as the default, so values set through
			// setVerbose and the like survive when the property is absent.
			verbose = p.getProperty("wt.context.verbose", verbose);
			warning = p.getProperty("wt.context.warning", warning);
			traceback = p.getProperty("wt.context.traceback", traceback);
			defaultLocalResourcesOnly = p.getProperty("wt.context.defaultLocalResourcesOnly", defaultLocalResourcesOnly);
			httpClientParseHTTPWorkAround = p.getProperty("wt.context.HttpClientParseHTTPWorkAround", false);
			inactiveConnectionReleaseFactor = p.getProperty("wt.context.inactiveConnectionReleaseFactor", 1);
			minMillisBetweenConnectionReleases = p.getProperty("wt.context.minMillisBetweenConnectionReleases", 0);
			avoidRuntimeHaltUse = p.getProperty("wt.context.avoidRuntimeHaltUse", true);

			if (args != null)
			{
				if (p.getProperty("wt.context.forceRMILoginOnInit", false))
					forceRMILogin();

				if (p.getProperty("wt.context.forceFormBasedLoginOnInit", false))
					forceFormBasedLogin(p.getProperty("wt.server.codebase"));
			}
		}
		catch (IOException exc)
		{
			// Property load failure during init is surfaced as an initializer error rather than a
			// checked IOException.
			throw new ExceptionInInitializerError(exc);
		}

		ThreadGroup newGroup = wtContext.group;
		if (verbose)
		{
			System.out.println("WTContext initialized:");
			System.out.println("\tthread group = " + newGroup.getName() + ", " + System.identityHashCode(newGroup));
			if (applet != null)
			{
				System.out.println("\tapplet = " + applet + ", " + System.identityHashCode(applet));
				System.out.println("\tapplet class loader = " + 
						applet.getClass().getClassLoader() + ", " + 
						System.identityHashCode(applet.getClass().getClassLoader()));
				System.out.println("\twt.util.WTContext class loader = " + 
						WTContext.class.getClassLoader() + ", " + 
						System.identityHashCode(WTContext.class.getClassLoader()));
			}
			System.out.println("\ttotal contexts = " + contextGroupMap.size());
		}

		// Make the context thread group nondaemon so that it is not destroyed
		// automatically when its last thread ends.
		try
		{
			// A daemon thread group is destroyed automatically once its last thread ends, which
			// would orphan the context registered for it.
			if (newGroup.isDaemon())
				newGroup.setDaemon(false);
		}
		catch (SecurityException exc)
		{
		}

		return wtContext;
	}
	
	/**
	 * Attempts to install {@code com.ptc.net.auth.NetAuthenticatorInstaller} if present on
	 * the classpath.  Does nothing if not present.
	 */
	private static void ensureNetAuthenticatorIfPossible()
	{
		tryToCallNoArgStaticMethod("com.ptc.net.auth.NetAuthenticatorInstaller", "install");
	}

	/**
	 * Attempts to ensure {@code com.ptc.http.cookies.CookieHandlerInstaller} if present on
	 * the classpath.  Does nothing if not present.
	 */
	private static void ensureCookieHandlerIfPossible()
	{
		tryToCallNoArgStaticMethod("com.ptc.http.cookies.CookieHandlerInstaller", "ensureHandler");
	}

	private static void tryToCallNoArgStaticMethod(String className, String methodName)
	{
		Method method;
		try
		{
			// A missing class or method means the optional installer is not on the classpath, so
			// the call is skipped silently; only VM errors escape.
			method = Class.forName(className).getMethod(methodName);
		}
		catch (VirtualMachineError exc)
		{
			throw exc;
		}
		catch (Throwable exc)
		{
			return;
		}

		try
		{
			method.invoke(null);
		}
		catch (Throwable exc) 
		{
			// Failures inside the installer are printed and swallowed so init goes on without it;
			// VM errors are rethrown.
			ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exc).printStackTrace(System.out);
		}
	}

	private static void forceFormBasedLogin(String serverCodebaseStr)
	{
		try 
		{
			URL serverCodebaseURL = new URL(serverCodebaseStr);
			Object result =
				Class
					.forName("com.ptc.fba.FormBasedLogin")
					.getMethod("login", URL.class)
					.invoke(null, serverCodebaseURL);
			// Only an explicit FALSE ends the process; any other result, including null or a
			// non-Boolean, continues.
			if (Boolean.FALSE.equals(result))
			{
				System.out.println("Attempted form-based login failed.  Exiting now.");
				// The exit status is -1, which the operating system sees as 255 on most platforms.
				System.exit(-1);
			}
		} 
		catch (Throwable exc) 
		{
			ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exc).printStackTrace(System.out);
		}
	}

	private static void forceRMILogin()
	{
		try 
		{
			// The return value is ignored; the call is made only for its side effect of forcing
			// authentication.
			Class
				.forName("wt.auth.Authentication")
				.getMethod("getUserName")
				.invoke(null);
		} 
		catch (Throwable exc) 
		{
			ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exc).printStackTrace(System.out);
		}
	}

	/**
	 * Create a new context associated with the given thread group.
	 */
	private WTContext(ThreadGroup group)
	{
		// A new context for the global context's own group takes over that group's map entry; the
		// veto blocks this the same way it blocks replacement.
		WTContext global = globalContext;
		if (global != null && group == global.group && !global.destroyed)
		{
			if (vetoGlobalContextDestruction)
			{
				IllegalArgumentException iae =
						new IllegalArgumentException("Illegal attempt to preempt global WTContext");
				iae.printStackTrace(System.out);
				throw iae;
			}
			else
			{
				if (warning)
				{
					System.out.println("WARNING: Preempting global WTContext");
					if (traceback)
					{
						new RuntimeException().printStackTrace(System.out);
					}
				}
			}
		}
		this.group = group;
		// Root starts at the context's own group; only init with arguments widens it toward the
		// top of the tree.
		root = group;
		localResourcesOnly = defaultLocalResourcesOnly;

		if (verbose)
			System.out.println("New WT Context, thread group = " + group.getName() + ", " + System.identityHashCode(group));
	}

	/**
	 * Destroy the context and any context-local state.
	 * 
	 * <p>This method should only be called when you know a thread and any
	 * thread groups it creates are no longer executing related Windchill
	 * code; that no such code is being executed on your behalf, such as by
	 * outside server methods that share your context state; and that no related
	 * code will be executed in the future on your behalf.
	 */
	public void destroy()
	{
		// A second destroy returns at once, so listeners are notified at most once per context.
		if (destroyed)
            return;
		if (isGlobalContext())
		{
			if (vetoGlobalContextDestruction)
			{
				IllegalArgumentException iae = new IllegalArgumentException("Illegal attempt to destroy global WTContext");
				iae.printStackTrace(System.out);
				throw iae;
			}
			else
			{
				if (warning)
				{
					System.out.println("WARNING: Destroying global WTContext");
					if (traceback)
					{
						new RuntimeException().printStackTrace(System.out);
					}
				}
			}
		}
		try
		{
			destroy(appletListeners);
			// Global listeners are notified on every context's destroy, not only the global one's.
			destroy(globalAppletListeners);
		}
		finally
		{
			removeFrom(contextGroupMap, group, holder);
			destroyed = true;
			// The caches are cleared only if they point at this context; other threads' per-thread
			// cache is left and rejected later by the destroyed check.
			if (previousContext == this)
			{
				previousContext = null;
			}
			ThreadLocalState state = threadLocalState.get();
			if (state.previousContextForThread == this)
            {
                state.previousContextForThread = null;
            }

			if (verbose)
			{
				System.out.println("WTContext destroyed, thread group = " + group.getName() + ", " + System.identityHashCode(group));
			}
		}
	}
	
	/**
	 * Removes only if the key still maps to this exact holder, so a replacement context for the
	 * same group survives.
	 */
	private static <K,V> void removeFrom(ConcurrentHashMap<K,V> map, K key, V value)
	{
		map.remove(key, value);
	}

	/**
	 * Returns <code>true</code> if this context is the global context.
	 */
	public boolean isGlobalContext()
	{
		return this == globalContext;
	}

	/**
	 * Controls whether the global context may be destroyed or replaced.
	 * 
	 * @param doVeto
	 *            <code>true</code> if calls to destroy the global context
	 *            should fail with an IllegalArgumentException.
	 */
	public static void setVetoGlobalContextDestruction(boolean doVeto)
	{
		vetoGlobalContextDestruction = doVeto;
	}
	
	/**
	 *
	 * @param listenerObjects AppletListener or Applet instances
	 */
	private void destroy(Collection<?> listenerObjects)
	{
		listenerObjects.forEach(lo -> {
			if (verbose)
			{
				System.out.println("Destroying " + lo);
			}
			if (lo instanceof AppletListener)
			{
				((AppletListener) lo).destroy();
			}
			else if (lo instanceof Applet)
			{
				((Applet) lo).destroy();
			}
		});
	}

	/**
	 * Destroy this context if the context found for the given Applet is
	 * associated with that Applet.
	 */
	public void destroy(Applet applet)
	{
		WTContext context = findContext(applet);
		// Destroys this context, not the one found; the Applet check only decides whether to
		// proceed.
		if (context != null && context.applet == applet)
		{
			destroy();
		}
	}

	/**
	 * Returns whether the context is in isolation mode - which is a mode in which if
	 * the thread group cannot be matched to a context thread group, no inquiry for
	 * other contexts will be made.
	 */
	public static boolean isInIsolationMode()
	{
		// Checks the global flag first, so threads never touch the thread local until any thread
		// has used isolation mode.
		return isolationModeUsed && threadLocalState.get().inIsolationMode;
	}

	/**
	 * Sets whether the current thread is in isolation mode.
	 * @see #isInIsolationMode() for a description of the modes
	 * @param inIsolationMode whether the thread group
	 * 			must match to have a context.
	 */
	public static void setInIsolationMode(boolean inIsolationMode)
	{
		threadLocalState.get().inIsolationMode = inIsolationMode;
		if (inIsolationMode)
			setIsolationModeUsed();
	}

	private static void setIsolationModeUsed()
	{
		isolationModeUsed = true;
		// Using isolation mode turns lenient lookup off for good in this JVM, since a parent group
		// borrowing a child's context would cross isolated groups.
		lenientLookup = false;
	}

	/**
	 * Enter a mode where contexts must be tied to the current thread group.  A call to
	 * {@link #leaveIsolationMode()}, which will do the opposite, must eventually be made
	 * to leave the mode.
	 */
	public static void enterIsolationMode()
	{
		ThreadLocalState state = threadLocalState.get();
		if (state.inIsolationMode)
		{
			return;
		}
		// Clears the bound group and cached context so an isolated thread can only reach a context
		// whose group equals its own.
		state.initializeIsolatedState();
		setIsolationModeUsed();
	}

	/**
	 * Leave the isolation mode, switching the current thread to the global context.
	 * 
	 * @return state object which needs to be passed to {@link #reenterIsolationMode(Object)}
	 *         if the current thread was in isolation mode prior to
	 *         calling this method.  This is so that state can be restored after
	 *         temporarily creating new state with this call.  Otherwise, 
	 *         <code>null</code> is returned.
	 */
	public static Object leaveIsolationMode()
	{
		ThreadLocalState state = threadLocalState.get();
		if (!state.inIsolationMode)
		{
			return null;
		}
		// The copy keeps the isolated settings; the current thread's state is then switched in
		// place, and the copy is later written back over it.
		ThreadLocalState newState = new ThreadLocalState(state);
		state.inIsolationMode = false;
		WTContext global = globalContext;
		// Fails with a NullPointerException if no global context has been set up.
		state.contextThreadGroup = global.group;
		state.previousContextForThread = global;
		return newState;
	}

	/**
	 * Return to the previous isolation mode.
	 * 
	 * @param previousState the return value of {@link #leaveIsolationMode()}
	 * 
	 * @see #leaveIsolationMode()
	 */
	public static void reenterIsolationMode(Object previousState)
	{
		if (previousState == null)
		{
			return;
		}
		// Only a value from leaveIsolationMode is accepted; any other object fails the cast.
		ThreadLocalState state = (ThreadLocalState) previousState;
		try
		{
			DbConnectionReleaser reux = DbConnectionReleaser.instance;
			if (reux.shouldReleaseInactive())
			{
				// With a factor of 2 or more, inactive connections are released only on every
				// factor-th reentry, e.g. factor 3 releases on the 3rd, 6th and 9th reentries.
				if (inactiveConnectionReleaseFactor >= 2)
				{
					// An early return here still runs the finally, so the isolated state is always
					// restored.
					if (++state.parentState.modeSwitchCount % inactiveConnectionReleaseFactor != 0)
                    {
                        return;
                    }
				}
				
				if (minMillisBetweenConnectionReleases > 0)
				{
					long now = System.currentTimeMillis();
					// Releases at most once per interval; with 5000 ms and the last release at
					// time 10000, the next is allowed only after 15000.
					if (now > state.parentState.lastDbConnReleaseMillis + minMillisBetweenConnectionReleases)
					{
						reux.releaseInactive();
						state.parentState.lastDbConnReleaseMillis = now;
					}
				}
				else
				{
					reux.releaseInactive();
				}
			}
		}
		finally
		{
			// Writes the saved isolated settings back into the thread's live state, undoing what
			// leaveIsolationMode changed.
			state.revertParentState();
		}
	}

	private static final class DbConnectionReleaser
	{
		/**
		 * Resolved once, on first use; the server flag and release settings are read only then and
		 * kept for the life of the JVM.
		 */
		static final DbConnectionReleaser instance = new DbConnectionReleaser();

		private final boolean shouldReleaseInactive;

		private final Method releaseInactiveConnectionMethod;

		private DbConnectionReleaser()
		{
			boolean shouldReleaseInactive = false;
			Method releaseInactiveConnectionMethod = null;
			try
			{
				// Release applies only on a method server; anywhere else, or if those classes are
				// missing, shouldReleaseInactive stays false.
				if (Class.forName("wt.method.RemoteMethodServer").getField("ServerFlag").getBoolean(null))
				{
					shouldReleaseInactive = (Boolean) Class
						.forName("wt.method.MethodContext")
						.getMethod("shouldEagerlyReleaseInactiveConnections")
						.invoke(null);
					
					if (shouldReleaseInactive)
					{
						releaseInactiveConnectionMethod = Class
							.forName("wt.method.MethodContext")
							.getMethod("releaseInactiveConnectionStatic");
					}
				}
			}
			catch (Throwable exc)
			{
				// Any failure leaves release disabled; only VM errors escape.
				ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exc);
			}
			this.shouldReleaseInactive = shouldReleaseInactive;
			this.releaseInactiveConnectionMethod = releaseInactiveConnectionMethod;
		}

		boolean shouldReleaseInactive()
		{
			return shouldReleaseInactive;
		}

		void releaseInactive()
		{
			if (releaseInactiveConnectionMethod != null)
			{
				try
				{
					releaseInactiveConnectionMethod.invoke(null);
				}
				catch (Throwable exc)
				{
					Throwable cause = exc;
					// Unwraps reflection so the release method's own Error or RuntimeException
					// propagates unchanged; checked causes are wrapped.
					if (cause instanceof InvocationTargetException)
                    {
                        cause = ((InvocationTargetException)cause).getTargetException();
                    }
					if (cause instanceof Error)
                    {
                        throw (Error)cause;
                    }
					if (cause instanceof RuntimeException)
                    {
                        throw (RuntimeException)cause;
                    }
					throw new RuntimeException(cause);
				}
			}
		}
	}

	/**
	 * Return the WTContext for the current user thread.  If not already associated
	 * with a WTContext, try to find a parent WTContext.  If none is found, then a new
	 * one is created.
	 */
	public static WTContext getContext()
	{
		ThreadLocalState state = threadLocalState.get();
		return getContext(currentThreadGroup(state), true, state);
	}

	/**
	 * Return the WTContext for the specified thread group.  If not already associated
	 * with a WTContext, try to find a parent WTContext.  If none is found, then a new
	 * one is created.
	 */
	public static WTContext getContext(ThreadGroup threadGroup)
	{
		// Without the current thread's state, the group is matched on its own and the bound group
		// of this thread is ignored.
		return getContext(threadGroup, false, null);
	}

	private static WTContext getContext(ThreadGroup callerGroup, boolean isCurrentThread, ThreadLocalState state)
	{
		if (state == null && isolationModeUsed)
        {
            state = threadLocalState.get();
        }

		// The first lookup runs without the lock and can use the cached contexts; the locked retry
		// uses only the global context and the map.
		WTContext wtContext = findContextWithLogging(callerGroup, isCurrentThread, state, false);

		if (wtContext != null)
		{
			return wtContext;
		}

		WTContext newWTContext;
		boolean newContextCreated;
		synchronized (contextCreationLock) {
			newWTContext = findContextWithLogging(callerGroup, isCurrentThread, state, true);
			if (newWTContext != null) {
				// Context found by second call.
				newContextCreated = false;
			} else {
				boolean lenientLookup = WTContext.lenientLookup;
				// With lenient lookup off, creating a context for a group that contains another
				// context's root would nest contexts, so this throws instead.
				if (!lenientLookup)
				{
					//Check if violation of isolation would result anyway
					for (WTContextHolder holder : contextGroupMap.values())
					{
						if (callerGroup.parentOf(holder.context.root))
                        {
                            throw newWTContextNestingException(callerGroup);
                        }
					}
				}
				newContextCreated = true;
				newWTContext = new WTContext(callerGroup);
				contextGroupMap.put(callerGroup, newWTContext.holder);

				if (warning) {
					printWarning(callerGroup, null);
				}
			}
		}
		if (newContextCreated)
        {
            previousContext = newWTContext;
            if (state == null)
            {
                state = threadLocalState.get();
            }
            // The per-thread cache is set only when the group is the thread's own, so looking up
            // another group does not redirect this thread.
            if (isCurrentThread || callerGroup == currentThreadGroup(state))
            {
                state.previousContextForThread = newWTContext;
            }
        }
        return newWTContext;
	}

    private static RuntimeException newWTContextNestingException(ThreadGroup callerGroup)
    {
        return new WTContextNestingException(callerGroup.getName());
    }

	/**
	 * Return the WTContext for the current user thread, or <code>null</code> if none found.
	 */
	public static WTContext findContext()
	{
		ThreadLocalState state = threadLocalState.get();
		return findContextWithLogging(currentThreadGroup(state), true, state, false);
	}

	/**
	 * Return the WTContext for the specified thread group, or <code>null</code> if none found.
	 */
	public static WTContext findContext(ThreadGroup threadGroup)
	{
		// No thread state is passed; findContextInternal loads it itself once isolation mode has
		// been used.
		return findContextWithLogging(threadGroup, false, null, false);
	}

	private static WTContext findContextWithLogging(
		ThreadGroup callerGroup,
		boolean isCurrentThread,
		ThreadLocalState state,
		boolean synchronizedAccess
	)
	{
		// Copied once so the found and not-found lines print together even if verbose changes
		// meanwhile.
		boolean localVerbose = verbose;
		if (localVerbose)
		{
			System.out.println("Getting WTContext, thread group = " + callerGroup.getName() + ", " + System.identityHashCode(callerGroup));
		}

		WTContext result = findContextInternal(callerGroup, isCurrentThread, state, synchronizedAccess);

		if (localVerbose) {
			if (result != null) {
				System.out.println("Found WTcontext, thread group = " + result.group.getName() + ", " + System.identityHashCode(result.group));
			} else {
				System.out.println("WTContext not found.");
			}

		}
		return result;
	}

	private static WTContext findContextInternal(ThreadGroup callerGroup, boolean isCurrentThread, ThreadLocalState state, boolean synchronizedAccess)
	{
		ThreadLocalState localState;

		boolean inIsolationMode;

		// First try the most recently found context.
		WTContext result;
		// Before any isolation mode has been used the thread local is not read at all and every
		// lookup is non-isolated.
		if (isolationModeUsed)
		{
			localState = threadLocalState.get();
			inIsolationMode = localState.inIsolationMode;
		}
		else
		{
			localState = null;
			inIsolationMode = false;
			// The shared previousContext is read without a lock, so only unlocked lookups trust
			// it; the locked path goes on to the map.
			if (!synchronizedAccess)
			{
				result = checkContext(callerGroup, previousContext, inIsolationMode);
				if (result != null)
				{
					return result;
				}
			}
		}

		// Try global context, and chances are we'll ignore other contexts.
		if (!inIsolationMode)
		{
			WTContext global = globalContext;
			// The global context matches any group below its root; after init with arguments that
			// is every group.
			if (global != null && !global.destroyed && global.root.parentOf(callerGroup))
			{
				// Updating the shared cache here is an unsynchronized write; a stale value is
				// tolerated because every cached use is rechecked by checkContext.
				previousContext = global;
				return global;
			}
		}

		// Get the thread-specific previous context, which may not actually
		// be the most recent if context has been changed at some point based
		// on a component/applet.
		if (!synchronizedAccess)
		{
			if (localState == null)
			{
				localState = threadLocalState.get();
			}
			result = checkContext(callerGroup, localState.previousContextForThread, inIsolationMode);
			if (result != null)
			{
				return result;
			}
		}

		// Try to find a context from the map.
		result = findContextInOverallMap(callerGroup, inIsolationMode);
		if (result != null) {
			previousContext = result;
			if (localState == null)
			{
				localState = threadLocalState.get();
			}
			// Only stored per thread when the group is the thread's own or its bound group, so
			// lookups for other groups leave this thread's cache alone.
			if (isCurrentThread || callerGroup == localState.contextThreadGroup)
			{
				localState.previousContextForThread = result;
			}
		}
		return result;
	}

	/**
	 * May return <code>null</code>
	 */
	private static WTContext findContextInOverallMap(
		ThreadGroup threadGroup,
		boolean inIsolationMode
	)
	{
		// Try the direct map lookup first.

		WTContext result = unwrap(contextGroupMap.get(threadGroup));
		if (result != null)
        {
            return result;
        }

		// First try to get context that is using the thread group's
		// ancestor.
		if (!inIsolationMode)
		{
			try
			{
				ThreadGroup parent = threadGroup.getParent();
				// Walks ancestors nearest first, so the closest enclosing group with a context
				// wins.
				while (parent != null)
				{
					result = unwrap(contextGroupMap.get(parent));
					if (result != null)
                    {
                        return result;
                    }
					parent = parent.getParent();
				}
			}
			catch (SecurityException exc)
			{
				// Ancestors cannot be walked, so look for a context whose
				// root is an ancestor of the thread group instead.
				for (Iterator<WTContextHolder> i = contextGroupMap.values().iterator(); i.hasNext();)
				{
					// Retrieve the next context.
					WTContext probe = i.next().context;

					// Skip the global context.
					if (probe.isGlobalContext())
                    {
                        continue;
                    }

					// Check for match to the thread group's ancestor.
					if (probe.group.isDestroyed())
					{
						// Entries for destroyed thread groups are pruned while scanning; the map's
						// iterator allows removal during iteration.
						removeContextForDestroyThreadGroup(i, probe);
					}
					else if (probe.root.parentOf(threadGroup))
				    {
                        return probe;
                    }
				}
			}
		}

		// If lenient lookup is enabled, search for context that uses
		// a child of the thread group.
		if (lenientLookup)
		{
			for (Iterator<WTContextHolder> i = contextGroupMap.values().iterator(); i.hasNext();)
			{
				WTContext probe = i.next().context;
				if (probe.group.isDestroyed())
				{
					removeContextForDestroyThreadGroup(i, probe);
				}
				else if (threadGroup.parentOf(probe.root))
				{
					if (warning)
                    {
                        printWarning(threadGroup, probe);
                    }
					return probe;
				}
			}
		}

		// Reaching here means no match, so result is still null.
		return result;
	}

	private static WTContext unwrap(WTContextHolder wtContextHolder)
	{
		return (wtContextHolder != null)? wtContextHolder.context : null;
	}

	private static void removeContextForDestroyThreadGroup(Iterator<WTContextHolder> i, WTContext context)
	{
		if (verbose)
			System.out.println("Found destroyed thread group = " + context.group.getName() + ", " + System.identityHashCode(context.group));

		i.remove();
	}

	/**
	 * Returns <code>null</code> if not usable in current mode.
	 */
	private static WTContext checkContext(
		ThreadGroup threadGroup,
		WTContext wtContext,
		boolean inIsolationMode
	)
	{
		if (wtContext == null)
        {
            return null;
        }

		if (wtContext.destroyed)
        {
            return null;
        }

		// An exact group match is accepted even in isolation mode; any other match needs
		// non-isolated lookup.
		if (wtContext.group == threadGroup)
        {
            return wtContext;
        }

		if (inIsolationMode)
        {
            return null;
        }

		if (wtContext.root.parentOf(threadGroup))
        {
            return wtContext;
        }

		return null;
	}

	private static void printWarning(ThreadGroup threadGroup, WTContext wtContext)
	{
		// Locking System.out keeps the warning lines and stack trace from interleaving with other
		// threads' output.
		synchronized(System.out)
		{
			System.out.println("Uninitialized WTContext for thread group = " + threadGroup.getName() + ", " + System.identityHashCode(threadGroup));
			if (wtContext != null)
			{
				System.out.println("Using WTContext from child thread group = " + wtContext.group.getName() + ", " + System.identityHashCode(wtContext.group));
			}
			if (traceback)
			{
				System.out.print("\t");
				new RuntimeException().printStackTrace(System.out);
			}
		}
	}

	/**
	 * Return the WTContext for the specified Component.  If no Applet parent
	 * is found, or a context associated with that Applet is not found, then
	 * the WTContext for the current user thread is returned.
	 */
	public static WTContext getContext(Component component)
	{
		WTContext wtContext = findContext(component);
		return wtContext != null ? wtContext : getContext();
	}

	/**
	 * Return the WTContext for the specified Component, or <code>null</code> if none found.
	 */
	public static WTContext findContext(Component component)
	{
		if (verbose)
			System.out.println("Getting WTContext, component = " + component);

		Applet applet = getParentApplet(component);
		if (applet == null)
		{
			if (verbose)
				System.out.println("WTContext not found: no parent applet");
			return null;
		}

		if (verbose)
			System.out.println("Getting WTContext, applet = " + applet + ", " + System.identityHashCode(applet));

		// The shared cache and the thread's cache are tried before the Applet map and a full scan,
		// cheapest first.
		WTContext wtContext = previousContext;
		if (wtContext == null || wtContext.applet != applet)
		{
			wtContext = threadLocalState.get().previousContextForThread;
			if (wtContext == null || wtContext.applet != applet)
			{
				wtContext = appletToContextMap.get(applet);
				if (wtContext == null)
				{
					// The scan stops on the first context whose Applet matches; only groups
					// checked before that point are pruned.
					for (Iterator<WTContextHolder> i = contextGroupMap.values().iterator(); i.hasNext();)
					{
						WTContext probe = i.next().context;
						if (probe.applet == applet)
						{
							wtContext = probe;
							break;
						}
						if (probe.group.isDestroyed())
						{
							removeContextForDestroyThreadGroup(i, probe);
						}
					}
					if (wtContext != null)
					{
						// The scan result is cached in the weak map so the next lookup for this
						// Applet skips the scan.
						appletToContextMap.put(applet, wtContext);
					}
				}
			}
		}

		if (verbose)
		{
			if (wtContext != null)
			{
				System.out.println("Found WTContext, thread group = " + wtContext.group.getName() + ", " + System.identityHashCode(wtContext.group));
			}
			else
			{
				System.out.println("WTContext not found.");
			}
		}

		return wtContext;
	}

	/**
	 * If a WTContext exists for the specified Component, then the current user
	 * thread is associated with this WTContext.
	 */
	public static void setContext(Component component)
	{
		if (verbose)
		{
			Thread thread = Thread.currentThread();
			System.out.println("Setting WTContext, thread = " + thread.getName() + ", " + System.identityHashCode(thread) + ", component = " + component);
		}

		WTContext newWTContext = null;
		if (component != null)
		{
			Applet applet = getParentApplet(component);
			if (applet != null)
			{
				newWTContext = findContext(applet);
				// Binds the Applet to this thread even when no context is found for it.
				appletForThread.set(applet);
			}
		}

		// A component with no Applet or no context clears the thread's bound group, so lookups
		// fall back to the thread's real group.
		threadLocalState.get().contextThreadGroup = newWTContext != null ? newWTContext.group : null;
	}

	/**
	 * The current user thread is associated with the specified thread group.
	 */
	public static void setContextGroup(ThreadGroup group)
	{
		if (verbose)
		{
			Thread thread = Thread.currentThread();
			System.out.println("Setting WTContext, thread = " + thread.getName() + ", " + System.identityHashCode(thread) + ", group = " + (group != null ? group.getName() + ", " + System.identityHashCode(group) : "null"));
		}

		threadLocalState.get().contextThreadGroup = group;
	}

	/**
	 * Retrieve the thread group assumed to be associated with the current
	 * user thread.  May return <code>null</code>.
	 */
	public static ThreadGroup getContextGroup()
	{
		return getContextGroup(null);
	}

	private static ThreadGroup getContextGroup(ThreadLocalState state)
	{
		if (state == null)
        {
            state = threadLocalState.get();
        }
		return state.contextThreadGroup;
	}

	/**
	 * Get the arguments for the context or an empty array if none were assigned.
	 */
	public String[] getArgs() {
		// An empty array is stored on first call, so later calls return the same array.
		if (args == null) {
			args = new String[0];
		}
		return args;
	}

	/**
	 * Get the Applet associated with this context, or <code>null</code> if
	 * none was associated.
	 */
	public Applet getApplet()
	{
		// The Applet bound to the thread wins over the context's own Applet, so one context can
		// answer for several Applets.
		Applet specialApplet = appletForThread.get();
		if (specialApplet != null)
        {
            return specialApplet;
        }
		return applet;
	}

	/**
	 * Get the Applet associated with the current context, or <code>null</code>
	 * if none was associated.
	 */
	public static Applet findApplet()
	{
		Applet specialApplet = appletForThread.get();
		if (specialApplet != null)
        {
            return specialApplet;
        }

		WTContext wtContext = findContext();
		if (wtContext != null)
        {
            return wtContext.applet;
        }

		return null;
	}

	/**
	 * Get the parent frame of the Applet associated with this context.
	 * If no Applet or parent frame is associated, then <code>null</code>
	 * is returned.
	 */
	public Frame getParentFrame()
	{
		Frame frame = parentFrame;
		// A parent frame set explicitly wins; otherwise the Applet's component tree is walked up,
		// giving null if no Frame encloses it.
		if (parentFrame == null)
		{
			Component c = getApplet();
			if (c != null)
			{
				while (c != null && !(c instanceof Frame))
					c = c.getParent();
				frame = (Frame)c;
			}
		}
		return frame;
	}

	/**
	 * Associate a parent frame with this context.
	 *
	 * @param parentFrame the frame to associate.  May be <code>null</code>.
	 */
	public void setParentFrame(Frame parentFrame)
	{
		this.parentFrame = parentFrame;
	}

	/**
	 * Get the thread group associated with this context.
	 */
	public ThreadGroup getThreadGroup()
	{
		return group;
	}

	/**
	 * Get the current thread group assumed by this context for the current user thread.
	 */
	public static ThreadGroup currentThreadGroup()
	{
		return currentThreadGroup(null);
	}

	private static ThreadGroup currentThreadGroup(ThreadLocalState state)
	{
		ThreadGroup contextGroup = getContextGroup(state);
		if (contextGroup != null)
        {
            return contextGroup;
        }

		SecurityManager securityManager = System.getSecurityManager();
		// A security manager may place threads in its own group, so its choice overrides the
		// thread's group.
		return securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
	}

	/**
	 * Set whether contexts emit diagnostics.  The value set here is used as the
	 * default of the wt.context.verbose property, which init applies.
	 */
	public static void setVerbose(boolean verbose)
	{
		WTContext.verbose = verbose;
	}

	/**
	 * Interrupt all threads within the context's thread group other
	 * than the calling thread and any thread named "main".
	 */
	public void interrupt()
	{
		Thread me = Thread.currentThread();
		// activeCount is an estimate; enumerate fills at most this many slots and leaves the rest
		// null, hence the null check below.
		Thread[] threads = new Thread[group.activeCount()];
		group.enumerate(threads);
		for (int i = 0; i < threads.length; i++)
		{
			Thread thread = threads[i];
			// Threads named "main" are spared, as is the caller.
			if (thread != null && thread != me && thread.isAlive() && !"main".equals(thread.getName()))
			{
				if (verbose)
				{
					System.out.println("Interrupting " + thread);
				}
				thread.interrupt();
			}
		}
	}

	/**
	 * Returns whether resources are looked up only locally rather than also at
	 * the server codebase.
	 *
	 * @return <code>true</code> if only local resources should be used.
	 */
	public boolean useLocalResourcesOnly()
	{
		return localResourcesOnly;
	}

	/**
	 * If {@code false}, a thread group without a context of its own will not use the
	 * context of one of its child thread groups.
	 */
	public static void setLenientLookup(boolean lenientLookup)
	{
		WTContext.lenientLookup = lenientLookup;
	}

	/**
	 * Add a PropertyChangeListener to this context.  If a context
	 * property changes, the specified listener is notified
	 *
	 * @param listener the object to notify.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
	{
		if (changeSupport == null)
        {
            changeSupport = new PropertyChangeSupport(this);
        }
		changeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Remove the specified listener so it no longer receives context property change events.
	 *
	 * @param listener the listener to remove.
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
	{
		if (changeSupport != null)
        {
            changeSupport.removePropertyChangeListener(listener);
        }
	}

	@Override
	public Object put(Object key, Object value)
	{
		Object oldValue;
                                // The listener is fetched inside the lock but fired outside it, so
                                // listeners can touch this map without deadlocking on it.
                                PropertyChangeSupport cs;
		synchronized (this)
		{
			oldValue = super.put(key, value);
                                    cs = changeSupport;
		}
                                if (cs != null) {
                                    // A null key would fail on toString after the put; Hashtable
                                    // already rejects null keys and values.
                                    cs.firePropertyChange(key.toString(), oldValue, value);
		}
		return oldValue;
	}

	@Override
	public Object remove(Object key)
	{
		Object oldValue;
                                PropertyChangeSupport cs;
		synchronized (this)
		{
			oldValue = super.remove(key);
                                    cs = changeSupport;
		}
                                if (cs != null) {
                                    // Fires on the field rather than the copy taken under the
                                    // lock; the field is never set back to null here, so both
                                    // refer to the same object.
                                    changeSupport.firePropertyChange(key.toString(), oldValue, null);
		}
		return oldValue;
	}

	/**
	 * Add an AppletListener to this context.  The listener will be
	 * notified only of state changes for this context and the
	 * associated Applet.  If you want to listen to all Applet state
	 * changes, then use {@link #addGlobalAppletListener(AppletListener)}.
	 *
	 * @param listener the AppletListener to add.
	 */
	public synchronized void addAppletListener(AppletListener listener)
	{
		addAppletListenerObject(listener);
	}

	/**
	 * Add an Applet to this context.  The Applet will be
	 * notified only of state changes for this context and the
	 * associated Applet.  If you want to listen to all Applet state changes,
	 * then use {@link #addGlobalAppletListener(AppletListener)}.
	 *
	 * @param applet the Applet to add.
	 */
	public synchronized void addAppletListener(Applet applet)
	{
		addAppletListenerObject(applet);
	}

	private void addAppletListenerObject(Object appletListener)
	{
		if (verbose)
		{
			System.out.println("Adding applet listener " + appletListener + ", context thread group = " + group.getName() + ", " + System.identityHashCode(group));
		}
		appletListeners.add(appletListener);
	}

	/**
	 * Remove an AppletListener from this context.
	 *
	 * @param listener the AppletListener to remove.
	 */
	public synchronized void removeAppletListener(AppletListener listener)
	{
		removeAppletListenerObject(listener);
	}

	/**
	 * Remove an Applet from this context.
	 *
	 * @param applet the Applet to remove.
	 */
	public synchronized void removeAppletListener(Applet applet)
	{
		removeAppletListenerObject(applet);
	}

	private void removeAppletListenerObject(Object appletListener)
	{
		if (verbose)
		{
			System.out.println("Removing applet listener " + appletListener + ", context thread group = " + group.getName() + ", " + System.identityHashCode(group));
		}
		appletListeners.remove(appletListener);
	}

	/**
	 * <p>Add an AppletListener that will be directly notified of all
	 * Applet state changes.  If you would rather have an AppletListener
	 * notified only for changes within the scope of this context, use
	 * {@link #addAppletListener(AppletListener)}.</p>
	 *
	 * @param listener the AppletListener to add.
	 */
	public static synchronized void addGlobalAppletListener(AppletListener listener)
	{
		if (verbose)
		{
			System.out.println("Adding global applet listener " + listener);
		}
		globalAppletListeners.add(listener);
	}

	/**
	 * Remove an AppletListener from system-wide notification.
	 *
	 * @param listener the AppletListener to remove.
	 */
	public static synchronized void removeGlobalAppletListener(AppletListener listener)
	{
		if (verbose)
		{
			System.out.println("Removing global applet listener " + listener);
		}
		globalAppletListeners.remove(listener);
	}

	/**
	 * Notify all listeners associated with this context that
	 * it has been started.
	 */
	public void start()
	{
		start(appletListeners);
		start(globalAppletListeners);
	}

	/**
	 * Notify listeners on the list that this context has
	 * been started.
	 */
	private void start(Collection<?> listenerObjects)
	{
		listenerObjects.forEach(lo -> {
			if (verbose)
			{
				System.out.println("Starting " + lo);
			}
			if (lo instanceof AppletListener)
			{
				((AppletListener) lo).start();
			}
			else if (lo instanceof Applet)
			{
				((Applet) lo).start();
			}
		});
	}

	/**
	 * Notify listeners for the specified Applet if the Applet is associated
	 * with this context that this Applet has been started.
	 */
	public void start(Applet applet)
	{
		WTContext wtContext = findContext(applet);
		if (wtContext != null && wtContext.applet == applet)
		{
			start();
		}
	}

	/**
	 * All applet listeners notified via <code>stop()</code>.
	 */
	public static void globalStop()
	{
		// The field is read twice, so a concurrent change between the check and the call can still
		// reach stop on a different or null context.
		if (globalContext != null)
            globalContext.stop();
	}

	/**
	 * Equivalent to calling {@link #useHaltOnExit()} then {@link #globalStop()}.
	 */
	public static void globalHalt()
	{
		useHaltOnExit();
		globalStop();
	}

	/**
	 * Returns true if later on calls to {@link #exit(int)} will result in halting the VM
	 * rather than simply exiting it.
	 */
	public static boolean isUseHaltOnExit()
	{
		// With wt.context.avoidRuntimeHaltUse left at its default of true, halt is never used even
		// after useHaltOnExit.
		return !avoidRuntimeHaltUse && haltOnExit;
	}

	/**
	 * Later on calls to {@link #exit(int)} will result in halting the VM rather than simply exiting it. 
	 */
	public static void useHaltOnExit()
	{
		haltOnExit = true;
	}

	private static boolean haltOnExit = false;

	/**
	 * An error thrown when exit is called and a {@link #throwExceptionOnExit()} is used.
	 */
	public static final class ExitError extends Error
	{
		private static final long serialVersionUID = 1L;

		public final int status;

		public ExitError(int status)
		{
			super("Exit requested with status " + status);
			this.status = status;
		}

		public ExitError(int status, Throwable cause)
		{
			super("Exit requested with status " + status, cause);
			this.status = status;
		}
	}

	/**
	 * Returns true if {@link #exit(int)} will throw an exception instead of
	 * exiting a VM or halting it.
	 */
	public static boolean isThrowExceptionOnExit()
	{
		return throwExceptionOnExit;
	}

	private static boolean throwExceptionOnExit = false;

	/**
	 * Calls to {@link #exit(int)} will throw an exception instead of terminating the
	 * JVM.
	 */
	public static void throwExceptionOnExit()
	{
		setThrowExceptionOnExit(true);
	}

	/**
	 * Specify if {@link #exit(int)} should throw an exception or exit directly.
	 * 
	 * @param throwException <code>true</code> if calls to {@link #exit(int)} should result in an exception
	 */
	public static void setThrowExceptionOnExit(boolean throwException)
	{
		throwExceptionOnExit = throwException;
	}

	/**
	 * Exits the current JVM, using either {@link Runtime#exit(int)} or {@link Runtime#halt(int)}
	 * depending on what {@link #useHaltOnExit()} was used, or throwing an exception for a
	 * nonzero exit code if {@link #throwExceptionOnExit()} was requested.  With
	 * {@link #throwExceptionOnExit()} requested, an exit code of zero returns without exiting.
	 */
	public static void exit(int exitCode)
	{
		Runtime runtime = Runtime.getRuntime();
		if (isThrowExceptionOnExit())
		{
			// In throw mode, status 0 returns without exiting so normal completion can go on; any
			// other status becomes an ExitError.
			if (exitCode != 0)
            {
                throw new ExitError(exitCode);
            }
		}
		else if (isUseHaltOnExit())
		{
			runtime.halt(exitCode);
		}
		else
		{
			runtime.exit(exitCode);
		}
	}

	/**
	 * Notify all listeners associated with this context that
	 * it has been stopped.
	 */
	public void stop()
	{
		stop(appletListeners);
		stop(globalAppletListeners);
	}

	/**
	 * Notify listeners on the list that this context has
	 * been stopped.
	 */
	public void stop(Collection<?> listenerObjects)
	{
		listenerObjects.forEach(lo -> {
			if (verbose)
			{
				System.out.println("Stopping " + lo);
			}
			if (lo instanceof AppletListener)
			{
				((AppletListener) lo).stop();
			}
			else if (lo instanceof Applet)
			{
				((Applet) lo).stop();
			}
		});
	}

	/**
	 * Notify listeners for the specified Applet if the Applet is associated
	 * with this context that this Applet has been stopped.
	 */
	public void stop(Applet applet)
	{
		WTContext wtContext = findContext(applet);
		if (wtContext != null && wtContext.applet == applet)
		{
			stop();
		}
	}

	// Implementation of the AppletStub interface.

	@Override
	public boolean isActive()
	{
		Applet applet = getApplet();
		if (applet != null)
        {
            return applet.isActive();
        }
		// With no Applet the context always reports itself active.
		return true;
	}

	@Override
	public URL getDocumentBase()
	{
		Applet applet = getApplet();
		if (applet != null)
        {
            return applet.getDocumentBase();
        }
		// Without an Applet the document base is the same as the code base.
		return getCodeBase();
	}

	@Override
	public URL getCodeBase()
	{
		URL codeBase = null;

		Applet applet = getApplet();
		if (applet != null)
        {
            return applet.getCodeBase();
        }

		try
		{
			WTProperties p = WTProperties.getLocalProperties();
			// Passes the context's own Applet field, which is null here unless only a thread-bound
			// Applet was found above.
			codeBase = WTProperties.getServerCodebase(this.applet, p);
			if (codeBase == null)
			{
				SecurityManager securityManager = System.getSecurityManager();
				if (securityManager != null)
				{
					// Falls back to the security context when it is a URL, then to the class
					// loader's URLs.
					Object securityContext = securityManager.getSecurityContext();
					if (securityContext instanceof URL)
                    {
                        codeBase = (URL)securityContext;
                    }
				}
				if (codeBase == null)
				{
					ClassLoader classLoader = getClassLoader();
					if (classLoader != null)
					{
						Class classLoaderClass = classLoader.getClass();
						try {
							// Use the last URL of any class loader offering a getURLs method.
							Object enumeration = classLoaderClass.getMethod("getURLs", (Class[]) null).invoke(classLoader, (Object[]) null);
							if (enumeration instanceof URL[]) {
								URL[] urls = (URL[]) enumeration;
								if (urls.length > 0) {
									// The last URL of the loader's list is taken as the code base;
									// an empty list leaves it null.
									codeBase = urls[urls.length - 1];
								}
							}
						} 
						catch (Exception e) {
							ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
						}
					}
				}
			}
		}
		catch (IOException exc)
		{
			// Only the message is kept; the IOException's stack trace is lost.
			throw new RuntimeException(exc.toString());
		}

		return codeBase;
	}

	@Override
	public String getParameter(String name)
	{
		Applet applet = getApplet();
		if (applet != null)
        {
            return applet.getParameter(name);
        }

		if (args != null)
		{
			// Arguments are matched as name=value; "name=" gives an empty string, and the first
			// match wins.
			String toCompare = name + "=";
			int targetLength = toCompare.length();
			for (int i = 0; i < args.length; i++)
			{
				String arg = args[i];
				if (arg.startsWith(toCompare))
				{
					// A bare "name" without "=" does not match and yields null.
					if (arg.length() > targetLength)
                    {
                        return arg.substring(targetLength);
                    }
					return "";
				}
			}
		}

		return null;
	}

	@Override
	public AppletContext getAppletContext()
	{
		Applet applet = getApplet();
		if (applet != null)
        {
            return applet.getAppletContext();
        }
		return this;
	}

	@Override
	public void appletResize(int width, int height)
	{
	}

	@Override
	public AudioClip getAudioClip(URL url)
	{
		if (verbose)
			System.out.println("Getting audio clip, URL = " + url.toExternalForm());

		try
		{
			Applet applet = getApplet();
			if (applet != null)
            {
                return applet.getAudioClip(url);
            }

			try
			{
				Object content = url.getContent();
				// Fails with ClassCastException if the URL content is not an AudioClip.
				return (AudioClip)content;
			}
			catch (IOException exc)
			{
				return new NullAudioClip();
			}
		}
		catch (SecurityException exc)
		{
			return new NullAudioClip();
		}
	}

	public AudioClip getAudioClip(String name)
	{
		if (verbose)
			System.out.println("Getting audio clip resource, name = " + name);

		URL url = getResource(name);
		return url == null ? null : getAudioClip(url);
	}

	@Override
	public synchronized Image getImage(URL url)
	{
		if (verbose)
			System.out.println("Getting image, URL = " + url.toExternalForm());

		Image image = null;
		Exception exc = null;
		Applet applet = getApplet();
		if (applet != null)
        {
            image = applet.getImage(url);
        } 
		else
		{
			image = Toolkit.getDefaultToolkit().getImage(url);
		}

		// Toolkit.getImage loads lazily and rarely returns null; the stream is opened only to
		// record why it failed.
		if (image == null)
		{
			try
			{
				// The stream opened here is never closed.
				url.openStream();
			}
			catch (IOException ioe)
			{
				exc = ioe;
			}
		}

		if (image == null)
		{
			System.out.println("Unable to get image " + url + (exc == null ? "" : ": " + exc));
			// An empty image is returned instead of null, so callers need no null check.
			image = Toolkit.getDefaultToolkit().createImage(new byte[0]);
		}

		return image;
	}

	public Image getImage(String name)
	{
		if (verbose)
			System.out.println("Getting image resource, name = " + name);

		Image image = null;
		Exception exc = null;

		// The per-context cache is checked first, then the shared stream cache when loading via
		// the system loader.
		Object cache = myImages;
		if (cache != null)
		{
			image = (Image)((Cache)cache).get(name);
			if (image != null)
			{
				if (verbose)
					System.out.println("Found cached image");
				return image;
			}
		}

		ClassLoader classLoader = getClass().getClassLoader();
		// A null class loader means this class came from the bootstrap loader, so the image is
		// read as a system resource.
		if (classLoader == null)
		{
			cache = imageCache;
			if (cache != null)
			{
				image = (Image)((Cache)cache).get(name);
				if (image != null)
				{
					if (verbose)
						System.out.println("Found cached resource stream image");
					return image;
				}
			}

			InputStream in = null;
			try
			{
				in = getSystemResourceAsStream(name);
				if (in != null)
				{
					if (verbose)
                    {
                        System.out.println("Loading image from system resource");
                    }
					image = imageFromResourceStream(in);
				}
			}
			catch (Exception e)
			{
				exc = e;
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
		else if (classLoader.getClass().getName().contains(".WTJarClassLoader"))
		{
			InputStream in = null;
			try{
				in = getResourceAsStream(name);
				if (in != null)
				{
					if (verbose)
                    {
                        System.out.println("Loading image from resource");
                    }
					image = imageFromResourceStream(in);
				}
			}
			catch (Exception e)
			{
				exc = e;
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}

		if (image != null)
		{
			cache = imageCache;
			if (cache == null)
            {
                // Images read from streams go into the shared 25-entry cache; URL-loaded images go
                // only into the per-context cache below.
                imageCache = cache = new Cache(25);
            }
			((Cache)cache).put(name, image);
		}
		else
		{
			URL url = getResource(name);
			if (url != null)
            {
                image = getImage(url);
            }
		}

		if (image != null)
		{
			cache = myImages;
			if (cache == null)
            {
                myImages = cache = new Cache(25);
            }
			((Cache)cache).put(name, image);
		}

		if (image == null)
		{
			System.out.println("Unable to get image " + name + (exc == null ? "" : ": " + exc));
			image = Toolkit.getDefaultToolkit().createImage(new byte[0]);
		}

		return image;
	}

	private Image imageFromResourceStream(InputStream in) throws IOException
	{
		// The 32-byte buffer only limits each read; the whole resource is collected before the
		// image is made.
		byte imageBytes[] = new byte[32];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int bytesRead;
		// Stops on a read of 0 as well as end of stream.
		while ((bytesRead = in.read(imageBytes)) > 0) {
			baos.write(imageBytes, 0, bytesRead);
		}

		imageBytes = baos.toByteArray();
		Applet applet = getApplet();
		Image image;
		if (applet != null)
        {
            // The Applet's toolkit is used when there is one, so the image belongs to the Applet's
            // environment.
            image = applet.getToolkit().createImage(imageBytes);
        } 
		else
		{
			image = Toolkit.getDefaultToolkit().createImage(imageBytes);
		}
		return image;
	}

	// AppletContext interface implementation.

	@Override
	public Applet getApplet(String name)
	{
		Applet applet = getApplet();
		if (applet != null)
        {
            return applet.getAppletContext().getApplet(name);
        }
		else
        {
            return null;
        }
	}

	@Override
	public Enumeration<Applet> getApplets()
	{
		Applet applet = getApplet();
		if (applet != null)
        {
            return applet.getAppletContext().getApplets();
        }
		return Collections.emptyEnumeration();
	}

	@Override
	public void showDocument(URL url)
	{
		Applet applet = getApplet();
		if (applet != null)
		{
			applet.getAppletContext().showDocument(url);
		}
		else
		{
			// The desktop API is tried first; the command-line launcher is the fallback.
			if (!showDocumentViaDesktopApi(url))
            {
                showDocumentFromApplication(url);
            }
		}
	}

	private static boolean showDocumentViaDesktopApi(URL url)
	{

		if (!Desktop.isDesktopSupported())
			return false;

		Desktop desktop;
		try {
			desktop = Desktop.getDesktop();
		}
		catch (HeadlessException e)
		{
			if (verbose)
			{
				System.out.println("Desktop API cannot be used in headless mode");
				e.printStackTrace();
			}
			return false;
		}

		URI uri;
		try {
			uri = url.toURI().normalize();
		}
		catch (URISyntaxException e)
		{
			if (verbose)
			{
				System.out.println("Could not view URL via Desktop API due to failure to convert URL to URI; URL=" + url);
				e.printStackTrace();
			}
			return false;
		}

		// BROWSE is tried for any URL; a failure falls through to file handling.
		if (desktop.isSupported(Desktop.Action.BROWSE))
		{
			try
			{
				desktop.browse(uri);
				return true;
			}
			catch (VirtualMachineError e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				if (verbose)
				{
					System.out.println("Error browsing URI via Desktop.browse(); URI=" + uri);
					e.printStackTrace();
				}
			}
		}

		// OPEN and EDIT need a local file, so only file URLs go on.
		if (!"file".equals(url.getProtocol()))
		{
			return false;
		}

		boolean isSupportsOpen = desktop.isSupported(Desktop.Action.OPEN);
		boolean isSupportsEdit = desktop.isSupported(Desktop.Action.EDIT);
		if (!(isSupportsOpen || isSupportsEdit))
		{
			return false;
		}

		File file;
		try {
			file = Paths.get(uri).toFile();
			if (verbose)
                System.out.println("URI '" + uri + "' converted to File: " + file);
		}
		catch (VirtualMachineError e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			if (verbose)
			{
				System.out.println("Error converting URI to File; URI=" + uri);
				e.printStackTrace();
			}
			return false;
		}

		if (file == null)
		{
			return false;
		}

		if (!file.exists())
		{
			return false;
		}

		// OPEN is preferred; EDIT is tried only if OPEN is unsupported or fails.
		if (isSupportsOpen)
		{
			try
			{
				desktop.open(file);
				return true;
			}
			catch (VirtualMachineError e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				if (verbose)
				{
					System.out.println("Error opening File via Desktop.open(); file=" + file);
					e.printStackTrace();
				}
			}
		}

		if (isSupportsEdit)
		{
			try
			{
				desktop.edit(file);
				return true;
			}
			catch (VirtualMachineError e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				if (verbose)
				{
					System.out.println("Error opening File via Desktop.edit(); file=" + file);
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	private static void showDocumentFromApplication(URL url)
	{
		try
		{
			WTProperties p = WTProperties.getLocalProperties();
			String os = p.getProperty("os.name");
			if (os == null)
			{
				System.out.println("Context has no applet - ignoring showDocument call: " + url.toExternalForm());
				return;
			}

			// Windows is detected from the os.name property prefix "Win" or the exact value "NT".
			boolean windows = os.startsWith("Win") || os.equals("NT");
			// A per-OS wt.context.showDocument property overrides the built-in launcher; {0} in it
			// receives the URL.
			String format = p.getProperty("wt.context.showDocument." + os);
			if (format == null)
			{
				if (windows)
					format = "rundll32.exe url.dll,FileProtocolHandler {0}";
				else
					format = getMozillaShowDocCommand();
			}
			String urlString = url.toExternalForm();

			if (windows)
			{
				// For HTTP URLs, escape the last '.' as "%2E".
				if (urlString.toLowerCase().startsWith("http"))
				{
					int dot = urlString.lastIndexOf('.');
					if (dot != -1)
					{
						urlString = urlString.substring(0, dot) + "%2E" + urlString.substring(dot + 1);
					}
				}
				// If file, but not "file://blah", then convert "file:/blah" to "file://blah".
				if (urlString.toLowerCase().startsWith("file:/") && !urlString.toLowerCase().startsWith("file://"))
				{
					urlString = "file://" + urlString.substring(6);
				}
			}
			else
			{
				// If file, but not "file:///path/to/file", then convert
				// "file://path/to/file" to "file:///path/to/file".
				if (urlString.toLowerCase().startsWith("file://") && !urlString.toLowerCase().startsWith("file:///"))
				{
					urlString = "file:///" + urlString.substring(7);
				}
			}

			MessageFormat mf = new MessageFormat(format);
			String allCommands = mf.format(new Object[] { urlString });
			// The format may hold several commands, one per line, run in order.
			StringTokenizer st = new StringTokenizer(allCommands, "\n");
			Runtime runtime = Runtime.getRuntime();

			while (st.hasMoreTokens())
			{
				String singleCommand = st.nextToken();
				Process proc = runtime.exec(ProcessLauncher.splitCommandString(singleCommand));
				proc.getInputStream().close();
				proc.getOutputStream().close();

				// Every command but the last is waited for; a command that writes nothing to
				// stderr ends the sequence as a success.
				if (st.hasMoreTokens())
				{
					proc.waitFor();
					if (proc.getErrorStream().read(new byte[1]) < 0)
					{
						proc.getErrorStream().close();
						return;
					}
				}
				proc.getErrorStream().close();
			}
		}
		catch (SecurityException exc)
		{
			System.out.println("Could not find applet for showDocument() but could not security manager prevented alternate approach; " + url.toExternalForm());
		}
		catch (Exception exc)
		{
			System.out.print("Exception showing " + url.toExternalForm() + ": ");
			exc.printStackTrace();
		}
	}

	private static String getMozillaShowDocCommand()
	{
		// Probes for a running Firefox first, then Mozilla, then an installed Firefox; plain
		// mozilla is the last resort.
		if (getCommandExitValue(new String[] { "firefox", "-remote", "-ping()" }) == 0)
		{
			return "firefox -remote openurl({0})";
		}
		else if (getCommandExitValue(new String[] { "mozilla", "-remote", "-ping()" }) == 0)
		{
			return "mozilla -remote openurl({0})";
		}
		else if (getCommandExitValue(new String[] { "firefox", "-v" }) == 0)
		{
			return "firefox {0}";
		}
		else
        {
            return "mozilla {0}";
        }
	}

	private static int getCommandExitValue(String[] command)
	{
		try
		{
			Process proc = Runtime.getRuntime().exec(command);
			proc.getOutputStream().close();
			consumeStream(proc.getInputStream());
			proc.waitFor();
			return proc.exitValue();
		}
		catch (VirtualMachineError exc)
		{
			throw exc;
		}
		catch (Throwable exc)
		{
			// Any failure to run the probe counts as a nonzero exit.
			return -1;
		}
	}

	private static void consumeStream(InputStream in)
	{
		if (in != null)
		{
			try
			{
				try
				{
					// Output is drained so the child cannot block on a full pipe before waitFor.
					byte[] b = new byte[1024];
					while (in.read(b) != -1);
				}
				finally
				{
					in.close();
				}
			}
			catch (VirtualMachineError exc)
			{
				throw exc;
			}
			catch (Throwable exc)
			{
			}
		}
	}

	@Override
	public void showDocument(URL url, String name)
	{
		Applet applet = getApplet();
		if (applet != null)
		{
			applet.getAppletContext().showDocument(url, name);
		}
		else
		{
			showDocument(url);
		}
	}

	@Override
	public void showStatus(String status)
	{
		Applet applet = getApplet();
		if (applet != null)
        {
            applet.showStatus(status);
        }
		else
        {
            System.out.println(status);
        }
	}

	/**
	 * Keyed by code base so contexts with the same code base share stored streams.
	 */
	private static Map<Object, Map<String, byte[]>> streamStore;

	/**
	 * Streams of 64 KiB or more are refused.
	 */
	private static final int persistStreamMaxSize = 64*1024;

	private synchronized void ensureStreamStore()
	{
		if (streamStore == null)
		{
			streamStore = new HashMap<>();
		}
	}

	@Override
	public void setStream(String key, InputStream stream) throws IOException
	{
		Applet applet = getApplet();
		if (applet != null)
        {
            applet.getAppletContext().setStream(key, stream);
        } else {

			Object codeBaseURI = getCodeBaseURIObject();
			ensureStreamStore();
			Map<String, byte[]> atts;
			synchronized (streamStore) {
			    atts = streamStore.get(codeBaseURI);
			    if (atts == null) {
			        atts = new HashMap<>();
			        streamStore.put(codeBaseURI, atts);
			    }
			}

			synchronized (atts) {

				if (stream != null) {
					// The old entry is removed before the size check, so a refused stream still
					// deletes the previous value.
					atts.remove(key);
					// The stream is read to its end; one reaching the maximum size is refused.
					byte[] bytes = stream.readNBytes(persistStreamMaxSize);
					if (bytes.length >= persistStreamMaxSize)
					{
						throw new IOException("Stream size exceeds the maximum limit");
					}
					atts.put(key, bytes);
				} else {
				    atts.remove(key);
				}
			}
        }
	}

	private Object getCodeBaseURIObject()
	{
		URL codeBase = getCodeBase();
		return toURIObject(codeBase);
	}

	private static Object toURIObject(URL codeBase)
    {
        if (codeBase == null)
        {
            return null;
        }

        try
        {
            return codeBase.toURI();
        }
        catch (URISyntaxException impossible)
        {
            return codeBase.toExternalForm();
        }
    }

	@Override
	public InputStream getStream(String key)
	{
		Applet applet = getApplet();
		if (applet != null)
        {
            return applet.getAppletContext().getStream(key);
        }
		else
        {
			ByteArrayInputStream stream = null;
			ensureStreamStore();
			Map<String, byte[]> atts;
			synchronized (streamStore) {
				atts = streamStore.get(getCodeBaseURIObject());
			}

			if (atts != null) {
				synchronized (atts) {
					byte[] bytes = atts.get(key);
					if (bytes != null) {
						stream = new ByteArrayInputStream(bytes);
					}
				}
			}
			return stream;
		}
	}

	@Override
	public Iterator<String> getStreamKeys()
	{
		Applet applet = getApplet();
		if (applet != null)
		{
            return applet.getAppletContext().getStreamKeys();
		}
		Map<String, byte[]> atts = null;
		ensureStreamStore();
		synchronized (streamStore)
		{
			atts = streamStore.get(getCodeBaseURIObject());
		}

		if (atts != null)
		{
			synchronized (atts)
			{
				// The iterator is returned after the lock is released, so later changes to this
				// code base's streams can make it throw.
				return atts.keySet().iterator();
			}
		}
		// Returns null rather than an empty iterator when nothing was stored for this code base.
		return null;
	}

	/**
	 * Set the default locale.  If an applet is associated with the context, the
	 * change will be forwarded to the applet.
	 */
	public void setLocale(Locale locale)
	{
		this.locale = locale;
		Applet applet = getApplet();
		if (applet != null)
        {
            applet.setLocale(locale);
        }
	}

	/**
	 * Get the default locale  If an applet is associated with the context, the
	 * applet's locale will be retrieved if the context does not yet have an
	 * explicit locale associated with it.
	 */
	public Locale getLocale()
	{
		if (locale == null)
		{
			if (defaultLocale == null)
			{
				String languageCountryVariant = getParameter("wt.context.locale");
				if (languageCountryVariant == null || languageCountryVariant.length() == 0)
				{
					defaultLocale = Locale.getDefault();
				}
				else
				{
					String country = "";
					String variant = "";
					StringTokenizer st = new StringTokenizer(languageCountryVariant, "_");
					// The locale parameter is split on underscores, e.g. "de_CH" gives language de
					// and country CH; extra parts beyond variant are ignored.
					String language = st.nextToken();
					if (st.hasMoreTokens())
                    {
                        country = st.nextToken();
                    }
					if (st.hasMoreTokens())
                    {
                        variant = st.nextToken();
                    }
					defaultLocale = new Locale(language, country, variant);
					Applet applet = getApplet();
					if (applet != null)
                    {
                        applet.setLocale(defaultLocale);
                    }
				}
			}
			Applet applet = getApplet();
			if (applet != null)
			{
				// The locale field is set only during the Applet call and then restored, so the
				// context keeps no explicit locale.
				Locale savedLocale = locale;
				try
				{
					locale = defaultLocale;
					applet.setLocale(locale);
					// The Applet's own answer is returned, which may differ from the default it
					// was given.
					return applet.getLocale();
				}
				finally
				{
					locale = savedLocale;
				}
			}
			return defaultLocale;
		}

		return locale;
	}
	
	/**
	 * Sets this context's  time zone. 
	 */
	public void setTimeZone(TimeZone timezone)
	{
		this.timezone = timezone;
	}
	
	/**
	 * Sets default timezone to use if context default is not set via {@link #setTimeZone(TimeZone)}.
	 */
	public static void setDefaultTimeZone(TimeZone timezone)
	{
		defaultTimezone = timezone;
	}
	
	/**
	 * Retrieves the default timezone to use if no context-specific timezone is set.
	 */
	public static TimeZone getDefaultTimeZone()
	{
		return defaultTimezone;
	}
	
	/**
	 * Gets the current context timezone. If no timezone has been set via setTimeZone then
	 * return the default set via setDefaultTimeZone, else the JVM default timezone.
	 */
	public TimeZone getTimeZone() {
		if (timezone != null) {
			return timezone;
		}
		if (defaultTimezone != null) {
			return defaultTimezone;
		}
		return TimeZone.getDefault();
	}

	/**
	 * Computed once and cached; the check and assignment are not synchronized, so two threads may
	 * each build a loader.
	 */
	private static ClassLoader resourceLoader;

	/**
	 * Gets the class loader of the associated applet, or the resource loader if no
	 * applet is associated with this context.  
	 */
	public ClassLoader getClassLoader()
	{
		ClassLoader classLoader = null;

		Applet applet = this.applet;
		if (applet != null)
        {
            classLoader = applet.getClass().getClassLoader();
        }
		else
        {
            classLoader = getResourceLoader();
        }

		return classLoader;
	}

	/**
	 * Loads the given class, using the associated applet's class loader if
	 * available.
	 */
	public Class loadClass(String className) throws ClassNotFoundException
	{
		if (verbose)
        {
            System.out.println("Loading class " + className);
        }

		Class clazz = null;
		Applet applet = this.applet;
		if (applet != null)
		{
			ClassLoader classLoader = applet.getClass().getClassLoader();
			if (classLoader != null)
            {
                clazz = classLoader.loadClass(className);
            }
		}

		if (clazz == null)
        {
            clazz = Class.forName(className);
        }

		return clazz;
	}

	/**
	 * Gets the resource at the specified path using the system class loader.
	 */
	public synchronized InputStream getSystemResourceAsStream(String path)
	{
		InputStream in = null;

		if (verbose)
        {
            System.out.println("Getting system resource stream, name = " + path);
        }

		int startIndex = path.startsWith("/")? 1 : 0;
		String systemPath = startIndex > 0 ? path.substring(startIndex) : path;
		in = ClassLoader.getSystemResourceAsStream(systemPath);
		if (in == null)
        {
                if (verbose) {
				System.out.println("System resource " + systemPath + " not found.");
			}
        }
		else
        {
            in = getBufferedResourceStream(in);
        }

		return in;
	}

	/**
	 * Gets the resource as an input stream.  Searching is first performed as a
	 * system resource, then using the class loader of the associated applet or,
	 * if there is none, the resource loader.  Unless only local resources are
	 * used, the final attempt is based on the server code base.  The returned
	 * stream is buffered.
	 */
	public InputStream getResourceAsStream(String path)
	{
		return getResourceAsStream(path, (URL[])null);
	}

	/**
	 * Gets the resource as an input stream.  Searching is first performed as a
	 * system resource, then using the class loader of the associated applet or,
	 * if there is none, the resource loader.  Unless only local resources are
	 * used, the final attempt is based on the server code base.  The returned
	 * stream is buffered.
	 *
	 * @param url used to return the URL of the resource.  May be <code>null</code>.
	 *            If the resource is found, then the URL is assigned to url[0].
	 */
	public synchronized InputStream getResourceAsStream(String path, URL[] url)
	{
		if (verbose)
        {
            System.out.println("Getting resource stream, name = " + path);
        }

		InputStream in = null;
		int startIndex = path.startsWith("/") ? 1 : 0;
		String systemPath = startIndex > 0 ? path.substring(startIndex) : path;

		// Attempt to find a locally defined resource.
		try
		{
			in = getSystemResourceAsStream(systemPath);
		}
		catch (SecurityException exc)
		{
		}
		if (in != null)
		{
			if (url != null)
			{
				url[0] = null;
				try
				{
					url[0] = ClassLoader.getSystemResource(systemPath);
				}
				catch (SecurityException exc)
				{
				}
			}
		}
		else
			{
				ClassLoader classLoader;

				Applet applet = this.applet;
				if (applet != null)
                {
                    classLoader = applet.getClass().getClassLoader();
                }
				else
                {
                    classLoader = getResourceLoader();
                }

				if (classLoader != null)
				{
					String classLoaderClassName = classLoader.getClass().getName();

					try
					{
						// With the HTTP parse workaround on, Applet and plug-in loaders are
						// skipped so the request goes to the server code base instead.
						if (!httpClientParseHTTPWorkAround || !(classLoaderClassName.equals("sun.applet.AppletClassLoader") || classLoaderClassName.equals("sun.plugin.security.PluginClassLoader")))
						{
							in = classLoader.getResourceAsStream(systemPath);
							if (in != null)
							{
								// Discard the plugin cache's empty placeholder stream.
								if ("sun.plugin.cache.EmptyInputStream".equals(in.getClass().getName()))
								{
									in = null;
								}
							}
						}
					}
					catch (SecurityException exc)
					{
					}

					if (in != null)
					{
						// If not an in-memory input stream, then make sure
						// input stream is read in a buffered manner.
						in = getBufferedResourceStream(in);

						if (url != null)
						{
							url[0] = null;
							try
							{
								// For Applet and plug-in loaders the URL is taken from the server
								// code base rather than from the loader.
								if (classLoaderClassName.equals("sun.applet.AppletClassLoader") || classLoaderClassName.equals("sun.plugin.security.PluginClassLoader"))
								{
									url[0] = getServerResource(systemPath);
								}
								else
								{
									url[0] = classLoader.getResource(systemPath);
								}
							}
							catch (SecurityException exc)
							{
							}
					}
				}
			}
		}

		// Try server attempt if necessary.
		if (in == null && !localResourcesOnly)
		{
			in = getServerResourceAsStream(systemPath);
			if (in != null && url != null)
				url[0] = getServerResource(systemPath);
		}

		if (verbose)
		{
			if (in == null)
            {
                System.out.println("Resource " + systemPath + " not found.");
            }
        }

		return in;
	}

	public static ClassLoader getResourceLoader()
	{
		if (resourceLoader != null)
		{
			return resourceLoader;
		}
		ClassLoader resLoader = null;
		// In app server mode the codebase.war under wt.home is searched before this class's
		// loader.
		if ("true".equalsIgnoreCase(getSystemProperty("wt.appserver.mode")))
		{
			String whome = getSystemProperty("wt.home");
			if (whome != null)
			{
				File warPath = new File(whome, "codebase.war");
				try
				{
					resLoader = new DocumentBaseFirstClassLoader(warPath.toURI().toURL());
				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
			}
			
		}
		if (resLoader == null)
		{
			resLoader = WTContext.class.getClassLoader();
			// Locates this class's own file to see whether it was loaded from inside codebase.war.
			URL wtContextClassURL = resLoader.getResource(WTContext.class.getName().replace('.', '/') + ".class");
			String protocol = wtContextClassURL.getProtocol();
			boolean isJarFile = "jar".equals(protocol);
			if (isJarFile || "file".equals(protocol))
			{
				String classUrlString;
				int warDirIndex;
				if (isJarFile)
				{
					classUrlString = wtContextClassURL.getFile();
					// For jar URLs getFile keeps the inner path, e.g.
					// file:/w/codebase.war/WEB-INF/lib/CommonCore.jar!/..., and the prefix before
					// /codebase.war is kept.
					warDirIndex = classUrlString.indexOf("/codebase.war/WEB-INF/lib/CommonCore.jar");
				}
				else
				{
					classUrlString = wtContextClassURL.toString();
					warDirIndex = classUrlString.indexOf("/codebase.war/WEB-INF/classes/");
				}
				if ( warDirIndex >= 0)
				{
					try
					{
						// Builds the war root URL with a trailing slash so URLClassLoader treats
						// it as a directory.
						URL warURL = new URL(classUrlString.substring(0, warDirIndex) + "/" + "codebase.war" + '/');
						resLoader = new DocumentBaseFirstClassLoader(warURL);
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
					}
				}

			}
		}
		resourceLoader = resLoader;
		return resLoader;
	}

	/**
	 * Wrapper for System.getProperty.
	 * 
	 * @param name
	 *            property name
	 * @return null if {@link SecurityException} is thrown to retrieve the
	 *         property
	 */
	private static String getSystemProperty(String name)
	{
		String value = null;
		try
		{
			value = System.getProperty(name);
		}
		catch (SecurityException securityException)
		{
		}
		return value;
	}

	
	private static final class DocumentBaseFirstClassLoader extends ClassLoader
	{
		private final URLClassLoader documentBaseLoader;
		
		DocumentBaseFirstClassLoader(URL codebaseURL)
		{
			super(WTContext.class.getClassLoader());
			// The parent is null, so this loader sees only the war contents and none of the class
			// path.
			documentBaseLoader = new URLClassLoader(new URL[]{codebaseURL}, null);
		}
		
		@Override
		public InputStream getResourceAsStream(String name)
		{
			InputStream in = documentBaseLoader.getResourceAsStream(name);
			if (in != null)
			{
				return in;
			}
			else
			{
				return super.getResourceAsStream(name);
			}
		}
		
		@Override
		protected Enumeration<URL> findResources(String name) throws IOException
		{
			URL url = documentBaseLoader.findResource(name);
			if (url != null)
			{
				return Collections.enumeration(Collections.singletonList(url));
			}
			else
			{
				return Collections.emptyEnumeration();
			}
		}
		
		
		@Override
		protected URL findResource(String name)
		{
			URL url = documentBaseLoader.findResource(name);
			if (url != null)
			{
				return url;
			}
			else
			{
				return super.findResource(name);
			}
		}
		
		@Override
		public Enumeration<URL> getResources(String name) throws IOException
		{
			ArrayList<URL> urls = new ArrayList<>();
			URL documentBaseURL = documentBaseLoader.findResource(name);
			if (documentBaseURL != null)
			{
				urls.add(documentBaseURL);
			}
			// War matches are listed before the parent's, keeping the document-base-first order.
			Enumeration<URL> superURLs = super.getResources(name);
			if (superURLs != null)
			{
				while (superURLs.hasMoreElements())
				{
					URL url = superURLs.nextElement();
					urls.add(url);
				}
			}
			return Collections.enumeration(urls);
		}
		
		
		@Override
		public URL getResource(String name)
		{
			URL url = documentBaseLoader.findResource(name);
			if (url != null)
			{
				return url;
			}
			else
				return super.getResource(name);
		}
		
	}

	/**
	 * Load a resource specific to the indicated class using this context.
	 * If the resource name does not start with "/", then the resource is
	 * treated as relative to the specified class's package.  The resource is
	 * then looked up as by {@link #getResourceAsStream(String)}.
	 */
	public synchronized InputStream getResourceAsStream(Class clazz, String name)
	{
		if (!name.startsWith("/") && clazz != null)
		{
			// For array classes, use the package of the component type.
			Class classToUse = clazz;
			// Array classes have no package of their own, so the innermost component type's
			// package is used.
			while (classToUse.isArray())
			{
				classToUse = classToUse.getComponentType();
			}
			String className = classToUse.getName();
			int lastDot = className.lastIndexOf('.');
			// A class in the default package leaves the name unchanged.
			if (lastDot != -1)
			{
				name = className.substring(0, lastDot).replace('.', '/') + "/" + name;
			}
		}

		return getResourceAsStream(name);
	}

	/**
	 * Retrieve the input stream at the specified codebase and resource name.
	 * If only local resources are used and the specified codebase is the same
	 * as that provided by this context, then {@link #getResourceAsStream(String)}
	 * is tried first.  Otherwise only the server at the code base indicated is used.
	 */
	public synchronized InputStream getResourceAsStream(URL codebase, String name) throws IOException
	{
		if (verbose)
        {
            System.out.println("Getting resource stream, name = " + name + ", codebase = " + codebase);
        }

		if (localResourcesOnly)
		{
			Object codeBaseURI = getCodeBaseURIObject();
			// With local resources only and the same code base, local lookup is tried before
			// opening the URL.
			if (codeBaseURI != null && codeBaseURI.equals(toURIObject(codebase)))
			{
				if (verbose)
                {
                    System.out.println("Attempting to use getResourceAsStream(String)");
                }

				InputStream in = getResourceAsStream(name);
				if (in != null)
				{
					if (verbose)
                    {
                        System.out.println("getResourceAsStream(String) succeeded");
                    }
					return in;
				}
				else
				{
					if (verbose)
                    {
                        System.out.println("getResourceAsStream(String) failed");
                    }
				}
			}
		}

		if (name.startsWith("/"))
        {
            name = name.substring(1);
        }

		// The leading slash is dropped so the name resolves under the code base instead of from
		// the host root.
		URL url = new URL(codebase, name);
		if (verbose)
        {
            System.out.println("Opening URL " + url.toExternalForm());
        }
		URLConnection connection = url.openConnection();
		if (applet != null)
        {
            // Allowing user interaction lets an Applet's connection prompt for credentials.
            connection.setAllowUserInteraction(true);
        }
		// Use cached connection when possible.
		connection.setUseCaches(true);

		connection.connect();
		InputStream in = connection.getInputStream();

		if (in != null && connection instanceof HttpURLConnection)
		{
			int responseCode = ((HttpURLConnection)connection).getResponseCode();
			// A non-2xx HTTP status closes the stream and yields null; an error status usually
			// throws from getInputStream before reaching here.
			if (responseCode < 200 || responseCode >= 300)
			{
				in.close();
				in = null;
			}
		}

		if (in != null)
		{
			// If not an in-memory input stream, then make sure input stream
			// is read in a buffered manner.
			in = getBufferedResourceStream(in);
		}

		return in;
	}

	/**
	 * Get the URL of a resource using the class loader of the associated applet
	 * or, if there is none, the resource loader.  Unless only local resources
	 * are used, the server code base is tried if the resource is not found.
	 */
	public URL getResource(String name)
	{
		if (verbose)
        {
            System.out.println("Getting resource URL, name = " + name);
        }

		URL url = null;
		if (name.startsWith("/"))
        {
            name = name.substring(1);
        }

		ClassLoader classLoader;

		Applet applet = this.applet;
		if (applet != null)
        {
            classLoader = applet.getClass().getClassLoader();
        }
		else
        {
            classLoader = getResourceLoader();
        }

		try
		{
			if (classLoader != null)
			{
				String classLoaderClassName = classLoader.getClass().getName();

				if (!httpClientParseHTTPWorkAround || !(classLoaderClassName.equals("sun.applet.AppletClassLoader") || classLoaderClassName.equals("sun.plugin.security.PluginClassLoader")))
				{
					url = classLoader.getResource(name);
				}
			}
			else
				url = ClassLoader.getSystemResource(name);
		}
		catch (SecurityException exc)
		{
		}

		if (url == null && !localResourcesOnly)
		{
			url = getServerResource(name);
		}

		if (verbose)
        {
            System.out.println("Resource URL = " + (url == null ? "null" : url.toExternalForm()));
        }

		return url;
	}

	public URL getResource(URL codebase, String name)
	{
		URL url = null;
		if (name.startsWith("/"))
        {
            name = name.substring(1);
        }

		try
		{
			url = new URL(codebase, name);
		}
		catch (IOException exc)
		{
			if (verbose)
            {
                System.out.println(exc);
            }
		}
		return url;
	}

	/**
	 * Retrieves the specified resource from the Windchill server associated with this
	 * context.
	 */
	public synchronized InputStream getServerResourceAsStream(String name)
	{
		if (verbose)
        {
            System.out.println("Getting server resource stream, name = " + name);
        }

		InputStream in = null;
		// With local resources only, the server path becomes a plain local lookup.
		if (localResourcesOnly)
        {
            in = getResourceAsStream(name);
        }
		else
		{
			URL codebase = getCodeBase();
			if (codebase != null)
			{
				try
				{
					in = getResourceAsStream(codebase, name);
				}
				catch (IOException exc)
				{
					if (verbose)
                    {
                        System.out.println(exc);
                    }
				}
			}
			else
			{
				if (verbose)
                {
                    System.out.println("Resource " + name + " not found - no server codebase");
                }
			}
		}
		return in;
	}

	/**
	 * Retrieves the URL of the specified resource from the Windchill server associated with this
	 * context.
	 */
	public URL getServerResource(String name)
	{
		if (verbose)
        {
            System.out.println("Getting server resource URL, name = " + name);
        }

		URL url = null;
		if (localResourcesOnly)
        {
            url = getResource(name);
        }
		else
		{
			URL codebase = getCodeBase();
			if (codebase != null)
			{
				url = getResource(codebase, name);
			}
			else
            {
                if (verbose)
                {
                    System.out.println("Server resource URL = null - no server codebase");
                }
            }
		}
		return url;
	}

	/**
	 * Ensure the resource stream provided is buffered if not in memory
	 * (ByteArrayInputStream) or not already a BufferedInputStream.
	 */
	private static InputStream getBufferedResourceStream(InputStream in)
	{
		// Memory streams need no buffer and buffered ones are not wrapped twice.
		if (!(in instanceof ByteArrayInputStream) && !(in instanceof BufferedInputStream))
        {
            in = new BufferedInputStream(in);
        }
		return in;
	}

	public Clipboard getSystemClipboard()
	{
		if (verbose)
        {
            System.out.println("Getting System clipboard");
        }

		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

}
