/*
 * Manages queue records for the queue service: it looks up queues through a shared cache backed by
 * database queries, creates and deletes queues, starts and stops them, and deletes, resets or
 * updates their entries. Most operations follow one pattern: an optional permission check, a
 * temporary MethodContext when the thread has none, work inside a Transaction that is rolled back
 * in finally unless it committed, and unregistering the temporary context. Start and stop write a
 * transitional state (STARTING or STOPPING), then poll the queue until it reaches the target state
 * or a deadline passes, printing diagnostics on timeout. Entry deletions may stop a running queue
 * first, do the work, and restart it afterwards outside the transaction. Whether a queue runs here
 * comes from comparing its execution host with the host list read from wt.queue.queueGroup and
 * cached in a static field.
 */
package wt.queue;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.AdministrativeDomainHelper;
import wt.cache.CacheServer;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.log4j.LogR;
import wt.manager.ServerManagerInfo;
import wt.method.ClusterMonitor;
import wt.method.MethodContext;
import wt.method.MethodServerInfo;
import wt.org.WTPrincipal;
import wt.pom.ObjectIsStaleException;
import wt.pom.ObjectLockedException;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public
class
QueueMonitorHelper
{
	/**
	 * Cached, lowercased host names from wt.queue.queueGroup. It stays null until getQueueGroup
	 * builds a non-empty list, so an empty or unreadable setting is read again on every call.
	 */
	private static
	Vector<String>	thisHost;
	/**
	 * Set from the hostCheck.verbose property. When true, the static initializer forces
	 * thisHostLogger to DEBUG so the host-matching trace is always written.
	 */
	private static
	boolean		HOST_CHECK;
	/**
	 * Read once at load time and used only by the diagnostic printouts, which add the this-host
	 * test to their output when it is true.
	 */
	private static
	boolean		EXECUTE_QUEUES;
	private static
	int		WAIT_STATE_CHANGE_SEC;
	/**
	 * Default state-change wait in milliseconds, computed as WAIT_STATE_CHANGE_SEC times 1000 in
	 * long arithmetic; the default of 30 seconds gives 30000.
	 */
	private static
	long		WAIT_STATE_CHANGE;
	/**
	 * Seconds slept before the single retry that stopQueue and startQueue make after a
	 * stale-object or locked-object failure.
	 */
	private static
	int		RECURSION_PAUSE_SEC = 2;
	/**
	 * LOCK_WAIT_RETRY and LOCK_WAIT_SEC are passed together to the lock call in setQueueState,
	 * with the values 2 and 5.
	 */
	private static
	int		LOCK_WAIT_RETRY = 2;
	private static
	int		LOCK_WAIT_SEC = 5;
	/**
	 * SERVICES, MASTER and QUEUE_GROUP are read at load time only to be printed in start and stop
	 * failure diagnostics. QUEUE_GROUP reads the same key as getQueueGroup, but with "." as its
	 * default instead of an empty string.
	 */
	private static
	String 	SERVICES;
	private static
	String 	MASTER;
    private static
	String	QUEUE_GROUP;

	private static final
	String			PROCESS_Q	= "ProcessQueue";
	private static final
	String			SCHEDULE_Q	= "ScheduleQueue";
	/**
	 * Host token for a queue with no execution host. getThisHost treats a null host as this value,
	 * and fastShutdown turns it into an IS NULL condition.
	 */
	private static final
	String 		DEFAULT = "default";
	/**
	 * When true, createQueue gives an enabled queue the READY state instead of STOPPED while the
	 * service reports that not all services have started.
	 */
	private static final
	boolean			HIGH_AVAILABILITY_QUEUES; 
	/**
	 * Used both as the logger-name prefix and as the class named in the pseudo method arguments of
	 * temporary method contexts.
	 */
	private static final
	String			CLASSNAME	= QueueMonitorHelper.class.getName();
	/**
	 * Resource bundle for the QueueException that startQueue throws when a start is requested
	 * while the queue is STOPPING.
	 */
	private static final
	String 		RESOURCE = "wt.queue.queueResource";
	private static final
	Logger		defaultLogger	= LogR.getLogger(CLASSNAME);
	/**
	 * Logger for the host-matching trace, which HOST_CHECK can force to DEBUG. methodDetail is
	 * used by getWaitStateChange and stopBypassLogger by deleteEntry.
	 */
	private static final
	Logger		thisHostLogger	= LogR.getLogger(CLASSNAME + ".hostLogger");
	private static final
	Logger		methodDetail= LogR.getLogger(CLASSNAME + ".methodDetail");
	private static final
	Logger		stopBypassLogger	= LogR.getLogger(CLASSNAME + ".stopBypassLogger");
	/**
	 * Monitor that guards the one-time build of the thisHost cache.
	 */
	private static final
	Object			lock = new Object();
	private static final
	WTProperties	properties;
	/**
	 * dataIntegrityStack and dataIntegrityException drive doDataIntegrityCheck. With both false,
	 * that check does nothing.
	 */
	private static
	boolean			dataIntegrityStack	= false;
	private static
	boolean			dataIntegrityException	= false;
	/**
	 * When a stop-bypass flag is on, entry deletions on that queue type only mark entries for
	 * deletion and do not stop the queue. For processing queues, the bypass also requires that the
	 * queue does not wait for entry completion.
	 */
	private static
	boolean			enableStopBypassSQ	= true;
	private static
	boolean			enableStopBypassPQ	= true;
	/**
	 * Each of these flags gates one group of permission checks: start/stop, enable, view, delete
	 * and modify. The checks also run only while the session manager reports access as enforced,
	 * and every flag defaults to true.
	 */
	private static final
	boolean			doStartStopAccessCheck;
	private static final
	boolean			doEnableAccessCheck;
	private static final
	boolean			doViewAccessCheck;
	private static final
	boolean			doDeleteAccessCheck;
	private static final
	boolean			doModifyAccessCheck;

	/**
	 * Needed by every method that asks the service whether all services have started (createQueue,
	 * queueStopped, stopQueue, startQueue); only the one-argument constructor sets it.
	 */
	private
	StandardQueueService	service = null;

	/**
	 * All settings are read once from the local properties when the class loads. Any failure
	 * becomes an ExceptionInInitializerError, and the class cannot be used after that.
	 */
	static
	{
		try
		{
			properties = WTProperties.getLocalProperties();
			dataIntegrityStack = properties.getProperty(
				"wt.queue.dataIntegrityStack", false);
			dataIntegrityException = properties.getProperty(
				"wt.queue.dataIntegrityException", false);
			enableStopBypassSQ = properties.getProperty(
				"wt.queue.enableStopBypassSQ", true);
			enableStopBypassPQ = properties.getProperty(
				"wt.queue.enableStopBypassPQ", true);
			doStartStopAccessCheck = properties.getProperty(
				"wt.queue.doStartStopAccessCheck", true);
			doEnableAccessCheck = properties.getProperty(
				"wt.queue.doEnableAccessCheck", true);
			doViewAccessCheck = properties.getProperty(
				"wt.queue.doViewAccessCheck", true);
			doDeleteAccessCheck = properties.getProperty(
				"wt.queue.doDeleteAccessCheck", true);
			doModifyAccessCheck = properties.getProperty(
				"wt.queue.doModifyAccessCheck", true);

			HOST_CHECK = properties.getProperty(
				"wt.queue.queueMonitorHelper.hostCheck.verbose", false);
			EXECUTE_QUEUES = properties.getProperty(
				"wt.queue.executeQueues", false);
			SERVICES = properties.getProperty("wt.manager.monitor.services", "not set" );
			MASTER = properties.getProperty("wt.cache.master.codebase", "null" );
            QUEUE_GROUP = properties.getProperty("wt.queue.queueGroup", "." );
			HIGH_AVAILABILITY_QUEUES = properties.getProperty(
				"wt.queue.highAvailability.enabled", true );
			
			WAIT_STATE_CHANGE_SEC = properties.getProperty("wt.queue.max.waitStateChange", 30);
			WAIT_STATE_CHANGE = WAIT_STATE_CHANGE_SEC * 1000L;
			if(HOST_CHECK )
			{
				if(!thisHostLogger.isDebugEnabled())
				{
					thisHostLogger.setLevel(Level.DEBUG);
				}
			}
		}
		catch (Throwable throwable)
		{
			throw new ExceptionInInitializerError(throwable);
		}
	}

	/**
	 * Leaves service null, so an instance built this way suits only calls that never consult the
	 * service.
	 */
	public QueueMonitorHelper()
	{
	}

	public
	QueueMonitorHelper(StandardQueueService service)
	{
		this.service = service;
	}

	/**
	 * Returns the host names of this node's queue group, or null when none is configured. Tokens
	 * are split on spaces, commas, tabs and line breaks, then lowercased, and "localhost" is
	 * replaced by the local host name; for example "default, Node1" gives ["default", "node1"].
	 * The list is built in a local vector and published to the static field only when complete,
	 * under the lock with a second null check, so concurrent first callers build it once. An empty
	 * result, or any exception such as a failed local-host lookup, leaves the cache null.
	 */
	static
	Enumeration<String>
	getQueueGroup()
	{
		boolean			debugEnabled;
		Vector<String>	thisHost;
		
		debugEnabled = thisHostLogger.isDebugEnabled();
		
		/**
		 * Improve performance by caching the list of localHost(s).
		 */
		if(QueueMonitorHelper.thisHost != null)
			return QueueMonitorHelper.thisHost.elements();
		
		synchronized(lock)
		{
			if(QueueMonitorHelper.thisHost == null)
			{
				thisHost = null;
				try
				{
					if(properties != null)
					{
						String theHost = properties.getProperty("wt.queue.queueGroup", "");
						if(theHost.length() > 0)
						{
							StringTokenizer st = new StringTokenizer(theHost, " ,\t\n\r");
							thisHost = new Vector<>();
							while (st.hasMoreTokens())
							{
								theHost = st.nextToken().toLowerCase();
								if(debugEnabled)
									thisHostLogger.debug("getQueueGroup next host " + theHost);
								if(theHost.equals("localhost"))
								{
									theHost = (InetAddress.getLocalHost()).getHostName();
									thisHost.add(theHost.toLowerCase());
								}
								else
									thisHost.add(theHost);
							}
							// A value with only separators, such as " , ", yields no tokens; it is
							// treated like an unset group, and a later call tries again.
							if(thisHost.isEmpty())
							{
								thisHost = null;
							}
							QueueMonitorHelper.thisHost = thisHost;
						}
					}
				}
				catch (Exception e)
				{
					QueueMonitorHelper.thisHost = null;
				}
			}
			if(QueueMonitorHelper.thisHost != null)
			{
				return QueueMonitorHelper.thisHost.elements();
			}
		}
		return null;
	}

	/**
	* Given a WtQueue Object we return a boolean indicate whether it is
	* running locally.
	**/

	private static
	Boolean
	getThisHost(WtQueue queue)
	{
		boolean	debugEnabled;
		String	hostName;
		String	theHost;
		Enumeration		enumeration;
		Boolean			retVal = Boolean.FALSE;

		debugEnabled = thisHostLogger.isDebugEnabled();
		// The execution host is lowercased, and a null host becomes "default", so such a queue
		// matches only when the group lists "default". Group names are lowercased again before
		// comparing, so the match ignores case. Example: with group ["default", "node1"], host
		// "NODE1" matches, and so does a null host. With no group configured, the result is always
		// FALSE.
		theHost = queue.getExecutionHost();
		if(theHost == null)
			theHost = DEFAULT;
		else
			theHost = theHost.toLowerCase();
		
		if(debugEnabled)
			thisHostLogger.debug(">> " + queue.getName() + " getThisHost.getExecutionHost(" + theHost + ") ");
		
		enumeration = getQueueGroup();
		if(enumeration != null)
		{
			while(enumeration.hasMoreElements())
			{
				hostName = (String) enumeration.nextElement();
				hostName = hostName.toLowerCase();
				if(debugEnabled)
					thisHostLogger.debug(">> " + queue.getName() + " getThisHost.hostName = " + hostName);
				if(((theHost.equals(DEFAULT)) && (hostName.equals(DEFAULT))) ||
				   (hostName.equals(theHost)))
				{
					retVal = Boolean.TRUE;
					break;
				}
			}
		}
		if(debugEnabled)
			thisHostLogger.debug(">> " + queue.getName() + " getThisHost returning (" + retVal + ")");
		return retVal;
	}

	@Deprecated
	public
	boolean
	thisQueueThisHost(String theHost, WtQueue queue)
	{
		boolean			retVal = false;
		Boolean			thisHost;

		// The theHost argument appears only in the debug message; the answer comes from the
		// queue's own execution host.
		thisHost = getThisHost(queue);
		if(thisHostLogger.isDebugEnabled())
			thisHostLogger.debug("<> QueueMonitorHelper: thisQueueThisHost " + theHost + " run on this host " + 
				thisHost);

		if(thisHost == null)
			retVal = false;
		else
			retVal = thisHost.booleanValue();

		return retVal;
	}
	static
	boolean
	thisQueueThisHost(WtQueue queue)
	{
		Boolean			thisHost = null;
		boolean			retVal = false; 

		// The same host test without logging; the failure diagnostics use this form.
		thisHost = getThisHost(queue);

		if(thisHost == null)
			retVal = false;
		else
			retVal = thisHost.booleanValue();
		
		return retVal;
	}

	boolean
	isActive(WtQueue inPtr)
	throws WTException
	{
		// Active means three things hold at once: the queue is enabled, its execution host is in
		// this node's group, and it is not STOPPED. States such as STOPPING, READY or SUSPENDED
		// still count as active. The queue comes from the cache without a view check, and the
		// cache is reloaded when the passed instance has a higher update count.
		boolean		retVal;
		boolean		enabled;
		boolean		thisHost;
		boolean		stopped;
		WtQueue		queue = null;

		retVal = false;
		try
		{
			queue = getWtQueue(inPtr, false);
		}
		catch (Exception e)
		{
			throw new WTException( e );
		}
		enabled = queue.isEnabled();
		thisHost = thisQueueThisHost(queue.getName(), queue);
		stopped = queue.getQueueState().equals("STOPPED");

		retVal = enabled && thisHost && !stopped;
		return retVal;
	}

	static
	WtQueue
	getWtQueue(WtQueue queue)
	throws WTException
	{
		// An access-checked lookup keyed by the passed queue's name, type and update count.
		return getWtQueue(queue, true);
	}

	static
	WtQueue
	getWtQueue(WtQueue queue, boolean checkAccess)
	throws WTException
	{
		// Passing the queue's own update count means the lookup returns a cached copy at least as
		// new as the caller's, and reloads from the database otherwise.
		PersistInfo	 	persistInfo = queue.getPersistInfo();
		return getWtQueue(queue.getName(), queue.getQType(), persistInfo.getUpdateCount(), checkAccess);
	}

	@Deprecated
	public static
	WtQueue
	getWtQueue(String name, Class<?> queueClass)
	throws WTException
	{
		// A non-positive update count returns any cached version without checking it.
		return getWtQueue(name, queueClass, -1);
	}

	/** 
	 * Same as getWtQueue( name, queueClass, updateCount, true);
	 * @param name
	 * @param queueClass
	 * @param updateCount
	 * @return WtQueue
	 * @throws WTException
	 * */
	@Deprecated
	public static
	WtQueue
	getWtQueue(String name, Class<?> queueClass, int updateCount)
		throws WTException
	{
		return getWtQueue(name, queueClass, updateCount, true);
	}
	
	static
	WtQueue
	getWtQueue(String name, Class<?> queueClass, int updateCount, boolean checkAccess)
		throws WTException
	{
		// Cache-first lookup. The view check runs only when the thread has a MethodContext, access
		// is enforced, checkAccess is set and doViewAccessCheck is on. A cached copy is returned
		// when updateCount is non-positive or the copy's own count is at least updateCount; for
		// example, a cached count of 5 satisfies a request for 3, but a request for 7 reloads.
		// Otherwise the method queries by exact name and caches and returns the first row. If no
		// row is found, it returns the earlier cached copy, or null after a miss.
		QuerySpec 		qs;
		Enumeration		enumeration;
		MethodContext	context;
		StringBuilder		sb = new StringBuilder(150);
		Logger			logger = null;
		WtQueue			queue = null;
		String			cacheKey = null;
		boolean			missingContext;
		boolean			debugEnabled = false;
		boolean			enforced	= false;

		if ( MethodContext.getContext(Thread.currentThread()) != null )
			enforced = SessionServerHelper.manager.isAccessEnforced();
		if(checkAccess && enforced && QueueMonitorHelper.doViewAccessCheck)
			queueCheckAccess( queueClass.getName(), AccessPermission.READ );

		logger = getLogger( queueClass, name);
		if(logger != null)
			debugEnabled = logger.isDebugEnabled();

		context = null;
		missingContext = false;

		try
		{
			sb.append(queueClass.getName());
			sb.append(":");
			sb.append(name);
			// The cache key is the queue's cache name (see WtQueue.getCacheName): the class name, a
			// colon and the name. For example, "Q1" with ProcessingQueue gives
			// "wt.queue.ProcessingQueue:Q1".
			cacheKey = sb.toString().trim();
			queue = (WtQueue)((QueueCache.getQueueCache()).get(cacheKey));
		}
		catch (Exception e)
		{
			throw new WTException( e );
		}
		if(debugEnabled)
			logger.debug("QueueMonitorHelper.getWtQueue " + name + "/" + cacheKey +
				" cache: " + (queue == null ? "*Miss*" : "*Hit*"));
		if(queue != null && updateCount <= 0) // Don't bother to check when the updateCount is <= 0
			return queue;
		else if(queue != null)
		{
			if(queue.getPersistInfo().getUpdateCount() >= updateCount)
				return queue;
			else if(debugEnabled)
				logger.debug("QueueMonitorHelper.getWtQueue " + name + "/" + cacheKey +
					" cached queue is STALE!");
		}
		// A temporary MethodContext is created for the query when the thread has none. It is
		// unregistered in finally so it does not outlive this call.
		context = MethodContext.getContext(Thread.currentThread());
		if(context == null)
		{
			context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "getWtQueue"));
			missingContext = true;
		}
		try
		{
			qs = new QuerySpec(queueClass);
			qs.appendSearchCondition( new SearchCondition(queueClass,"name",SearchCondition.EQUAL, name ));

			enumeration = PersistenceServerHelper.manager.query(qs);
			if(enumeration.hasMoreElements())
			{
				queue = (WtQueue)enumeration.nextElement();
				if(debugEnabled)
				{
					logger.debug("QueueCache.put(" + cacheKey + ")");
				}
				// The put replaces any stale copy under the same key, so later lookups with this
				// update count hit the cache.
				QueueCache.getQueueCache().put(cacheKey, queue );
			}
		}
		catch ( Exception e )
		{
			throw new WTException(  e );
		}
		finally
		{
			if(missingContext)
				context.unregister();
		}
		return queue;
	} // getWtQueue

	static
	void
	queueCheckAccess(String className, AccessPermission perm)
	throws WTException
	{
		// Checks the permission against the class name in the global SYSTEM administrative domain.
		// The principal is the method context's effective principal, or the session principal when
		// that is missing; with neither, NotAuthorizedException is thrown. On a denial, a
		// NOT_AUTHORIZED access event is emitted first and then the same exception is thrown.
		WTPrincipal	principal = null;
		MethodContext 	mc = MethodContext.getContext( Thread.currentThread() );
		WTMessage		message;
		
		if ( mc != null )
		{
			principal = (WTPrincipal)mc.getEffectivePrincipal();
		}
		if ( principal == null )
		{
			principal = SessionHelper.manager.getPrincipal();
		}
		if(principal == null)
			throw new NotAuthorizedException(null, "wt.access.accessResource",
            "19", (Object[])null);
		
		if (!AccessControlHelper.manager.hasAccess( principal,
			className,
			AdministrativeDomainHelper.getGlobalDomainRef( 
				AdministrativeDomainHelper.SYSTEM_DOMAIN),
			null,
			perm))
		{
			message = new WTMessage( null, "-1", new Object[] {"Not Authorized"});
			AccessControlHelper.manager.emitAccessEvent( "NOT_AUTHORIZED", null, perm, message );
			throw new NotAuthorizedException( null, "wt.access.accessResource",
				"19", (Object[])null );
		}
	}

	/**
	 * This method will try and locate a queue to obtain the queue.getInterval(); value.
	 * */
	static
	long
	getInterval(ProcessingQueue pQueue )
	throws WTException
	{
		// Goes through the deprecated lookup with update count -1, so it returns whatever copy is
		// cached without reloading, after the view access check.
		return ((ProcessingQueue)getWtQueue( pQueue.getName(), ProcessingQueue.class)).getInterval();
	}

	/**
	* Enable or Disable the Queue
	*/

	void
	setQueueEnabled(WtQueue queue, boolean enable)
	throws WTException
	{
		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doEnableAccessCheck)
			queueCheckAccess( WtQueue.class.getName(), AccessPermission.MODIFY );

		// Nothing is written when the flag already matches. Disabling a STARTED queue also stops
		// it. The stop uses a lookup with the queue's count after the update, so stopQueue gets a
		// copy at least that fresh.
		if (queue.isEnabled() != enable)
		{
			queue.setEnabled(enable);
			queue.update();
			if(queue.getQueueState().equals("STARTED"))
			{
				if(!enable)
				{
					stopQueue(getWtQueue(queue, false), false);
				}
			}
		}
	}

	/**
	 * Given a WtQueue object we persist it and leave the queue state
	 * in a stopped state.
	 * */
	
	WtQueue
	createQueue(WtQueue queue)
	throws WTException
	{
		// The new queue is never inserted as started; the two-argument form decides between READY
		// and STOPPED.
		return createQueue(queue, false);
	}

	/**
	 * Given a WtQueue object we persist it and leave the queue
	 * in whatever state the caller would like.
	 * */

	WtQueue
	createQueue(WtQueue queue,boolean started)
	throws WTException
	{
		Transaction		trans = null;
		QueueModificationListener listen;
		String			propName;
		boolean			removeFailedEntires;
		long			exceptionRetries;
		String			msg;

		// Queue creation requires a session administrator and fails at once without one.
		if(SessionHelper.manager.getAdministrator () == null)
			throw new WTException( "*ERROR* Admin not set, can not create a queue under these circumstances" );

		// Per-queue settings come from properties named after the queue. For example, a queue "Q1"
		// reads wt.queue.Q1.removeFailedEntries (default false) and wt.queue.Q1.exceptionRetries
		// (default 0).
		propName = "wt.queue." + queue.getName() + ".removeFailedEntries";
		removeFailedEntires = properties.getProperty( propName, false );

		propName = "wt.queue." + queue.getName() + ".exceptionRetries";
		exceptionRetries = properties.getProperty(propName, 0);
		msg = " - createQueue: " + queue.getName() + ", started " + started;

		queue.setRemoveFailedEntires( removeFailedEntires );
		queue.setExceptionRetries( exceptionRetries );

		trans = new Transaction();
		try
		{
			trans.start();

			// Need to know if all services have been started before setting queue  to ready,
			// otherwise the queue may start before high available services are running.
			if( started )
				queue.setQueueState( "STARTING" );
			else if (queue.isEnabled() && HIGH_AVAILABILITY_QUEUES && !service.getAllServicesStarted())
				queue.setQueueState( "READY" );
			else
				queue.setQueueState( "STOPPED" );
			// The record is inserted with the state chosen above. A started request gives
			// STARTING. An enabled queue, with high availability on and services still starting,
			// gives READY. Everything else, including any disabled queue, gives STOPPED.
			queue.insert();

			listen = new QueueModificationListener();
			listen.setMessage( msg );
			// The listener carries a message with the queue name and the started flag. It is added
			// to the transaction before the commit.
			Transaction.addTransactionListener(listen);
			trans.commit();
			// Clearing trans marks success. finally rolls back whenever trans is still set,
			// including after failures that are not WTException and so skip the logging catch.
			trans = null;
		}
		catch (WTException e)
		{
			getLogger().error( ">> createQueue Exception occurred ", e );
			throw e;
		}
		finally
		{
			if(trans != null)
				trans.rollback();
		}
		return (queue);
	}

	/**
	 *  Try to delete a queue, if we get a Object is stale exception we refresh and try one more time.
	 * */

	synchronized WtQueue
	deleteQueue(WtQueue queue)
	throws WTException
	{
		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doDeleteAccessCheck)
			queueCheckAccess( WtQueue.class.getName(), AccessPermission.MODIFY );

		// Starts at iteration 0, which allows one retry after a stale-object failure. Like the
		// other synchronized deletions, it holds this helper instance's monitor, so deletions
		// through the same instance do not overlap.
		return deleteQueue(queue, 0);
	}
	
	
	/**
	 * Must be synchronized to prevent a race condition.
	 */

	synchronized
	WtQueue
	deleteQueue(WtQueue queue, int iter)
	throws WTException
	{
		Transaction	trans = null;
		long		now;

		try
		{
			trans = new Transaction();

			trans.start();
			// The queue is read again from the database first, so the DELETING update applies to
			// its current update count.
			queue = refreshQueue(queue);
			queue.setQueueState( "DELETING" );
			queue.update();

			if(getLogger().isDebugEnabled())
				getLogger().debug("<> QueueMonitorHelper.deleteQueue: commit the transaction");

			trans.commit();
			trans = null;
			// We are committed at this point now wait up to two seconds for the record to be deleted
			now = System.currentTimeMillis();
			try
			{
				// Polls every 25 ms by restoring from the database. The loop ends after two
				// seconds or at the first failed restore, whose exception is swallowed; for
				// example, the restore fails once the row no longer exists. The method returns the
				// last copy it restored, or the DELETING copy.
				do
				{
					try
					{
						Thread.sleep(25);
					}
					catch (InterruptedException e)
					{
					}
	              queue = (WtQueue)PersistenceServerHelper.manager.restore(queue);
				}
				while (System.currentTimeMillis() <= now + 2000);
			}
			catch (WTException e)
			{
			}
		}
		catch (WTException e) // If we caught a object stale exception we refresh and try once more.
		{
			// On the first pass, a stale-object failure rolls back, refreshes the queue and runs
			// one more pass with iter 1. A second stale failure, or any other WTException, is
			// rethrown after logging.
			getLogger().error("", e);
			if(e.getNestedThrowable() instanceof ObjectIsStaleException ||
			   e instanceof ObjectIsStaleException)
			{
				if(iter < 1)
				{
					trans.rollback();
					trans = null;
					queue = queue.refresh();
					deleteQueue(queue, 1);
				}
				else
				{
					throw e;
				}
			}
			else
			{
				throw e;
			}
		}
		finally
		{
			if(trans != null)
				trans.rollback();
		}
		return queue;
	}

	/**
	 * This method will return all of the processing queues.
	 * */
	
	Enumeration<ProcessingQueue>
	queues()
	throws WTException
	{
		// Checks READ on the ProcessingQueue class. Unlike the class-based form, it runs the query
		// without creating a MethodContext.
		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doViewAccessCheck)
			queueCheckAccess( ProcessingQueue.class.getName(), AccessPermission.READ );

		QuerySpec qs = new QuerySpec(ProcessingQueue.class);
		return PersistenceServerHelper.manager.query(qs);
	}
	/**
	 * This method will return an enumeration of queues of the provided type.
	 * */

	Enumeration
	queues(Class<?> queueClass)
		throws WTException
	{
		// Always applies the view access check.
		return queues(queueClass, true);
	}

	/**
	 * This method will return an enumeration of queues of the provided type.
	 * */

	Enumeration
	queues(Class<?> queueClass, boolean checkAccess)
	throws WTException
	{
		boolean			missingContext;
		MethodContext	context;
		QuerySpec		qs;
		Enumeration		enumeration;

		if(checkAccess && SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doViewAccessCheck)
			queueCheckAccess( queueClass.getName(), AccessPermission.READ );

		// The query runs inside a temporary context when the thread has none. That context is
		// unregistered in finally, after the enumeration has been produced.
		context = MethodContext.getContext(Thread.currentThread());
		missingContext = false;
		try
		{
			if(context == null)
			{
				context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "queues"));
				missingContext = true;
			}
			qs = new QuerySpec(queueClass);
			enumeration = PersistenceServerHelper.manager.query(qs);
			return enumeration;
		}
		finally
		{
			if(missingContext)
				context.unregister();
		}
	}
	
	Enumeration
	activeQueues(Class<?> queueClass)
	throws WTException
	{
		boolean			missingContext;
		MethodContext	context;
		QuerySpec		qs;
		Enumeration		enumeration;

		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doViewAccessCheck)
			queueCheckAccess( queueClass.getName(), AccessPermission.READ );

		context = MethodContext.getContext(Thread.currentThread());
		missingContext = false;
		try
		{
			if(context == null)
			{
				context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "queues"));
				missingContext = true;
			}
			qs = new QuerySpec(queueClass);
			// Queues in the DELETING state are left out, so callers do not pick up a queue that is
			// being deleted. The condition is placed on WtQueue's queueState attribute.
			qs.appendSearchCondition( new SearchCondition(WtQueue.class, "queueState",SearchCondition.NOT_EQUAL, "DELETING" ));
			enumeration = PersistenceServerHelper.manager.query(qs);
			return enumeration;
		}
		finally
		{
			if(missingContext)
				context.unregister();
		}
	}
	/**
	When comparing Queue objects use their update counts
	to detemine which is newer.
	**/

	boolean
	newerQueue(WtQueue queue1, WtQueue queue2)
	{
		boolean newer = false;
		if(queue1 != null && queue2 != null)
		{
			try
			{
				// Only a strictly greater count counts as newer: equal counts give false, and so
				// does a null argument. An exception while reading the counts is printed and also
				// gives false.
				if(queue1.getPersistInfo().getUpdateCount() > queue2.getPersistInfo().getUpdateCount() )
				{
					newer = true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return newer;
	}


	/**
	* Lookup the passed queue in the database and return
	* and updated instance.
	**/

	WtQueue
	refreshQueue(WtQueue inQueue)
	throws WTException
	{
		MethodContext 	context;
		boolean			missing;
		WtQueue			queue;
		WtQueue			refreshed;
		boolean			remove = false;

		if(inQueue == null)
			throw new IllegalArgumentException( "null queue passed to refreshQueue" );

		queue = null;
		try
		{
			// The cache lookup is compared with inQueue only to warn when the caller holds a
			// higher update count than the copy returned; the lookup result is not used otherwise.
			queue = getWtQueue(inQueue, false);
		}
		catch (Exception e)
		{
			throw new WTException( e );
		}
		if(queue != null)
			if(newerQueue(inQueue, queue ))
			{
				getLogger().warn(">> QueueMonitorHelper.refreshQueue (" + inQueue.getName() + ") passed queue is newer than cached version" );
			}

		context = null;
		missing = false;
		refreshed = null;
		try
		{
			context = MethodContext.getContext(Thread.currentThread());
			if(context == null)
			{
				context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "refreshQueue"));
				missing = true;
			}
			// Restore the queue form the DB not the cache
			refreshed = (WtQueue)PersistenceServerHelper.manager.restore(inQueue);
		}
		catch (Exception e)
		{
			// For a queue that no longer exists, finally removes its cache entry under its cache
			// name, but the failure is still rethrown as WTException.
			if(e instanceof ObjectNoLongerExistsException)
			{
				remove = true;
			}
			throw new WTException( e );
		}
		finally
		{
			if(missing)
				context.unregister();
			if(remove)
			{
				try
				{
					QueueCache.getQueueCache().remove(inQueue.getCacheName());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				refreshed = null;
			}
		}
		try
		{
			// The restored copy is passed back through the cache lookup with its own update count.
			// This replaces an older cache entry, and the method returns that cached instance, so
			// later getWtQueue calls see this state.
			if(refreshed != null)
				refreshed = getWtQueue(refreshed, false );
		}
		catch (Exception e) // Failed to put object in cache
		{
			throw new WTException( e );
		}
		return refreshed;
	}

	/**
	* Calls for stop and delete should be synchronized,
	* otherwise it will not be atomic.
	*/

	boolean
	queueStopped(WtQueue queue)
	throws WTException
	{
		// The queue counts as stopped during initQueue on this thread, and while the service
		// reports that not all services have started; in those phases callers skip stopping and
		// restarting. Otherwise the method asks the database, not the cache, whether the state is
		// STOPPED.
		if(WtQueueThread.inInitQueue.get() )
			return true;

		if ( ! service.getAllServicesStarted() )
			return true;

		if(refreshQueue(queue).getQueueState().equals( "STOPPED"))
			return true;
		else
			return false;
	}

	/**
	 * Return true when the passed in queue has a queue
	 * state of "STARTED"
	 * */

	boolean
	queueStoppable(WtQueue queue)
	throws WTException
	{
		// Only STARTED counts as stoppable. A STARTING, READY or SUSPENDED queue is therefore
		// neither stopped nor restarted by the entry deletions.
		if(refreshQueue(queue).getQueueState().equals( "STARTED"))
			return true;
		else
			return false;
	}

	/**
	 * Return true when the queue state is STARTED or SUSPENDED.
	 * */
	boolean
	checkQSS(WtQueue inQueue)
	throws WTException
	{
		String 		state;
		// startQueue uses this as its completion test, so a queue that reaches SUSPENDED also ends
		// the wait for a start.
		state = refreshQueue(inQueue).getQueueState();
		if ( state.equals( "STARTED" ) || state.equals( "SUSPENDED" ) )
			return true;
		return false;
	}

	/**
	This method causes the queue to stop if it is currently running, delete
	the entries and then restart the queue. The method is wrapped in a method.
	context so that there will be a new DB connection.
	**/

	synchronized
	void
	deleteEntries(WtQueue queue)
	throws WTException
	{
		boolean		restart = false;
		Exception	failed = null;
		MethodContext	context = null;
		boolean			missing = false;
		Transaction		trans = null;
		boolean			stopByPass = true;

		// stopByPass starts true. It is cleared for a processing queue when enableStopBypassPQ is
		// on and the queue does not wait for entry completion, and for a schedule queue when
		// enableStopBypassSQ is on. Cleared means entries are only marked for deletion while the
		// queue keeps running. Set means a STARTED queue is stopped, entries are deleted under a
		// queue lock, and the queue is restarted.
		if(queue instanceof ProcessingQueue )
			if(enableStopBypassPQ && !queue.isStopWaitEntryCompletion())
				stopByPass = false;
		if(queue instanceof ScheduleQueue)
			if(enableStopBypassSQ)
				stopByPass = false;
		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doDeleteAccessCheck)
			queueCheckAccess( WtQueueEntry.class.getName(), AccessPermission.DELETE );

		// Example: a STARTED processing queue that waits for entry completion keeps stopByPass
		// true, so it is stopped here and restart is set. An already stopped queue is left alone
		// and not restarted.
		if(!stopByPass || queueStopped(queue) || !queueStoppable( queue ))
		{
			restart = false;
		}
		else
		{
			stopQueue(queue, true );
			restart = true;
		}

		context = MethodContext.getContext(Thread.currentThread());
		if(context == null)
		{
			context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "deleteEntries"));
			missing = true;
		}
		// The value under StandardQueueService.CLASSNAME names this operation in the method
		// context while the work runs. It is removed in finally.
		context.put(StandardQueueService.CLASSNAME, "QueueMonitorHelper.deleteEntries(All)");
		trans = new Transaction();
		try
		{
			trans.start();

			if(stopByPass)
			{
				PersistenceServerHelper.manager.lock(queue);
				// After the lock, the queue must still read as stopped. If it does not,
				// diagnostics are printed and the transaction is abandoned with an exception.
				if(!queueStopped(queue))
				{
					printStartStopFailureDiagnostics(queue, true);
					throw new WTException("An exception occurred while attempting to stop the queue");
				}
				QueuePdsActions.deleteQueueEntries(queue);
			}
			else
			{
				// Entries are only flagged here; they drop out of the queueEntries listings, which
				// require markForDelete 0.
				QueuePdsActions.markForDeletion(queue);
				// Clean up other status, as no entries should exist to
				// satisfy the this.
				QueuePdsActions.deleteOtherStatus(queue);
			}
			trans.commit();
			trans = null;
		}
		catch (Exception e)
		{
			failed = e;
		}
		finally
		{
			context.remove(StandardQueueService.CLASSNAME);
			if(trans != null)
				trans.rollback();
			if(missing)
				context.unregister();
		}
		// The restart happens after the transaction ends and before any failure is rethrown. A
		// queue stopped here is therefore restarted even when the deletion failed.
		if(restart)
			startQueue(queue);
		if(failed != null)
			throw new WTException(failed);
	}

	private
	WtQueue
	getWtQueue(Object theQueue )
	  throws WTException
	{
		WtQueue queue = null;
		// ScheduleQueueEntry is tested before QueueEntry. Any other object gives null, which the
		// list form of deleteEntries reports as an error.
		if(theQueue instanceof ScheduleQueueEntry )
		{
			queue = ((ScheduleQueueEntry)theQueue).getQueue();
		}
		else if(theQueue instanceof QueueEntry )
		{
			queue = ((QueueEntry)theQueue).getQueue();
		}
		return queue;
	}

	/**
	* This code can handle several different scenarios, those are:
	* 
	* 1. a vector of ScheduleQueueEntry objects
	* 2. a vector of QueueEntry objects
	* 3. a vector of Object[] or Persistable[].
	* */

	@SuppressWarnings("unchecked")
	void
	deleteEntries(List<? extends Persistable> entries )
	  throws WTException
	{
		MethodContext context;
		boolean		restart = false;
		Exception	failed = null;
		boolean		stopNeeded = false;
		Logger		logger = getLogger();
		boolean		debugEnabled = logger.isDebugEnabled();
		boolean		missing ;
		Transaction	trans;
		boolean		stopByPass = true;
		
		Iterator<?>	iter;
		WtQueue		queue;
		Object		anEntry;
		List		entryList = entries;
		int			size;
		
		iter = entryList.iterator();
		size = entryList.size();
		
		if (debugEnabled)
			logger.debug("<> QueueMonitorHelper.deleteEntries(List<? extends Persistable>) number of entries to be deleted " + size );
		queue = null;
		stopNeeded = false;
		// Only the first element chooses the form. An entry supplies the queue, and the remaining
		// entries are scanned only until one is READY or EXECUTING. An array becomes the entry
		// list, and every element is checked. An empty list does nothing. An empty array fails on
		// its first element and is rethrown as WTException. An element of any other type leaves
		// the queue null.
		if(iter.hasNext())
		{
			try
			{
				if((anEntry = iter.next()) instanceof ScheduleQueueEntry || anEntry instanceof QueueEntry )
				{
					queue = getWtQueue(anEntry);
					stopNeeded = stopNeeded((WtQueueEntry)anEntry);
					if(!stopNeeded)
					{
						while(iter.hasNext() && !stopNeeded )
						{
							stopNeeded = stopNeeded((WtQueueEntry)iter.next());
						}
					}
				}
				else if(anEntry instanceof Persistable[])
				{// Entry is an array
					WtQueueEntry	anEntryElem;
					Persistable		entryElems[];
					Vector<WtQueueEntry>	aVector;

					entryElems = (Persistable[])anEntry;
					if(entryElems[0] instanceof ScheduleQueueEntry ||
					   entryElems[0] instanceof QueueEntry)
					{
						queue = getWtQueue(entryElems[0]);
					}
					aVector = new Vector<WtQueueEntry>();
					for(Persistable aPersistable : entryElems)
					{
						anEntryElem = (WtQueueEntry)aPersistable;
						aVector.add(anEntryElem);
						if(!stopNeeded)
							stopNeeded = stopNeeded(anEntryElem);
					}
					// In the array form, the array elements replace the list passed to the
					// deletion calls; in the entry form the original list is passed as it is.
					entryList = new ArrayList<>(aVector);
				}
			}
			catch (Exception e)
			{
				throw new WTException(e);
			}
			if(queue == null)
			{
				throw new WTException("*ERROR* queue is null");
			}
			else
			{
				restart = false;
				// In this method stopByPass has the opposite sense to the queue-level
				// deleteEntries: true here means mark entries without stopping. It is true for a
				// processing queue with enableStopBypassPQ and no wait for entry completion, and
				// for a schedule queue with enableStopBypassSQ.
				stopByPass = ((queue instanceof ProcessingQueue) && enableStopBypassPQ &&
							  !queue.isStopWaitEntryCompletion());
				if(queue instanceof ScheduleQueue)
					if(enableStopBypassSQ)
						stopByPass = true;
				// The queue is stopped only when the bypass is off, some entry is READY or
				// EXECUTING, and the queue is STARTED and not treated as stopped. For example, a
				// list of only FAILED entries is deleted under the lock without stopping the
				// queue.
				if(!stopByPass && stopNeeded && (!queueStopped(queue) && queueStoppable(queue)))
				{
					stopQueue(queue, true );
					restart = true;
				}
				context = MethodContext.getContext(Thread.currentThread());
				if(context == null)
				{
					context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "deleteEntries"));
					missing = true;
				}
				else
				{
					missing = false;
				}
				context.put(StandardQueueService.CLASSNAME, "QueueMonitorHelper.deleteEntries(List)");
				trans = new Transaction();
				try
				{
					trans.start();

					if(!stopByPass)
					{
						PersistenceServerHelper.manager.lock(queue);
						// The stopped state is required only when a stop was needed; with inactive
						// entries, the lock alone guards the deletion.
						if(stopNeeded && !queueStopped(queue))
						{
							printStartStopFailureDiagnostics(queue, true);
							throw new WTException("An exception occurred while attempting to stop the queue");
						}
						QueuePdsActions.deleteQueueEntries(queue, entryList);
					}
					else
					{
						QueuePdsActions.markForDeletion(queue, entryList);
						// Clean up other status, as no entries should exist to
						// satisfy the this.
						QueuePdsActions.deleteOtherStatus(queue);
					}
					trans.commit();
					trans = null;
				}
				catch (Exception e)
				{
					failed = e;
				}
				finally
				{
					context.remove(StandardQueueService.CLASSNAME);
					if(trans != null)
						trans.rollback();
					if(missing)
						context.unregister();
				}
				// As in the other deletions, the restart runs before a captured failure is
				// rethrown.
				if(restart)
					startQueue(queue);
				if(failed != null)
					throw new WTException(failed);
			}
		}
	}

	/**
	 * Check the entry status if the status is READY or EXECUTING
	 * then return true to indicate that as stop is needed.
	 * */

	private
	boolean
	stopNeeded( WtQueueEntry anEntry )
	{
		boolean	returnBoolean = false;
		StatusInfo	statusInfo = anEntry.getStatusInfo();

		// An entry with no status never requires a stop.
		if(statusInfo != null)
			if(( statusInfo.getCode().equals( "READY" ) || statusInfo.getCode().equals( "EXECUTING" ) ))
			{
				returnBoolean = true;
			}
		return returnBoolean;
	}

	synchronized
	void
	deleteEntries(WtQueue qRef, String status )
	throws WTException
	{
		boolean	stopFirst = true;
		// Finished states need no stop: COMPLETED, FAILED and SEVERE entries are deleted while the
		// queue runs. Any other status, such as READY, stops a running queue first unless the
		// bypass applies.
		if(status.equals("COMPLETED") || status.equals( "FAILED" ) ||
			status.equals("SEVERE"))
		{
			stopFirst = false;
		}
		deleteEntries(qRef, status, stopFirst);
	}

	synchronized
	void
	deleteEntries(WtQueue queue, String status, boolean stopFirst )
	throws WTException
	{
		QuerySpec		qsa;
		Enumeration		qEntries;
		MethodContext	context;
		boolean			restart = false;
		Exception	failed = null;
		WtQueueEntry	anEntry;
		boolean missing = false;
		Transaction		trans= null;
		boolean			stopByPass = true;

		getLogger().isDebugEnabled();
		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doDeleteAccessCheck)
			queueCheckAccess( WtQueueEntry.class.getName(), AccessPermission.DELETE );

		if(queue instanceof ProcessingQueue )
			if(enableStopBypassPQ && !queue.isStopWaitEntryCompletion())
				stopByPass = false;
		if(queue instanceof ScheduleQueue)
			if(enableStopBypassSQ)
				stopByPass = false;

		// With stopFirst false, the method skips both the stop here and the stopped check under
		// the lock below. stopByPass has the same meaning as in deleteEntries(WtQueue).
		if(!stopByPass || !stopFirst || queueStopped(queue) || !queueStoppable( queue ))
		{
			restart = false;
		}
		else
		{
			stopQueue(queue, true );
			restart = true;
		}

		context = MethodContext.getContext(Thread.currentThread());
		if(context == null)
		{
			context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "deleteEntries"));
			missing = true;
		}
		context.put(StandardQueueService.CLASSNAME, "QueueMonitorHelper.deleteEntries(with statusXX)");
		trans = new Transaction();
		try
		{
			trans.start();

			if(stopByPass)
			{
				PersistenceServerHelper.manager.lock(queue);
				if(stopFirst && !queueStopped(queue))
				{
					printStartStopFailureDiagnostics(queue, true);
					throw new WTException("An exception occurred while attempting to stop the queue");
				}
			}

			// Entries are selected by the queue's object identifier and the exact status code.
			// With stopByPass set, each entry is removed outright; otherwise it is flagged with
			// markForDelete 1 and updated, which hides it from queueEntries listings.
			qsa = new QuerySpec(WtQueueEntry.class);
			qsa.appendSearchCondition(new SearchCondition(WtQueueEntry.class, "queueRef.key",
																	  SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(queue)));
			qsa.appendAnd();
			qsa.appendSearchCondition(new SearchCondition(WtQueueEntry.class, "statusInfo.code",
																	  SearchCondition.EQUAL, status));
			qEntries = PersistenceServerHelper.manager.query(qsa);
			while (qEntries.hasMoreElements())
			{
				if(stopByPass)
				{
					PersistenceServerHelper.manager.remove((Persistable)qEntries.nextElement());
				}
				else
				{
					anEntry = (WtQueueEntry)qEntries.nextElement();
					anEntry.getPersistInfo().setMarkForDelete(1);
					anEntry.update();
				}
			}
			// Clean up other status found in the system, there should not be any since there is
			// not enough information to update the specific queue.
			QueuePdsActions.deleteOtherStatus(queue);

			trans.commit();
			trans = null;
		}
		catch (Exception e)
		{
			failed = e;
		}
		finally
		{
			context.remove(StandardQueueService.CLASSNAME);
			if(trans!= null)
				trans.rollback();
			if(missing)
				context.unregister();
		}
		if(restart)
			startQueue(queue);
		if(failed != null)
			throw new WTException(failed);
		}

	/**
	 * This method will delete one entry from a queue that
	 * is stopped.
	 * */

	void
	deleteEntry(QueueInfo qInfo,QueueEntryInfo qeInfo)
	throws WTException
	{
		boolean restart = false;
		boolean	doStop = true;
		WtQueue	queue = null;
		Long	l;
		Exception	failed = null;
		MethodContext	context;
		String					qName;
		String					entryNum;
		String					state;
		Transaction		trans = null;
		boolean			missing = false;
		boolean			entryActive = false;

		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doDeleteAccessCheck)
			queueCheckAccess( WtQueueEntry.class.getName(), AccessPermission.DELETE );

		qName = qInfo.getName();
		entryNum = qeInfo.getEntryNumber();

		try
		{
			// A qInfo type of "process" selects a processing queue; any other value is looked up
			// as a schedule queue. The lookup uses the deprecated cached form, which also runs the
			// view check. doStop becomes false when the matching bypass setting applies.
			if(qInfo.getType().equals("process"))
			{
				queue = getWtQueue( qInfo.getName(), ProcessingQueue.class );
				if(enableStopBypassPQ && !queue.isStopWaitEntryCompletion())
					doStop = false;
				if(stopBypassLogger.isDebugEnabled())
					stopBypassLogger.debug("<> QueueMonitorHelper.deleteEntry: queue " + qName + ", num " +
						entryNum + ", stop queue if not already stopped");
			}
			else
			{
				queue = getWtQueue( qInfo.getName(), ScheduleQueue.class );
				if(enableStopBypassSQ)
					doStop = false;
				if(stopBypassLogger.isDebugEnabled())
					stopBypassLogger.debug("<> QueueMonitorHelper.deleteEntry: queue " + qName + ", num " +
						entryNum + ", enable stop bypass " + enableStopBypassSQ + ", doStop " + doStop );
			}
		}
		catch (Exception e)
		{
			throw new WTException(e);
		}
		entryActive = false;
		state = qeInfo.getCode();
		// Only a READY or EXECUTING entry can require a stop; deleting a FAILED entry, for
		// example, never stops the queue.
		if(state.equals("READY") || state.equals("EXECUTING"))
			entryActive = true;

		if(doStop && entryActive)
		{
			if(queueStopped(queue) || !queueStoppable(queue))
			{
				restart = false;
			}
			else
			{
				stopQueue(queue, true);
				restart = true;
			}
		}
		else
		{
			restart = false;
		}
		context = MethodContext.getContext(Thread.currentThread());
		if(context == null)
		{
			context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "deleteEntry"));
			missing = true;
		}
		context.put(StandardQueueService.CLASSNAME, "QueueMonitorHelper.deleteEntry");
		trans = new Transaction();
		try
		{
			trans.start();

			// The queue row is locked even when no stop was made, so this deletion waits for other
			// holders of the queue lock.
			PersistenceServerHelper.manager.lock(queue );
			if(doStop && entryActive)
			{
				if(!queueStopped(queue))
				{
					printStartStopFailureDiagnostics(queue, true);
					throw new WTException("An exception occurred while attempting to stop the queue");
				}
			}
			// The entry number text must parse as a number. A NumberFormatException is captured
			// with the other failures and rethrown as WTException after the rollback.
			l = new Long(qeInfo.getEntryNumber());

			Enumeration qEntries;
			QuerySpec qsa = new QuerySpec(WtQueueEntry.class);
			qsa.appendSearchCondition(new SearchCondition(WtQueueEntry.class, "queueRef.key",
													  SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(queue)));
			qsa.appendAnd();
			qsa.appendSearchCondition( new SearchCondition(WtQueueEntry.class, "entryNumber",
													   SearchCondition.EQUAL, l));
	
			qEntries = PersistenceServerHelper.manager.query(qsa);

			if(qEntries.hasMoreElements())
			{
				WtQueueEntry	anEntry;
			
				anEntry = (WtQueueEntry)qEntries.nextElement();
				// With doStop set, the entry is deleted, even an inactive one deleted without a
				// stop. Under the bypass, it is only marked, as in the bulk deletions.
				if(doStop)
				{
					PersistenceServerHelper.manager.lock(anEntry);
					PersistenceServerHelper.manager.remove(anEntry);
				}
				else
				{
					PersistenceServerHelper.manager.lock(anEntry);
					anEntry.getPersistInfo().setMarkForDelete(1);
					anEntry.update();
				}
			}			
			if(!entryActive)
			{// If the entry is not running clean up other status that may be present
				QueuePdsActions.deleteOtherStatus(queue);
			}
			trans.commit();
			trans = null;
		}
		catch (Exception e)
		{
			failed = e;
		}
		finally
		{
			context.remove(StandardQueueService.CLASSNAME);
			if(trans != null)
				trans.rollback();
			if(missing)
				context.unregister();
		}
		if(restart)
		{// start must be separate from transaction
			startQueue(queue);
			if(stopBypassLogger.isDebugEnabled())
				stopBypassLogger.debug("<> QueueMonitorHelper.restart: queue " + qName );
		}
		if(failed != null)
			throw new WTException(failed);
	}

	/**
	 * Print diagnostics when a queue fails to start or stop.
	 * */


	void
	printStartStopFailureDiagnostics(WtQueue refQueue, boolean stop)
	{
		String	startStop;

		if(stop)
		{
			startStop = " stop ";
		}
		else
		{
			startStop = " start ";
		}
		// All output goes to standard error and standard output instead of the logger. It covers
		// the state held in memory, the database state after a refresh, the node settings, whether
		// the thread's connection is inside a transaction, a ping of each cluster server, and
		// finally every thread's stack. A failed refresh or connection lookup is printed and
		// skipped; later lines then show the copy that was passed in.
		System.err.println("*ERROR* Failed to "+startStop+" Queue(" + refQueue.getName() + "), state " +
			refQueue.getQueueState() + " timed out");
		try
		{
			refQueue = refQueue.refresh();
			System.err.println("*ERROR* Failed to "+startStop+" Queue(" + refQueue.getName() + "), " +
				"db state is " + refQueue.getQueueState() + "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		System.err.println(" Services defined on this node: " + SERVICES + ", executeQueues = " +
			EXECUTE_QUEUES + ", cache master codebase " + MASTER );

		if(EXECUTE_QUEUES)
		{
			System.err.println(" Queue Group/executionhost: ("+QUEUE_GROUP+"/"+refQueue.getExecutionHost()+"), "+
				"enabled " + refQueue.isEnabled() + ", thisHost? " + thisQueueThisHost(refQueue));
		}
		else
		{
			System.err.println(" Queue Group/executionhost: ("+QUEUE_GROUP+"/"+refQueue.getExecutionHost()+"), "+
				"enabled " + refQueue.isEnabled());
		}
		WTConnection conn;
		try
		{
			conn = (WTConnection)MethodContext.getContext().getConnection();
			System.err.println(" Inside a nested transaction? " + conn.getTransactionMonitor().isTransactionActive());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		checkCluster();
		stackServer();
	}

	// Print the stack of every thread in the server.
	static
	void
	stackServer()
	{
		StackTraceElement stackElems[];
		Thread thread;
		// getAllStackTraces takes a snapshot, so threads started afterwards are not printed.
		Map<Thread, StackTraceElement[]>	allStackTraces = Thread.getAllStackTraces(); 
		Iterator<Thread> iter = allStackTraces.keySet().iterator(); 
		try
		{
			while (iter.hasNext())
			{
				thread = iter.next();
				System.out.println(thread);
				stackElems = allStackTraces.get(thread);
				for (StackTraceElement stackTraceElement : stackElems)
				{
					System.out.println("   " + stackTraceElement);
				} 
				System.out.println("-----------------");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	Enumeration
	queueEntries(WtQueue queue)
	throws WTException
	{
		QuerySpec		qsa;
		Enumeration enumeration;
		boolean	debugEnabled;

		debugEnabled = getLogger().isDebugEnabled();
		if(debugEnabled)
			getLogger().debug("<> QueueMonitorHelper.queueEntries: - IN: " + queue);
		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doViewAccessCheck)
			queueCheckAccess( WtQueueEntry.class.getName(), AccessPermission.READ );
		// Only entries with markForDelete 0 are returned, so entries flagged by the bypass
		// deletions no longer appear in listings.
		SearchCondition sc2 = new SearchCondition(
			WtQueueEntry.class, "thePersistInfo.markForDelete", SearchCondition.EQUAL, 0L);

		qsa = new QuerySpec(WtQueueEntry.class);
		qsa.appendSearchCondition(new SearchCondition(WtQueueEntry.class, "queueRef.key",
																	  SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(queue)));
		qsa.appendAnd();
		qsa.appendSearchCondition(sc2);
		enumeration = PersistenceServerHelper.manager.query(qsa);
		return enumeration;
	}

	Enumeration
	queueEntries(ProcessingQueue queue, String status)
	throws WTException
	{
		QuerySpec				qsa;
		Enumeration				enumeration;

		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doViewAccessCheck)
			queueCheckAccess( WtQueueEntry.class.getName(), AccessPermission.READ );
		SearchCondition sc2 = new SearchCondition(
			WtQueueEntry.class, "thePersistInfo.markForDelete", SearchCondition.EQUAL, 0L);

		qsa = new QuerySpec(QueueEntry.class);
		qsa.appendSearchCondition(new SearchCondition(QueueEntry.class, "queueRef.key",
																	  SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(queue)));
		qsa.appendAnd();
		qsa.appendSearchCondition(new SearchCondition(QueueEntry.class, "statusInfo.code",
																	  SearchCondition.EQUAL, status));
		qsa.appendAnd();
		qsa.appendSearchCondition(sc2);

		enumeration = PersistenceServerHelper.manager.query(qsa);
		return enumeration;
	}

	Enumeration
	queueEntries ( ProcessingQueue pQ, Vector vStatus )
	throws WTException
	{
		QuerySpec		qsa;
		Enumeration	enumeration;

		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doViewAccessCheck)
			queueCheckAccess( WtQueueEntry.class.getName(), AccessPermission.READ );
		SearchCondition sc2 = new SearchCondition(
			WtQueueEntry.class, "thePersistInfo.markForDelete", SearchCondition.EQUAL, 0L);
		qsa = new QuerySpec(QueueEntry.class);
		qsa.appendSearchCondition(new SearchCondition(QueueEntry.class, "queueRef.key",
																	  SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(pQ)));
		// With status values given, the query reads queue AND (s1 OR s2 ...) AND not marked. The
		// status conditions are grouped in parentheses.
		if(vStatus != null)
			if(vStatus.size() > 0)
			{ // Now add code for all status
				Enumeration enu2;
				String status;
				enu2 = vStatus.elements();
				qsa.appendAnd();
				qsa.appendOpenParen();
				qsa.appendSearchCondition(new SearchCondition(QueueEntry.class, "statusInfo.code",
																		  SearchCondition.EQUAL, (String) enu2.nextElement()));
				while (enu2.hasMoreElements())
				{
					status = (String) enu2.nextElement();
					qsa.appendOr();
					qsa.appendSearchCondition(new SearchCondition(QueueEntry.class,
																			  "statusInfo.code", SearchCondition.EQUAL, status));
				}  // end while
				qsa.appendCloseParen();
			} // end statusCondition
		qsa.appendAnd();
		qsa.appendSearchCondition(sc2);
	
		enumeration = PersistenceServerHelper.manager.query(qsa);
		return enumeration;
	} // end queueEntries(ProcessingQueue, Vector)

	Enumeration
	queueEntries(ScheduleQueue sQ, String status)
	throws WTException
	{
		QuerySpec		qsa;
		Enumeration	enumeration;
		SearchCondition	sc2;

		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doViewAccessCheck)
			queueCheckAccess( WtQueueEntry.class.getName(), AccessPermission.READ );
		sc2 = new SearchCondition(WtQueueEntry.class, "thePersistInfo.markForDelete", SearchCondition.EQUAL, 0L);
		// The schedule-queue counterpart of the single-status query, selecting ScheduleQueueEntry
		// rows.
		qsa = new QuerySpec(ScheduleQueueEntry.class);
		qsa.appendSearchCondition(new SearchCondition(ScheduleQueueEntry.class, "queueRef.key",
																	  SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(sQ)));
		qsa.appendAnd();
		qsa.appendSearchCondition(new SearchCondition(ScheduleQueueEntry.class, "statusInfo.code",
																	  SearchCondition.EQUAL, status));
		qsa.appendAnd();
		qsa.appendSearchCondition(sc2);

		enumeration = PersistenceServerHelper.manager.query(qsa);
		return enumeration;
	}

	/**
	* This method will change the ExecutionHost of the passed queue.
	* This should only be done when the queue will be stopped or is already
	* stopped.
	**/

	WtQueue
	setQueueExecutionHost(WtQueue queue, String host)
	throws WTException
	{
		Transaction	trans = null;
		Exception	failed = null;
		boolean		restart;

		restart = false;
		// A null queue returns null before any access check.
		if(queue == null)
			return null;
		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doModifyAccessCheck)
			queueCheckAccess( WtQueue.class.getName(), AccessPermission.MODIFY );

		// A STARTED queue is stopped first, which also runs the start/stop access check, and is
		// restarted afterwards. A queue in any other state is changed in place.
		if(queueStopped(queue) || !queueStoppable( queue ))
		{
			restart = false;
		}
		else
		{
			stopQueue(queue );
			restart = true;
		}
		trans = new Transaction();
		try
		{
			trans.start();
			queue = refreshQueue(queue );
			// The host is written only if the fresh copy reads as stopped; queueStopped also says
			// true during initQueue or early startup, so the change goes through then as well.
			// Otherwise the failure is kept, the restart still runs, and the failure is then
			// rethrown. On success the refreshed queue is returned.
			if(queueStopped(queue ))
			{
				queue.setExecutionHost(host);
				queue.update();
				trans.commit();
				if(getLogger().isDebugEnabled())
					getLogger().debug("<> QueueMonitorHelper.setQueueExecutionHost transaction commited");
				trans = null;
			}
			else
				throw new WTException("An exception occurred while attempting to stop the queue");
		}
		catch (Exception e)
		{
			failed = e;
		}
		finally
		{
			if(trans != null)
				trans.rollback();
		}
		if(restart)
			startQueue( queue );
		if(failed != null)
			throw new WTException(failed);
		return queue;
	}

	/**
	 * Set the queue state to stopped. If the passed boolean is true the
	 * queue is restored from the database, otherwise it is refreshed.
	 * */
	void
	setQueueStateStopped(WtQueue queue, boolean refresh )
	throws WTException
	{
		setQueueState(queue, refresh, "STOPPED");
	}

	/**
	 * Set the queue state to started, refreshing the queue first.
	 * */
	void
	setQueueStateStarted(WtQueue queue )
	throws WTException
	{
		setQueueState(queue, false, "STARTED");
	}

	void
	setQueueStateStarted(WtQueue queue, boolean refresh )
	throws WTException
	{
		setQueueState(queue, refresh, "STARTED");
	}

	void
	setQueueState(WtQueue queue, boolean refresh, String desState)
	throws WTException
	{
		WtQueue			queueInstance;
		WtQueue			queueRef = null;
		MethodContext	context;
		Transaction		trans;
		boolean			missing = false;
		String			currentState;

		queueInstance = queue;

		// The operation name is put only into a context created here; an existing caller context
		// is left without it.
		context = MethodContext.getContext(Thread.currentThread());
		if(context == null)
		{
			context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "setQueueState"));
			missing = true;
			context.put(StandardQueueService.CLASSNAME, "QueueMonitorHelper.setQueueState");
		}
		trans = new Transaction();
		try
		{
			trans.start();
			// The passed instance is locked before its state is read, so the read and the write
			// happen under the row lock.
			PersistenceServerHelper.manager.lock(queueInstance, LOCK_WAIT_RETRY, LOCK_WAIT_SEC);

			// With refresh true, the queue is restored straight from the database; with false it
			// goes through refreshQueue, which also updates the cache.
			if(refresh) // The caller wants a fresh instance of the queue
				queueRef = (WtQueue)PersistenceServerHelper.manager.restore(queueInstance);
			else
				queueRef = refreshQueue(queueInstance);

			currentState = queueRef.getQueueState();
			// Reaching the desired state already is only logged; the update still runs.
			if(currentState.equals(desState))
			{
				if(getLogger().isInfoEnabled())
					getLogger().info(">> QueueMonitorHelper.setQueueState: " + 
						queueRef.getName() + ", current state " + currentState + " equals desired state " + desState);
			}
			queueRef.setQueueState(desState);
			// Entering STARTED clears the stop-delete request that stopQueue may have set.
			if(desState.equals("STARTED"))
			{
				queueRef.setStopDeleteRequest(false);
			}
			queueRef.update();
			trans.commit();
			trans = null;
		}
		catch (Exception e)
		{
			// Any failure is printed, wrapped in WTException and rolled back in finally.
			e.printStackTrace();
			throw new WTException( e );
		}
		finally
		{
			if(trans != null)
				trans.rollback();
			if(missing)
			{
				context.unregister();
			}
		}
	}

	/**
	Stop a queue and make all of the entries skip right away.
	**/

	void
	stopQueue(WtQueue queue)
	throws WTException
	{
		// Stops without setting the stop-delete request.
		stopQueue(queue, false );
	}

	/**
	Stop a queue and make all of the entries skip right away, the
	dropps can be deleted once the the queue is stopped.
	**/

	void
	stopQueue(WtQueue qRef, boolean deleteDropps)
		throws WTException
	{
		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doStartStopAccessCheck)
			queueCheckAccess( WtQueue.class.getName(), AccessPermission.MODIFY );
		// Calls the looping form with 0, which allows one retry after a stale or locked failure.
		stopQueue(qRef, deleteDropps, 0);
	}

	/**
	 * This method is called when a queue needs to be stopped, it will call stop on the
	 * queue and wait until the queue stops at which time it will return when
	 * the queue is stopped.
	 * */

	void
	stopQueue(WtQueue inQueue, boolean deleteDropps, int loops)
	throws WTException
	{
		WtQueue	qRef;
		Transaction		trans = null;
		String			state;
		Logger			logger;
		boolean			isStno;
		boolean			debugEnabled;
		long						waitTillMillis;


			logger = getLogger();
			debugEnabled = logger.isDebugEnabled();
		// The method returns early, in this order, for initQueue mode on this thread, a null
		// queue, services not all started, and a queue that waits for entry completion and is
		// already STOPPING. None of these returns waits, so after the call a caller cannot assume
		// the queue has stopped.
		if(WtQueueThread.inInitQueue.get())
		{
			if(debugEnabled)
				logger.debug("<> QueueMonitorHelper.stopQueue " + inQueue.getName() +
					", request ignored as we are in initQueue mode" );
			return;
		}
		if(inQueue == null)
			return;
		if(debugEnabled)
			logger.debug("<> QueueMonitorHelper.stopQueue " + inQueue.getName());

		if ( ! service.getAllServicesStarted() )
			return;

		// if we've set stopWait and the queue state is STOPPING at this point, reject the request.
		// Note that if stopWait is false, we allow another thread to set the queue state so could 
		// overwrite the STOPPING set by another thread.
		isStno = inQueue.isStopWaitEntryCompletion();
		if((isStno && inQueue.getQueueState().equals("STOPPING")))
		{
			if ( debugEnabled )
				logger.debug("<> QueueMonitorHelper.stopQueue " + inQueue.getName() +
							", stopWait " + inQueue.isStopWaitEntryCompletion() +
							", queue state " + inQueue.getQueueState() +
						": stop in progress return");
			return;
		}

		// The state is read fresh from the database; a STOPPED queue returns at once.
		qRef = refreshQueue(inQueue);
		if(qRef.getQueueState().equals("STOPPED"))
		{
			if(debugEnabled)
				logger.debug("<> QueueMonitorHelper.stopQueue queue already stopped" );
			return;
		}

		trans = new Transaction();
		state = qRef.getQueueState();

		if(debugEnabled)
			logger.debug("<> stopQueue " + qRef.getName() + ", current state " + state);

		try
		{
			trans.start();
			if(debugEnabled)
				logger.debug("<> stopQueue " + qRef.getName() + ", transaction started lock queue next " );
			try
			{   // lock before setQueueState() to ensure we are not changing the state
			// until the lock is gotten and must have fresh version
				PersistenceServerHelper.manager.lock(qRef);
				qRef.setQueueState("STOPPING");
				// With deleteDropps set, stopDeleteRequest is set as well. startQueue and
				// setQueueState("STARTED") clear it again.
				if ( deleteDropps )
				{
				qRef.setStopDeleteRequest( true ) ;
			}
				if(debugEnabled)
					logger.debug("<> stopQueue " + qRef.getName() + ", queue.update() next" );
				qRef.update();
				trans.commit();
				if(debugEnabled)
					logger.debug("<> QueueMonitorHelper.stopQueue transaction commited");
				trans = null;
			}
			catch (WTException e)
			{
				// On the first pass, a stale or locked failure rolls back, sleeps
				// RECURSION_PAUSE_SEC seconds and runs the whole stop again with a refreshed copy
				// and loops 1; that call's wait loop then applies. On the second pass, the same
				// failures are rethrown. trans is cleared in every branch, so finally does not
				// replace the exception.
				if(e.getNestedThrowable() instanceof ObjectIsStaleException ||
				   e instanceof                      ObjectIsStaleException)
				{
					if(loops < 1)
					{
						if(debugEnabled)
							logger.debug("<> QueueMonitorHelper.stopQueue ObjectIsStaleException recurse");
						trans.rollback();
						trans = null;
						pause(RECURSION_PAUSE_SEC);
						stopQueue(qRef.refresh(), deleteDropps, 1);
						return;
					}
					else
					{
						trans.rollback();
						trans = null;
						throw e;
					}
				}
				else if(e.getNestedThrowable() instanceof ObjectLockedException ||
					e instanceof                      ObjectLockedException )
				{
					if(loops < 1)
					{
						if(debugEnabled)
							logger.debug("<> QueueMonitorHelper.stopQueue ObjectLockedException recurse");
						trans.rollback();
						trans = null;
						pause(RECURSION_PAUSE_SEC);
						stopQueue(qRef.refresh(), deleteDropps, 1);
						return;
					}
					else
					{
						trans.rollback();
						trans = null;
						throw e;
					}

				}
				else
				{
					trans.rollback();
					trans = null;
					throw e;
				}
			}
		}
		finally
		{
			// trans still set here means a failure that was not a WTException. The stack is
			// dumped, the transaction rolled back, and a generic WTException replaces the original
			// failure.
			if ( trans != null )
			{
				// Failed and we may want to stack this and hunt it down.
				Thread.dumpStack();
				trans.rollback();
				logger.error( "*ERROR* Failed to stop Queue(" + qRef.getName() +
					") transaction never commited, rollback called" );
				throw new WTException("An exception occurred while attempting to stop the queue");
			}
		}

		// The deadline comes from getWaitStateChange; for example, a 30 s default with throughput
		// 45000 ms gives 45 s. Each pass checks the deadline before the state, then sleeps 500 ms
		// and reads the queue again through the cache with its current update count. queueStopped
		// itself reads the database on every pass.
		waitTillMillis = System.currentTimeMillis() + getWaitStateChange(inQueue);
		for(;;)
		{
			if(System.currentTimeMillis() > waitTillMillis )
			{
				if(qRef.isStopWaitEntryCompletion())
					break;// Do not throw an exception on timeout when waiting for entry completion.
				// After the deadline, any queue that does not wait for entry completion goes to
				// the diagnostics, which always throw and so end the loop.
				generateStopFailureDiagnostics(inQueue, qRef);

			}
			if(queueStopped(qRef))
				break;

			// Rest for 500 ms
			try
			{
				Thread.sleep(500L);
				qRef = getWtQueue(qRef, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	} // method stopQueue(

	private
	void
	generateStopFailureDiagnostics(WtQueue inQueue, WtQueue qRef)
		throws WTException
	{
		WtQueue	queue;

		// Unlike printStartStopFailureDiagnostics, it prints no thread stacks and always ends by
		// throwing. The refresh here is not guarded, so a failure there propagates instead.
		System.err.println("*ERROR* Failed to stop Queue("+qRef.getName()+"), state "+
			qRef.getQueueState()+" stop timed out");
		queue = inQueue.refresh();
		System.err.println("*ERROR* Failed to stop Queue("+queue.getName()+"), db state "+
			"is " + queue.getQueueState() + "");
		System.err.println(" Services defined on this node: " + SERVICES + ", executeQueues = " +
			EXECUTE_QUEUES + ", cache master codebase " + MASTER );

		if(EXECUTE_QUEUES)
		{
			System.err.println(" Queue Group/executionhost: ("+QUEUE_GROUP+"/"+queue.getExecutionHost()+"), "+
				"enabled " + queue.isEnabled() + ", thisHost? " + thisQueueThisHost(queue));
		}
		else
		{
			System.err.println(" Queue Group/executionhost: ("+QUEUE_GROUP+"/"+queue.getExecutionHost()+"), "+
				"enabled " + queue.isEnabled());
		}
		WTConnection conn;
		try
		{
			conn = (WTConnection)MethodContext.getContext(Thread.currentThread()).getConnection();
			System.err.println(" Inside a nested transaction? " + conn.getTransactionMonitor().isTransactionActive());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		checkCluster();
		throw new WTException("An exception occurred while attempting to stop the queue");
	}

	long
	getWaitStateChange(WtQueue queue)
	{
		long	lastThroughputInMS = -1;
		long	throughput = 0;
		long	decibleWait;
		long	retval = WAIT_STATE_CHANGE; // Default to that given in wt.properties.


		// A queue that waits for entry completion always gets the configured wait. Any other queue
		// gets the larger of the configured wait and its stats' current throughput value in
		// milliseconds: 30000 and 45000 give 45000, and a null throughput leaves -1, giving 30000.
		// Any exception, such as missing stats, is logged and the configured wait is returned.
		if ( queue.isStopWaitEntryCompletion() )
		{
			return retval;

}
		try
		{
			Long	lThroughputInMS;
			// Calculate the dynamic WAIT for state change
			throughput = WAIT_STATE_CHANGE; // Default to that given in wt.properties.
			lThroughputInMS = queue.getStats().getCurrentThroughput();

			if ( lThroughputInMS != null )
			{
				lastThroughputInMS = lThroughputInMS;
			}
			if(methodDetail.isDebugEnabled())
			{
				methodDetail.debug(">> QueueMonitorHelper.getWaitStateChange: queue " + queue.getName() +
					" property value " +
					throughput + ", throughput value " + lastThroughputInMS );
				methodDetail.debug( "   returning " + Math.max(lastThroughputInMS, throughput) );
			}

			retval = Math.max(lastThroughputInMS, throughput  );

		}
		catch (Exception e)
		{
			methodDetail.error( e );
		}
		if(methodDetail.isInfoEnabled() )
		{
			// The info log shows whole seconds, so 45500 ms is logged as 45.
			decibleWait = retval / 1000;
			methodDetail.info(">> getWaitStateChange for queue " + queue.getName() +
				" returning " + decibleWait );
		}
		return retval;
	}


	private
	void
	checkCluster()
	{
		// For each cluster entry, prints the server info, the stub key and a ping result. Any
		// value that is not a MethodServerInfo is cast to ServerManagerInfo.
		ClusterMonitor.getAllInfos().forEach( (k,v) ->
		{
			System.err.println(" Server (info) type " +
				(v instanceof MethodServerInfo ? ((MethodServerInfo)v).toString() : ((ServerManagerInfo)v).toString()));
			System.err.println(" RemoteStub " + k);
			System.err.println( " Ping of remote server " + ( isAlive((RemoteStub)k) ? "succeeded" : "failed") );
		});
	}
	private
	boolean
	isAlive(RemoteStub remote)
	{
		// Pings through the CacheServer interface. A RemoteException counts as not alive; other
		// exceptions propagate to the caller.
		boolean live = false;
		try
		{
			((CacheServer)remote).ping();
			live = true;
		}
		catch (RemoteException e)
		{
		}
		return live;
	}

	/**
	Start a queue refresh and start the queue on this node.
	**/

	void
	startQueue(WtQueue inQueue)
	throws WTException
	{
		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doStartStopAccessCheck)
			queueCheckAccess( WtQueue.class.getName(), AccessPermission.MODIFY );

		// Calls the looping form with 0, which allows one retry after a stale or locked failure.
		startQueue(inQueue, 0);
	}

	/**
	 * Start a queue on this node.
	 * */

	void startQueue(WtQueue inQueue, int loops)
	  throws WTException
	{
		WtQueue	qRef;
		Transaction		trans;
		boolean			debugEnabled;
		Logger logger;
		long	waitTillMillis; 

		logger = getLogger();
		debugEnabled = logger.isDebugEnabled();
		// Like stopQueue, it returns silently for initQueue mode, a null queue and early startup,
		// so a caller cannot assume the queue has started.
		if(WtQueueThread.inInitQueue.get())
		{
			if(debugEnabled)
				logger.debug("<> QueueMonitorHelper.startQueue " + inQueue.getName() +
					", request ignored as we are in initQueue mode" );
			return;
		}

		if(inQueue == null)
			return;

		if(debugEnabled)
			logger.debug("<> QueueMonitorHelper.startQueue " + inQueue.getName());

		/**
		 * We will not fail in early start scenarios.
		 * */
		if ( ! service.getAllServicesStarted() )
			return;

		qRef = refreshQueue(inQueue);
		// A null state read from the database is treated as a record not yet initialised, and the
		// method returns without changes. STARTED returns at once. STOPPING is refused with a
		// QueueException instead of being waited on.
		if(qRef.getQueueState() == null)
		{
			if(debugEnabled)
				logger.debug("<> QueueMonitorHelper.startQueue " +
					qRef.getName() + " db init, return");
			return;
		}
		if(qRef.getQueueState().equals("STARTED"))
		{
			if(debugEnabled)
				logger.debug("<> QueueMonitorHelper.startQueue " +
					qRef.getName() + " already running");
			return;
		}
		else if(qRef.getQueueState().equals("STOPPING"))
		{
			Object[] objs = {"A queue can not be started while in the middle of being stopped"};
			throw new QueueException(null, RESOURCE, "1", objs);
		}
		trans = new Transaction();

		try
		{
			trans.start();
			try
			{
				// STARTING is written without locking the queue first, unlike stopQueue. Clearing
				// stopDeleteRequest drops any pending delete request left by a stop.
				qRef.setQueueState("STARTING");
				qRef.setStopDeleteRequest(false);
				qRef.update();
				if(debugEnabled)
					logger.debug("<> QueueMonitorHelper.startQueue " +
					qRef.getName() + " set state to STARTING");
				trans.commit();
				if(debugEnabled)
					logger.debug("<> QueueMonitorHelper start queue " +
					qRef.getName() + "transaction commited");
				trans = null;
			}
			catch (WTException e)
			{
				getLogger().error("", e);
				// On the first pass, a stale or locked failure rolls back, sleeps, and restarts
				// with a refreshed copy and loops 1. For other failures, and for second-pass
				// failures, trans is left set, so finally rolls back, prints diagnostics and
				// throws a generic WTException in their place.
				if(e.getNestedThrowable() instanceof ObjectIsStaleException ||
				   e instanceof ObjectIsStaleException)
				{
					if(loops < 1)
					{
						trans.rollback();
						trans = null;
						if(debugEnabled)
							logger.debug("<> QueueMonitorHelper.startQueue ObjectIsStaleException recurse");
						pause(RECURSION_PAUSE_SEC);
						qRef = qRef.refresh();
						startQueue(qRef, 1);
						return;
					}
					else
					{
						throw e;
					}
				}
				else if(e.getNestedThrowable() instanceof ObjectLockedException ||
					e instanceof                      ObjectLockedException)
				{
					if(loops < 1)
					{
						trans.rollback();
						trans = null;
						if(debugEnabled)
							logger.debug("<> QueueMonitorHelper.startQueue ObjectLockedException recurse");
						pause(RECURSION_PAUSE_SEC);
						qRef = qRef.refresh();
						startQueue(qRef, 1);
						return;
					}
					else
					{
						throw e;
					}
				}
				else
				{
					throw e;
				}
			}
		}
		finally
		{
			if ( trans != null )
			{
				trans.rollback();
				printStartStopFailureDiagnostics(qRef, false);
				throw new WTException("An exception occurred while attempting to start the queue");
			}
		}

		// The wait is the fixed WAIT_STATE_CHANGE, not the throughput-based one. The queue is
		// polled every second, and reaching STARTED or SUSPENDED ends the wait. On timeout,
		// diagnostics are printed and the queue is reset to STOPPED; a failure of that reset is
		// printed, not propagated, and then the start fails.
		waitTillMillis = System.currentTimeMillis() + (WAIT_STATE_CHANGE);
		for(;;)
		{
			if(System.currentTimeMillis() > waitTillMillis )
			{
				printStartStopFailureDiagnostics(qRef, false);
				try
				{
					setQueueStateStopped(qRef, false);
				}
				catch (WTException e)
				{
					e.printStackTrace();
				}
				throw new WTException("An exception occurred while attempting to start the queue");
			}
			if(checkQSS(qRef))
				break;

			// Rest for 1000 ms
			try
			{
				Thread.sleep(1000l);
				qRef = getWtQueue(qRef, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	* Wait up to maxTime seconds (the configured default when negative)
	* for the queue to reach the STARTED state.
	**/

	boolean
	startWait(WtQueue inQueue, int maxTime)
	{
		long	throughput;
		boolean	AllReady = false;
		String	qState = "notSet";
		
		// A negative maxTime uses WAIT_STATE_CHANGE_SEC, and throughput holds the deadline.
		// Example: maxTime 10 sets the deadline 10000 ms ahead, and the database is polled every
		// 500 ms. maxTime 0 ends before the first poll and returns false. A failed refresh is
		// printed and polling goes on. On timeout, the last state seen is printed, or "notSet" if
		// none was read.
		if(maxTime < 0)
			maxTime = WAIT_STATE_CHANGE_SEC;
		throughput = System.currentTimeMillis() + maxTime * 1000L;

		for(;;)
		{
			if(throughput <= System.currentTimeMillis())
				break;

			// Rest for 500 ms
			try
			{
				Thread.sleep(500);
				inQueue = refreshQueue(inQueue);
				qState = inQueue.getQueueState();
				if(qState.equals("STARTED"))
				{
					AllReady = true;
					break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if(!AllReady)
			System.err.println(">> startWait " + inQueue.getName() +
				", current state is " + qState );
		return (AllReady);
	}

	private
	void
	pause(long secs)
	{
		try
		{
			// Converts seconds to milliseconds; an interruption is printed and otherwise ignored.
			Thread.sleep(secs*1000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void
	resetEntriesPQ(ProcessingQueue pqRef, String entryNo )
	throws WTException
	{
		// Resets one processing-queue entry to READY, whatever its status.
		resetEntries( pqRef, ProcessingQueue.class, QueueEntry.class, entryNo, null, false);
	}

	void
	resetEntriesPQ(ProcessingQueue pqRef, String entryNo, String status)
	throws WTException
	{
		// Resets the entry only if it currently has the given status.
		resetEntries( pqRef, ProcessingQueue.class, QueueEntry.class, entryNo, status, false );
	}

	void
	resetEntriesSQ(ScheduleQueue sqRef, String entryNo )
	throws WTException
	{
		// Resets one schedule-queue entry to READY, whatever its status.
		resetEntries( sqRef, ScheduleQueue.class, ScheduleQueueEntry.class, entryNo, null, false);
	}

	/**
	* Reset the entry to READY, or to SKIP when requested. When a status
	* is passed only an entry with that status is reset.
	**/

	void
	resetEntries(WtQueue qRef, Class queueClass, Class entryClass, String entryNo, String status, boolean SkipIt )
	throws WTException
	{
		QuerySpec		qsa;
		Enumeration		enumeration;
		MethodContext	context;
		boolean			missing = false;
		long			l;
		WtQueueEntry	anEntry;
		WtQueue			queueRef = qRef; 
		Transaction		trans;
		
		if(getLogger().isInfoEnabled())
			getLogger().info("Reset queue " + qRef + " entry " + entryNo);
		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doModifyAccessCheck)
			queueCheckAccess( WtQueueEntry.class.getName(), AccessPermission.MODIFY );

		// "ALL", in any case, resets every FAILED entry of the queue to READY. The entry type is
		// chosen from the queue's type, and status and SkipIt are ignored.
		if(entryNo.toUpperCase().equals( "ALL" ))
		{
			if(queueRef instanceof ProcessingQueue )
			{
				resetAllEntries(queueRef, QueueEntry.class);
			}
			else
			{
				resetAllEntries(queueRef, ScheduleQueueEntry.class);
			}
			return;
		}
		if ( status != null )
		{
			// Changing an EXECUTING entry requires the queue to read as stopped first.
			if ( status.equals( "EXECUTING" ) )
			{
				if (!queueStopped(queueRef) )
				{
					throw new WTException( "You must stop the queue before changing the status on an executing entry" );
				}
			}
		} 

		// The number is parsed before the transaction opens, so a non-numeric value fails with
		// NumberFormatException and nothing changes.
		l = Long.parseLong(entryNo);

		trans = new Transaction();
		context = MethodContext.getContext(Thread.currentThread());
		if(context == null)
		{
			context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "resetEntries"));
			missing = true;
		}
		context.put( StandardQueueService.CLASSNAME, "QueueMonitorHelper.resetEntries" );
		try
		{
			trans.start();

			qsa = new QuerySpec(entryClass);
			qsa.appendSearchCondition(new SearchCondition(entryClass, "queueRef.key", SearchCondition.EQUAL,
						  PersistenceHelper.getObjectIdentifier(queueRef)));
			qsa.appendAnd();
			// With a status, the query is queue AND status AND number; without one, it is queue
			// AND number.
			if ( status != null )
			{
				qsa.appendSearchCondition (new SearchCondition( entryClass, "statusInfo.code", SearchCondition.EQUAL,
					status));
				qsa.appendAnd();
			}
			qsa.appendSearchCondition(new SearchCondition( entryClass, "entryNumber", SearchCondition.EQUAL, l ));
			enumeration = PersistenceServerHelper.manager.query(qsa);

			if(enumeration.hasMoreElements())
			{
				anEntry = (WtQueueEntry)enumeration.nextElement();
				if ( SkipIt )
				{
					anEntry.setStatusInfo( StatusInfo.newStatusInfo( "SKIP" ) );
				}
				else
				{
					anEntry.setStatusInfo(StatusInfo.newStatusInfo("READY"));
				}
				// An update failure is only logged, and the transaction still commits. The
				// QueueEntryListener is added only after a successful update.
				try
				{
					PersistenceServerHelper.manager.update(anEntry);
					Transaction.addTransactionListener( new QueueEntryListener( qRef.getName() ) );
				}
				catch (WTException e)
				{
					getLogger().error( "", e );
				}
			}
			else
			{ 
                // A missing entry is logged and not thrown, so the caller sees no failure.
                getLogger().error( "Reset failed: unable to find queue entry " + entryNo + ", status " + status );
			}
			trans.commit();
			trans = null;
		}
		finally
		{
			context.remove( StandardQueueService.CLASSNAME );
			if ( trans != null ) trans.rollback();
			if(missing)
				context.unregister();
		}
	}

	/**
	 * Update the queue entry from information found on the client machine.
	 * */

	@Deprecated
	public
	WtQueueEntry
	updateEntry(WtQueue queueRef, UpdateEntry update)
	{
		QuerySpec qsa;
		Enumeration	enumeration;
		long				l;
		WtQueueEntry aQEntry = null;
		Transaction trans = null;

		// A failed integrity check is only printed, and every later error is logged, so this
		// method never throws. It returns the entry found, or null when none is found. The
		// transaction commits only after the lock and the update succeed; otherwise finally rolls
		// it back.
		try
		{
			doDataIntegrityCheck();
		}
		catch (WTException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doModifyAccessCheck)
				queueCheckAccess( WtQueueEntry.class.getName(), AccessPermission.MODIFY );

			// convert number that is a string to a long
			l = Long.parseLong(update.getNumber());
			trans = new Transaction();
			try
			{
				trans.start();

				qsa = new QuerySpec(WtQueueEntry.class);
				qsa.appendSearchCondition(new SearchCondition(WtQueueEntry.class, "queueRef.key",
															  SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(queueRef)));
				qsa.appendAnd();
				qsa.appendSearchCondition(new SearchCondition(WtQueueEntry.class, "entryNumber",
															  SearchCondition.EQUAL, l));
				enumeration = PersistenceServerHelper.manager.query(qsa);
				if(enumeration.hasMoreElements())
				{
					aQEntry = (WtQueueEntry)enumeration.nextElement();
					try
					{
						PersistenceServerHelper.manager.lock( aQEntry );
						aQEntry = updateEntry(aQEntry, update);
						PersistenceServerHelper.manager.update(aQEntry);
						Transaction.addTransactionListener( new QueueEntryListener( queueRef.getName() ) );
						trans.commit();
						trans = null;
					}
					catch (WTException e)
					{
						getLogger().error( "", e );
					}
				}
				else if(getLogger().isDebugEnabled())
				getLogger().debug("** ERROR ** QueueMonitorHelper:updateEntry unable to locate entry");
			}
			finally
			{
				if ( trans != null ) trans.rollback();
			}
		}
		catch( Exception e )
		{
			getLogger().error( "", e );
		}
		return aQEntry;
	}

	WtQueueEntry
	updateEntry(WtQueueEntry anEntry, UpdateEntry update)
	throws WTException
	{
		String status = update.getStatus();
		// A null status leaves the entry unchanged. READY also resets the failure count to 0.
		// Nothing is persisted here; the caller updates the entry.
		if(status != null)
		{
			anEntry.setStatusInfo(StatusInfo.newStatusInfo(status));
			if(status.equals("READY"))
			{
				anEntry.setFailureCount( 0L );
			}
		}
		return anEntry;
	}

	/**
	* Utility method to facilitate an update of a WtQueueEntry
	* during admin functions.
	*/

	WtQueueEntry
	updateEntry(WtQueue queue, WtQueueEntry update )
	throws WTException
	{
		MethodContext	context;
		boolean			missing = false;
		Transaction		trans= null;
		WtQueueEntry	entry;
		WtQueueEntry	freshEntry;
		
		if(SessionServerHelper.manager.isAccessEnforced() && QueueMonitorHelper.doModifyAccessCheck)
			queueCheckAccess( WtQueueEntry.class.getName(), AccessPermission.MODIFY );

		// The stored entry is restored from the database using update's identity, and only the
		// status and schedule time are copied from update onto it. An entry that is currently
		// EXECUTING cannot be changed.
		entry = (WtQueueEntry)PersistenceServerHelper.manager.restore(update);
		String				desState = entry.getStatusInfo().getCode();

		if (desState.equals("EXECUTING"))
		{
			throw new WTException(" *ERROR* EXECUTING");
		}

		// Example: stored FAILED with update READY sets READY and resets the failure count to 0.
		// Equal codes leave the status untouched.
		if (!desState.equals(update.getStatusInfo().getCode() ))
		{  // only update when it changes
			entry.setStatusInfo(StatusInfo.newStatusInfo(update.getStatusInfo().getCode()));
			if (update.getStatusInfo().getCode().equals( "READY" ))
			{
				entry.setFailureCount( 0L );
			}
		}

		// copy the schedule time when it has changed
		if(entry instanceof ScheduleQueueEntry && update instanceof ScheduleQueueEntry )
		{
			// The schedule time is copied only when both objects are schedule entries and the
			// times differ.
			if(!(((ScheduleQueueEntry)entry).getScheduleTime()).equals( ((ScheduleQueueEntry)update).getScheduleTime()))
			{
				try
				{
					((ScheduleQueueEntry)entry).setScheduleTime(((ScheduleQueueEntry)update).getScheduleTime());
				}
				catch (Exception e)
				{
					throw new WTException( e );
				}
			}
		}

		context = MethodContext.getContext(Thread.currentThread());
		if(context == null)
		{
			context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "updateEntry"));
			missing = true;
		}
		context.put(StandardQueueService.CLASSNAME, "QueueMonitorHelper.updateEntry");

		try
		{
			trans = new Transaction();
			trans.start();
			Transaction.addTransactionListener( new QueueEntryListener ( queue.getName() ) );
			PersistenceServerHelper.manager.lock( entry );
			PersistenceServerHelper.manager.update( entry );
			trans.commit();
			trans = null;
			// After the commit, the method returns a freshly restored copy. A failure of that
			// restore is rethrown as WTException even though the change has already committed.
			freshEntry = (WtQueueEntry)PersistenceServerHelper.manager.restore(entry);
		}
		catch (Exception e)
		{
			throw new WTException( e );
		}
		finally
		{
			if ( trans != null )
				trans.rollback();
			context.remove(StandardQueueService.CLASSNAME);

			if ( missing )
				context.unregister();
		}
		return freshEntry;
	}

	void
	resetEntriesSQ(ScheduleQueue sqRef )
	  throws WTException
	{
        getLogger().info("Reset schedule queue " + sqRef);
		// Sets every FAILED schedule entry of the queue back to READY.
		resetAllEntries(sqRef, ScheduleQueueEntry.class);
	}

	/**
	* This method will set the state of all entries in the failed state to
	* ready.
	**/

	void
	resetAllEntries(WtQueue rQueue, Class<?> queueClass)
	throws WTException
	{
		// Uses FAILED as the state to reset. queueClass is the entry class that gets queried.
		resetAllEntries( rQueue, queueClass, "FAILED");
	}

	/**
	* This method will set the state of all entries in the passed state to
	* ready.
	**/

	void
	resetAllEntries(WtQueue queueRef, Class<?> queueClass, String state )
	  throws WTException
	{
		QuerySpec		qsa;
		Enumeration enumeration;
		WtQueueEntry aQEntry;
		Transaction trans;
		MethodContext	context;
		boolean			missing = false;

		trans = new Transaction();
		context = MethodContext.getContext(Thread.currentThread());
		if(context == null)
		{
			context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "resetAllEntries"));
			missing = true;
		}
		context.put(StandardQueueService.CLASSNAME, "QueueMonitorHelper.resetAllEntries");
		try
		{
			trans.start();
			// Queries entries of queueClass for this queue in the given state and sets each one to
			// READY, leaving the failure count as it is. A failed update of one entry is logged,
			// the rest continue, and the transaction still commits. No access check is made here.
			qsa = new QuerySpec(queueClass);
			qsa.appendSearchCondition(new SearchCondition(queueClass, "queueRef.key", SearchCondition.EQUAL,
														  PersistenceHelper.getObjectIdentifier(queueRef)));
			qsa.appendAnd();

			qsa.appendSearchCondition(new SearchCondition(queueClass, "statusInfo.code", SearchCondition.EQUAL,
														  state));

			enumeration = PersistenceServerHelper.manager.query(qsa);

			while (enumeration.hasMoreElements())
			{
				aQEntry = (WtQueueEntry)enumeration.nextElement();
				aQEntry.setStatusInfo(StatusInfo.newStatusInfo("READY"));
				try
				{
					PersistenceServerHelper.manager.update(aQEntry);
				}
				catch (WTException e)
				{
					getLogger().error( "", e );
				}
			}
			trans.commit();
			trans = null;
		}
		finally
		{
			context.remove(StandardQueueService.CLASSNAME);
			if(trans != null)
				trans.rollback();
			if(missing)
				context.unregister();
		}
	}

	/**
	* Call this method when the server is being shutdown. It will set all queues
	* of this queue group to stopped.
	**/

	void
	fastShutdown()
	  throws WTException
	{
		String					stoppedState;
		List	names;
		Enumeration	hosts;
		String[]					strings;
		ArrayExpression				ae;
		String						theHost;
		MethodContext		context;
		boolean				missing = false;
		Transaction			trans;
		ClassAttribute		classAttribute1;
		ClassAttribute		classAttribute2;
		ConstantExpression	constExpr;

		boolean				useDefault = false;
		// Without a configured queue group, nothing is updated. Every host goes into an IN list
		// except "default", which adds an executionHost IS NULL test joined with OR. For example,
		// group "default, node1" gives executionHost IN ('node1') OR executionHost IS NULL. Every
		// host lands in one of the two parts, so the where clause is never empty.
		hosts = getQueueGroup();
		if(hosts != null && hosts.hasMoreElements())
		{
			ae = null;
			names = new ArrayList<>();
			while (hosts.hasMoreElements())
			{
				theHost = (String) hosts.nextElement();
				if(theHost.equals(DEFAULT))
				{
					useDefault = true;
				}
				else
				{
					names.add(theHost);
				}
			}
			if(names.size() > 0)
			{
				strings = (String[])names.toArray( new String[names.size()]);
				ae = new ArrayExpression(strings);
			}
			stoppedState = "STOPPED";
	
			trans = new Transaction();
			context = MethodContext.getContext(Thread.currentThread());
			if(context == null)
			{
				context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "fastShutdown"));
				missing = true;
			}
			context.put(StandardQueueService.CLASSNAME, "QueueMonitorHelper.fastShutdown");
			try
			{
				trans.start();
	
				// DO A BULK UPDATE
				classAttribute1 = new ClassAttribute(ProcessingQueue.class, "queueState");
				classAttribute2 = new ClassAttribute(ProcessingQueue.class, "executionHost");
				constExpr = new ConstantExpression(stoppedState);
				UpdateColumnExpression[]	updateColumnExpression = new UpdateColumnExpression[1];
				updateColumnExpression[0] = new UpdateColumnExpression(classAttribute1, constExpr);
	
				UpdateBatchSpec	updateBatchSpec = new UpdateBatchSpec();
				updateBatchSpec.setTarget(new ClassTableExpression(ProcessingQueue.class));
				updateBatchSpec.setUpdateColumns(updateColumnExpression);
	
				CompositeWhereExpression wc = new CompositeWhereExpression();
				if(ae != null)
					wc.append(new SearchCondition(classAttribute2, SearchCondition.IN, ae));
				if(useDefault)
				{
					if(ae != null)
						wc.setOperator(LogicalOperator.OR);
					wc.append(new SearchCondition(classAttribute2, SearchCondition.IS_NULL));
				}
				updateBatchSpec.setWhere(wc);
				PersistenceServerHelper.manager.execute(updateBatchSpec);
	
				classAttribute1 = new ClassAttribute(ScheduleQueue.class, "queueState");
				classAttribute2 = new ClassAttribute(ScheduleQueue.class, "executionHost");
				updateColumnExpression = new UpdateColumnExpression[1];
				updateColumnExpression[0] = new UpdateColumnExpression(classAttribute1, constExpr);
	
				updateBatchSpec = new UpdateBatchSpec();
				updateBatchSpec.setTarget(new ClassTableExpression(ScheduleQueue.class));
				updateBatchSpec.setUpdateColumns(updateColumnExpression);
	
				wc = new CompositeWhereExpression();
				if(ae != null)
					wc.append(new SearchCondition(classAttribute2, SearchCondition.IN, ae));
				if(useDefault)
				{
					if(ae != null)
						wc.setOperator(LogicalOperator.OR);
					wc.append(new SearchCondition(classAttribute2, SearchCondition.IS_NULL));
				}
				updateBatchSpec.setWhere(wc);
				PersistenceServerHelper.manager.execute(updateBatchSpec);
	
				trans.commit();
				trans = null;
			}
			catch (Exception e)
			{
				throw new WTException( e );
			}
			finally
			{
				context.remove(StandardQueueService.CLASSNAME);
				if(trans != null)
					trans.rollback();
				if(missing)
					context.unregister();
			}
		} // end if have Enumeration
	} // end method fastShutdown

	/**
	A listener that records a queue state change from one state to another.
	**/

	static
	class
	QueueStateListener
	extends
	QueueModificationListener
	{
		/**
		 * Holds the queue name and the from and to states; notifyCommit only delegates to the
		 * superclass.
		 */
		final String	q_name;
		final String	to;
		final String	from;
		QueueStateListener( String name, String f, String t )
		{
			super(name);
			q_name = name;
			from = f;
			to = t;
		}

		@Override
		public
		void
		notifyCommit()
		{
			super.notifyCommit();
		}
	}
	
	/**
	 * Find out if the passed queue name is already in use, ignoring case.
	 * */
	@Deprecated
	boolean
	duplicateQueueName(String qName, Class<?> queueClass)
	throws WTException
	{
		// Matches names ignoring case.
		return duplicateQueueName( qName, queueClass, false);
	}
	

	/**
	 * Find out if the passed queue name is already in use based on the state of
	 * the <b>case</b> arg.
	 * */
	boolean
	duplicateQueueName(String qName, Class<?> queueClass, boolean matchCase)
	throws WTException
	{
		QuerySpec		qs;
		boolean			exsits = false;
		MethodContext	context;
		boolean			missing = false;
		Enumeration<ProcessingQueue> enumeration;
		Enumeration<ScheduleQueue> enumeration2;

		context = MethodContext.getContext(Thread.currentThread());
		try
		{
			if(context == null)
			{
				context = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "duplicateQueueName"));
				missing = true;
			}
			// Only ProcessingQueue and ScheduleQueue are accepted, compared by class identity, so
			// a subclass or any other type throws. Only the name column is selected, and matchCase
			// is passed to the search condition.
			if(queueClass == ProcessingQueue.class)
			{
				qs = new QuerySpec(ProcessingQueue.class);
				qs.appendSelectAttribute( "name", 0, false );
				qs.appendWhere(new SearchCondition(queueClass,"name",SearchCondition.EQUAL, qName, matchCase ), 0);
				enumeration = PersistenceServerHelper.manager.query(qs);
				if(enumeration.hasMoreElements())
					exsits = true;
			}
			else if(queueClass == ScheduleQueue.class)
			{
				qs = new QuerySpec(ScheduleQueue.class);
				qs.appendSelectAttribute( "name", 0, false );
				qs.appendWhere(new SearchCondition(queueClass,"name",SearchCondition.EQUAL, qName, matchCase ), 0);
				enumeration2 = PersistenceServerHelper.manager.query(qs);
				if(enumeration2.hasMoreElements())
					exsits = true;
			}
			else
			{
				throw new WTException("Unknow Queue type");
			}
		}
		finally
		{
			if(missing)
				context.unregister();
		}
		return exsits;
	}
	
	/**
	 * When enabled, report a call into the queue data that comes from outside
	 * the runtime and queue code: dump the stack and/or throw an exception.
	 */
	
	void
	doDataIntegrityCheck()
	throws WTException
	{
		StackTraceElement[] stack;
		StackTraceElement	frame;
		boolean				notSupport = false;
		/**
		 * Do not impact the performance of the system if not turned on.
		 * */
		if( dataIntegrityStack || dataIntegrityException)
		{
			// Walks the current stack from its top. A frame passes when its text begins with
			// "java", "sun" or "wt.queue", so "javax" frames pass too. The first other frame is
			// printed and ends the walk. Then the flags decide the outcome: a stack dump, an
			// exception, or both.
			stack = Thread.currentThread().getStackTrace();
			for(int x=0; x<stack.length; x++)
			{
				frame = stack[x];
				String className = frame.toString();
				if(className.startsWith("java") || className.startsWith("sun") ||
				   className.startsWith("wt.queue"))
				{
					// Frames from the runtime and the queue code are allowed.
				}
				else
				{
					System.out.println("Unsupported operation triggered by stack frame[" + x + "] " + className );
					notSupport = true;
					break;
				}
			}
			if(notSupport && dataIntegrityStack)
				Thread.dumpStack();
			if(notSupport && dataIntegrityException)
				throw new WTException(new UnsupportedOperationException("Direct manipulation of queue data is not allowed!"));
		}
	}

	// Use the queue thread's logger when running on a queue thread
	Logger
	getLogger()
	{
		Thread thread;
		
		thread = Thread.currentThread();
		// Log output from work on a queue thread therefore follows that thread's own logger.
		if(thread instanceof WtQueueThread)
		{
			return ((WtQueueThread)thread).getLogger();
		}
		else
		{
			return defaultLogger;
		}
	}

	static
	Logger
	getLogger(Class<?> className, String name)
	{
		Thread 			thread;
		WtQueueThread	queueThread;
		
		thread = Thread.currentThread();
		// Off a queue thread, the class and name are ignored and the default logger is returned.
		if(thread instanceof WtQueueThread)
		{
			queueThread = (WtQueueThread)thread;
			return queueThread.getLogger(className.getName(), name);
		}
		else
		{
			return defaultLogger;
		}
	}
}
