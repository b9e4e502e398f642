package wt.services;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.events.KeyedEventBranch;
import wt.events.KeyedEventListener;
import wt.events.StandardKeyedEventDispatcher;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.session.SessionContext;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/** An implementation of the Manager Service.  It provides utilities
 * to add, remove, and dispatch events of interest, as well as utilties
 * to startup and shutdown of Managers.
 *
 * @see wt.services.ManagerService
 */
public class StandardManagerService
	extends StandardManager
	implements ManagerService
{
	private final static String RESOURCE = "wt.services.servicesResource";
	private final static String CLASSNAME = StandardManagerService.class.getName();
	private final static String DEPTH_INDICATOR = "+";

	private StandardKeyedEventDispatcher eventDispatcher;

	private StartupHandler startupHandler;
	private ManagerResourceFactory factory;

	private Vector keyedEventBranches;

	private final static Logger startupLogger = LogR.getLogger("wt.method.server.startup.services");
	private final static Logger shutdownLogger = LogR.getLogger("wt.method.server.shutdown.services");

	/**
	 * returns the classname of this object
	 * @return String
	 */
	@Override
	public String getConceptualClassname ()
	{
		return CLASSNAME;
	}

	/**
	 * the standard Constructor for this service
	 * @exception   WTException this exception is thrown if any error condition occurs
	 * @return StandardManagerService
	 */
	public static StandardManagerService newStandardManagerService()
		throws WTException
	{
		// The instance is unusable until initialize() has run, since the factory, startup handler
		// and event dispatcher are all created there.
		StandardManagerService standardManagerService = new StandardManagerService();
		standardManagerService.initialize();
		return standardManagerService;
	}

	/**
	 * returns whether the startup handler reports all managers as started
	 * @return boolean
	 */
	protected boolean waitForManagersToStartup()
	{
		return startupHandler.isStarted();
	}

	/**
	 * returns whether the startup handler reports all managers as shut down
	 * @return boolean
	 */
	protected boolean waitForManagersToShutdown()
	{
                return startupHandler.isShutDown();
	}

	/** A template method where subclasses may perform specific startup steps.
	 */
	@Override
	protected synchronized void performStartupProcess()
		throws ManagerException
	{
		super.performStartupProcess();

		try
		{
			// Any failure in either phase first shuts the service down and records the failure
			// before rethrowing, so no half-started managers are left running.
			startupHandler.prepareForStartup(this);
		}
		catch (ManagerException me)
		{
			shutdown();
			startupFailure();
			String errorMsg = WTMessage.getLocalizedMessage(RESOURCE, "4", null);
			startupLogger.error(errorMsg, me);
			throw new ManagerException(this, me, errorMsg);
		}

		try
		{
			startupHandler.startup();
		}
		catch (ManagerException me)
		{
			shutdown();
			startupFailure();
			String errorMsg = WTMessage.getLocalizedMessage(RESOURCE, "5", null);
			startupLogger.error(errorMsg, me);
			throw new ManagerException(this, me, errorMsg);
		}

		// Startup counts as successful only when the handler reports every manager started;
		// otherwise the service is shut down and a ManagerException is thrown.
		if (waitForManagersToStartup())
		{
			startupLogger.trace("Firing all services started event...");
			StandardManagerServiceEvent msStartedEvent =
			  new StandardManagerServiceEvent("ALL_SERVICES_STARTED");
			try
			{
				// ALL_SERVICES_STARTED is dispatched as a vetoable event, so a listener that
				// throws aborts startup, wrapped in a ManagerException.
				dispatchVetoableEvent(msStartedEvent, msStartedEvent.getEventKey());
			}
			catch (Exception e)
			{
				throw new ManagerException(this, e);
			}
			String infoMsg = WTMessage.getLocalizedMessage(RESOURCE, "8", null);
			startupLogger.info(infoMsg);
		}
		else
		{
		   	String errorMsg = WTMessage.getLocalizedMessage(RESOURCE, "5", null);
			startupLogger.error(errorMsg);
			shutdown();
			startupFailure();
			throw new ManagerException(this, errorMsg);
		}
	}

	/** A template method where subclasses may perform specific shutdown steps.
	 */
	@Override
	protected synchronized void performShutdownProcess()
		throws ManagerException
	{
		super.performShutdownProcess();
		// The handler is asked to shut down first, and its report decides whether this logs
		// success or throws after recording the failure.
		startupHandler.shutdown();
		if (waitForManagersToShutdown())
		{
			String infoMsg = WTMessage.getLocalizedMessage(RESOURCE, "9", null);
			shutdownLogger.info(infoMsg);
		}
		else
		{
			shutdownFailure();
			String errorMsg = WTMessage.getLocalizedMessage(RESOURCE, "7", null);
			shutdownLogger.error(errorMsg);
			throw new ManagerException(this, errorMsg);
		}
	}

	/**
	 * return an instance of manager with the Class c
	 * @param     c  Class of Manager
	 * @return    Manager   the manager, or null if it could not be created
	 */
	@Override
	public Manager getManager(Class c)
	{
		// Instantiation and access errors are swallowed, so callers get null instead of an
		// exception and must check for it.
		Manager manager = null;
		try
		{
			manager = factory.getManager(c);
		}
		catch (InstantiationException ie) {}
		catch (IllegalAccessException ie) {}

		return manager;
	}

	/**
	 * determines if a manager with the Class c is started automatically
	 * @param     c        Class of manager
	 * @return boolean  true if found, false otherwise
	 */
	@Override
	public boolean hasManager(Class c)
	{
		// Only a startup type of exactly "Automatic" counts as having the manager; a null type
		// from the factory gives false.
		return "Automatic".equals(factory.getManagerStartupType(c));
	}

	/**
	 * returns the manager for the Class c; the context is ignored
	 */
	@Override
	public Manager getManager(Class c, Object context)
	{
		// The context is ignored; every context gets the same manager for the class.
		return getManager(c);
	}

	/**
	 * @see getManager(Class, Object)
	 */
	@Override
	public boolean hasManager(Class c, Object context)
	{
		return hasManager(c);
	}

	/** Adds an event branch for the key and name specified.
	 * @param key      key for the branch to be added to
	 * @param name    the name of the branch
	 * @param type
	 * @return KeyedEventBranch
	 */
	@Override
	public synchronized KeyedEventBranch addEventBranch (String key, String name, String type)
	throws IllegalArgumentException
	{
		if (ManagerServiceFactory.VERBOSE)
		{
			ManagerServiceFactory.printLog("Add Event Branch for key " + key);
		}

		return eventDispatcher.addEventBranch(key, name, type);
	}

	/** Returns the eventBranch for the key specified.
	 * @param key      key for the branch
	 * @return KeyedEventBranch
	 */
	public KeyedEventBranch getEventBranch(String key)
	{
		return eventDispatcher.getEventBranch(key);
	}

	/** Removes an event branch for the key specified.
	 * @param key      key for the branch
	 * @return KeyedEventBranch
	 */
        public KeyedEventBranch removeEventBranch(String key)
        {

		if (ManagerServiceFactory.VERBOSE)
		{
			ManagerServiceFactory.printLog("Remove Event Branch for Key " + key);
		}

		return eventDispatcher.removeEventBranch(key);
        }


	/**
	 * returns all the branches of the EventDispatcher
	 * @return Enumeration
	 */
	public Enumeration getAllEventBranches()
	{
		return eventDispatcher.getAllEventBranches();
	}


	/** Adds an event listener to a branch for the key specified.
	 * @param listener the listener to be added
	 * @param key    the key that the listener will listener for
	 */
	@Override
	public  synchronized void addEventListener(KeyedEventListener listener, String key)
	{
		if (ManagerServiceFactory.VERBOSE)
		{
			ManagerServiceFactory.printLog("Add Listener for " + key);
		}

		eventDispatcher.addEventListener(listener, key);
	}

	/** Removes an event listener from a branch for the key specified.
	 * @param listener the listener to be removed
	 * @param key    the key that the listener will listener for
	 */
	public synchronized void removeEventListener(KeyedEventListener listener, String key)
	{
		if (ManagerServiceFactory.VERBOSE)
		{
			ManagerServiceFactory.printLog("Remove Listener for " + key);
		}

		eventDispatcher.removeEventListener(listener, key);
	}




	/** Dispatches a event to the matching Event Branch.
	 * @param event    the event to dispatch
	 * @param key the key to dispatch this event to
	 */
	@Override
	public void dispatchEvent(Object event, String key)
	{
		eventDispatcher.dispatchEvent(event, key);
	}


	/** Dispatch a vetoable event to all the listeners of the specified branch.
	 * @param event the event to dispatch
	 * @param key the key to dispatch the event to
	 * @exception WTException thrown if the event can't be dispatched
	 */
	@Override
	public void dispatchVetoableEvent( Object event, String key)
		throws WTException
	{
		intDispatchVetoableEvent(event, key, true);
	}



	/** Dispatches a event to the all the matching Event Branches
	 * @param event    the event to dispatch
	 * @param key the key to dispatch this event to
	 */
	public void dispatchMultiObjectEvent(Object event, String key)
	{
		eventDispatcher.dispatchMultiObjectEvent(event, key);
	}


	/** Dispatch a vetoable event to all the listeners of the matching branches.
	 * @param event the event to dispatch
	 * @param key the key to dispatch the event to
	 * @exception WTException thrown if the event can't be dispatched
	 */
	@Override
	public void dispatchVetoableMultiObjectEvent( Object event, String key)
		throws WTException
	{
		intDispatchVetoableEvent(event, key, false);
	}

	/**
	 * This method was created to isolate the common code in the dispatch methods
	 */
	public void intDispatchVetoableEvent(Object event, String key, boolean singleObject)
		throws WTException
	{
		// These values are filled in only when VERBOSE_EVENTS is on; the finally block reads them
		// under the same flag, so they are never used while null.
		Thread thread = null;
		String oldThreadName = null;
		String className = null;
		if (ManagerServiceFactory.VERBOSE_EVENTS)
		{
			thread = Thread.currentThread();
			oldThreadName = thread.getName();
			if (event instanceof KeyedEvent)
			{
				Object target = ((KeyedEvent) event).getEventTarget();
				if (target != null)
				{
					className = target.toString();
				}
			}

			System.out.println("Dispatcher: Begin dispatching Vetoable Event " + key + " for object " + className);

		}


		// Make sure there is no effective user and access enforced is ON
		// in the vetoable event dispatch.
		WTPrincipal pc = SessionContext.setEffectivePrincipal(null);
		// Vetoable dispatch runs with no effective principal and with access enforcement on. The
		// previous principal and flag are kept so the finally block can restore them even when a
		// listener throws.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(true);

		try
		{
			if (ManagerServiceFactory.VERBOSE_EVENTS)
			{
				// The "+" suffix is added once per nested vetoable dispatch, so thread names show
				// the nesting depth while verbose event logging is on.
				thread.setName(oldThreadName + DEPTH_INDICATOR);

			}

			if (singleObject == true)
			{
				eventDispatcher.dispatchVetoableEvent( event, key);
			}
			else
			{
				eventDispatcher.dispatchVetoableMultiObjectEvent( event, key);
			}
		}
		catch (WTException we)
		{
			// A WTException is rethrown unchanged; any other exception, including runtime ones
			// from listeners, is wrapped so callers only need to handle WTException.
			throw we;
		}
		catch (Exception e)
		{
			throw new WTException(e);
		}
		finally
		{
			if (ManagerServiceFactory.VERBOSE_EVENTS)
			{
				thread.setName(oldThreadName);
				System.out.println("Dispatcher: End dispatching Vetoable Event " + key + " for object " + className);
			}
			// Set everything back
			SessionContext.setEffectivePrincipal(pc);
			SessionServerHelper.manager.setAccessEnforced(enforce);


		}
	}


	/**
	 *  Print event branches tree
	 */
	public void printAllEventBranches ()
	{
		eventDispatcher.printAllEventBranches();
	}

	/** always returns null
	 * @param key
	 * @return String
	 */
	protected String truncateEventKey(String key)
	{
		return null;
	}

	public Vector getKeyedEventBranches()
	{
		return keyedEventBranches;
	}

	public void setKeyedEventBranches (Vector keyedEventBranches)
		throws WTPropertyVetoException
	{
		this.keyedEventBranches = keyedEventBranches;
	}

	@Override
	protected void initialize() throws WTException
	{
		try
		{
			// The service registers itself as its own manager service before the factory is
			// created; any failure here is reported as a WTException with resource key "10".
			super.initialize("StandardManagerService", "Manual");

			setManagerService(this);

			factory = createFactory();
			startupHandler = factory.getStartupHandler();
			eventDispatcher = new StandardKeyedEventDispatcher();
		}
		catch (Exception e)
		{
			throw new WTException(e, RESOURCE, "10", null);
		}
	}


	/**
	 * Subclasses can override this to supply a different factory; the startup handler is always
	 * taken from whatever factory this returns.
	 */
	protected ManagerResourceFactory createFactory() throws WTException
	{
		return StandardManagerFactory.getInstance();
	}
}
