package wt.queue;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import wt.access.AccessPermission;
import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.pom.ObjectIsStaleException;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.query.ClassTableExpression;
import wt.query.KeywordExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.StandardManagerServiceEvent;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * StandardQueueService maintains a process queue list which provide an asynchronus processing facility mechanism.
 */
public class StandardQueueService extends StandardManager implements QueueService, Serializable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = StandardQueueService.class.getName();

	private static final long DEFAULT_INTERVAL;
	private static boolean EXECUTE_QUEUES;
	private static int MAX_PROCESS_QUEUES;
	private static int MAX_SCHEDULE_QUEUES;
	
    private StandardQueueMonitor standardQueueMonitor = null;

	private CompositeQueueDataBean compositeQueueDataBean;

	private transient Thread standardQueueMonitorThread;
	private transient QueueMonitorHelper queueMonitorHelper;
	
	private transient AllManagersStartedEventListener allManagersStartedListener;
	private static final String Q_RESOURCE = "wt.queue.queueResource";
	private static final String PROCESS_Q = "ProcessQueue";
	private static final String SCHEDULE_Q = "ScheduleQueue";
	private static final String DEFAULT = "default";

	public static final String COMMON_PROCESS_QUEUE = "commonProcessQueue";
	public static final String COMMON_SCHEDULE_QUEUE = "commonScheduleQueue";

	// Flags to Trigger Logging of DB change PreOperations
	private static final boolean dataIntegrityStack;
	private static final boolean dataIntegrityException;
	private static final boolean doCreateAccessCheck;
	private static final boolean doModifyAccessCheck;
	
	private final AtomicBoolean allServicesStarted = new AtomicBoolean(false);

	private Logger logger;
	
	static {
		// Any failure while reading these properties makes class initialisation fail. After that,
		// the class cannot be used in this JVM.
		try {
			WTProperties properties = WTProperties.getLocalProperties();

			// This value is read in seconds as configured, with a default of 300.
			DEFAULT_INTERVAL = properties.getProperty("wt.queue.defaultInterval", 300);
			EXECUTE_QUEUES = properties.getProperty("wt.queue.executeQueues", true);
			// Default max is 50 for processing queues an 40 for schedule queues
			MAX_PROCESS_QUEUES = properties.getProperty("wt.queue.max.processQueues", 50);
			MAX_SCHEDULE_QUEUES = properties.getProperty("wt.queue.max.scheduleQueues", 40);

			dataIntegrityStack = properties.getProperty("wt.queue.dataIntegrityStack", false);
			dataIntegrityException = properties.getProperty("wt.queue.dataIntegrityException", false);
			doCreateAccessCheck = properties.getProperty("wt.queue.doCreateAccessCheck", true);
			doModifyAccessCheck = properties.getProperty("wt.queue.doModifyAccessCheck", true);

		} catch (Throwable exception) {
			System.err.println("Error initializing " + StandardQueueService.class.getName());
			exception.printStackTrace(System.err);
			throw new ExceptionInInitializerError(exception);
		}
	}

	/**
	 * get the concrete sub clas name of this object
	 *
	 * @return String
	 *
	 */
	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * newStandardQueueService. Invoke initializer.
	 */
	public static StandardQueueService newStandardQueueService() throws WTException {
		StandardQueueService ss = new StandardQueueService();
		ss.initialize();
		return ss;
	}

	/**
	 * Perform any service startup processes. All database intensive tasks are completed here.
	 */
	@Override
	protected void performStartupProcess() throws ManagerException {
	    try {
	        // The logger is assigned here and not at construction. Any service method called
	        // before startup would throw NullPointerException on the logger.
	        logger = QueueLogger.getQueueLogger(CLASSNAME, "logger").getLogger();
	    } catch (Exception e) {
		    e.printStackTrace();
		    throw new ManagerException(this, e);
	    }
	    queueMonitorHelper = new QueueMonitorHelper(this);
	    registerDataIntegrityListeners();
	    // The common-queue listener is registered before the started-flag listener. If events are
	    // delivered in registration order, the common queues are created before allServicesStarted
	    // is set, and they are therefore not started synchronously by createQueue.
	    getManagerService().addEventListener(new CommonQueues(CLASSNAME),
			    StandardManagerServiceEvent.generateEventKey("ALL_SERVICES_STARTED"));

	    this.allManagersStartedListener = new AllManagersStartedEventListener(CLASSNAME);

	    getManagerService()
			    .addEventListener(allManagersStartedListener,
							    StandardManagerServiceEvent.generateEventKey("ALL_SERVICES_STARTED"));
		
	    // The monitor is built here but its thread is only started by the ALL_SERVICES_STARTED
	    // listener, so no entry runs before every service is up.
	    if (executeQueues()) {
		    try {
			    compositeQueueDataBean = new CompositeQueueDataBean();
			    Notifier.getNotifier();

			    standardQueueMonitor = new StandardQueueMonitor();
			    standardQueueMonitorThread = new Thread(standardQueueMonitor, "StandardQueueMonitor");
		    } catch (Exception e) {
			    e.printStackTrace();
			    throw new ManagerException(this, e);
		    }
	    }
		
	}

	/**
	 * Return all queues in an enumerated list.
	 */
	@Override
	public Enumeration queues() throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< get all queues");
		return queueMonitorHelper.queues();
	}

	/**
	 * Return all active queues in an enumerated list for either ProcessingQueue Class or
	 * ScheduleQueue Class specified by the queueType parameter
	 */
	@Override
	public Enumeration queues(Class queueType) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< get all queues of type " + queueType);
		return queueMonitorHelper.activeQueues(queueType);
	}

	/**
	 * Returns a ProcessingQueue by the name queueName
	 */
	@Override
	public ProcessingQueue getQueue(String queueName) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< get queue " + queueName);
		return (ProcessingQueue) QueueMonitorHelper.getWtQueue(queueName, ProcessingQueue.class);
	}

	/**
	 * Return queue by name and type
	 */
	@Override
	public WtQueue getQueue(String queueName, Class queueType) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< get queue " + queueName + " type " + queueType);
		return QueueMonitorHelper.getWtQueue(queueName, queueType);
	}

	/**
	 * startAllQueues. Iterates thru the process and schedule queue lists and attempts to start all queues
	 */
	@Override
	public void startAllQueues() throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< start all queues ");
		Enumeration queueList = queues();
		while (queueList.hasMoreElements()) {
			startQueue((ProcessingQueue) queueList.nextElement());
		}
		Enumeration scheduleQueues = queues(ScheduleQueue.class);

		while (scheduleQueues.hasMoreElements()) {
			startQueue((ScheduleQueue) scheduleQueues.nextElement());
		}
	}

	/**
	 * stopAllQueues. Iterates thru the process and schedule queue lists and attempts to stop all queues
	 */
	@Override
	public void stopAllQueues() throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< stop all queues ");
		Enumeration queueList = queues();
		while (queueList.hasMoreElements()) {
			stopQueue((ProcessingQueue) queueList.nextElement());
		}
		Enumeration scheduleQueues = queues(ScheduleQueue.class);

		while (scheduleQueues.hasMoreElements()) {
			stopQueue((ScheduleQueue) scheduleQueues.nextElement());
		}
	}

	/**
	 * Enable / Disable processing of all future Entries by the Queue Monitor
	 */
	@Override
	public ProcessingQueue enableQueue(ProcessingQueue queue, boolean setting) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< enable queue " + queue.getName() + " value " + setting);
		queueMonitorHelper.setQueueEnabled(queue, setting);
		// get fresh version of queue & return it.
		return (ProcessingQueue) QueueMonitorHelper.getWtQueue(queue, false);
	}

	/**
	 * Enable / Disable processing of all future Entries by the Queue Monitor
	 */
	@Override
	public ScheduleQueue enableQueue(ScheduleQueue queue, boolean setting) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< enable queue " + queue.getName() + " value " + setting);
		queueMonitorHelper.setQueueEnabled(queue, setting);
		// get fresh version of queue & return it.
		return (ScheduleQueue) QueueMonitorHelper.getWtQueue(queue, false);
	}

	/**
	 * Create a process queue on the default execution host
	 *
	 * @param newQueueName
	 *            java.lang.String contains new queue name to be added to database.
	 */
	@Override
	public ProcessingQueue createQueue(String newQueueName) throws WTException {
		return (ProcessingQueue) createQueue(PROCESS_Q, newQueueName, DEFAULT, false);
	}

	/**
	 * Create a schedule queue on the default execution host
	 *
	 * @param newQueueName
	 *            java.lang.String contains new queue name to be added to database.
	 */
	@Override
	public ScheduleQueue createScheduleQueue(String newQueueName) throws WTException {
		return (ScheduleQueue) createQueue(SCHEDULE_Q, newQueueName, DEFAULT, false);
	}

	/**
	 * deleteQueue. delete a queue from the database if it exists
	 *
	 * @param targetQueue
	 *            the queue to be deleted
	 */
	@Override
	public ProcessingQueue deleteQueue(ProcessingQueue targetQueue) throws WTException {
		// The principal is fetched and the result is discarded, so a call without a valid session
		// fails here, before anything is deleted.
		SessionHelper.manager.getPrincipal();
		if (logger.isDebugEnabled()) logger.debug("<< delete queue " + targetQueue.getName());
		return (ProcessingQueue) queueMonitorHelper.deleteQueue(targetQueue);
	}

	/**
	 * deleteQueue. delete a queue from the database if it exists
	 *
	 * @param targetQueue
	 *            the queue to be deleted
	 */
	@Override
	public ScheduleQueue deleteQueue(ScheduleQueue targetQueue) throws WTException {
		SessionHelper.manager.getPrincipal();
		if (logger.isDebugEnabled()) logger.debug("<< delete queue " + targetQueue.getName());
		return (ScheduleQueue) queueMonitorHelper.deleteQueue(targetQueue);
	}

	/**
	 * Checks to see if queue is active
	 *
	 * @See WTQueue
	 * @Deprecated use QueueMonitorHelper.isActive
	 */
	@Override
	@Deprecated
	public boolean isActive(ProcessingQueue theQueue) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< isActive queue " + theQueue.getName());
		return queueMonitorHelper.isActive(theQueue);
	}

	/**
	 * Checks to see if schedule queue is active
	 *
	 * @See WTQueue
	 * @Deprecated
	 */
	@Override
	@Deprecated
	public boolean isActive(ScheduleQueue theQueue) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< isActive queue " + theQueue.getName());
		return queueMonitorHelper.isActive(theQueue);
	}

	/**
	 * Get polling interval the queue
	 *
	 * @See WTQueue
	 * @Deprecated use WtQueue.getInterval
	 */
	@Override
	@Deprecated
	public long getInterval(ProcessingQueue theQueue) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< getInterval queue " + theQueue.getName());
		return ((ProcessingQueue) QueueMonitorHelper.getWtQueue(theQueue.getName(), ProcessingQueue.class))
				.getInterval();
	}

	/**
	 * Start the queue if it is stopped or inactive,
	 *
	 * @param theQueue
	 *            The queue to be started.
	 * @See WTQueue
	 */
	@Override
	public ProcessingQueue startQueue(ProcessingQueue theQueue) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< start queue " + theQueue.getName());
		queueMonitorHelper.startQueue(theQueue);
		return (ProcessingQueue) QueueMonitorHelper.getWtQueue(theQueue, false);
	}

	/**
	 * Start the queue if it is stopped or inactive,
	 *
	 * @param theQueue
	 *            The queue to be started.
	 * @See WTQueue
	 */
	@Override
	public ScheduleQueue startQueue(ScheduleQueue theQueue) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< start queue " + theQueue.getName());
		queueMonitorHelper.startQueue(theQueue);
		return (ScheduleQueue) QueueMonitorHelper.getWtQueue(theQueue, false);
	}

	/**
	 * Stop the queue if it is active,
	 *
	 * @param theQueue
	 *            The queue to be stopped.
	 * @See WTQueue
	 */
	@Override
	public ProcessingQueue stopQueue(ProcessingQueue theQueue) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< stop queue " + theQueue.getName());
		queueMonitorHelper.stopQueue(theQueue);
		return (ProcessingQueue) QueueMonitorHelper.getWtQueue(theQueue, false);
	}

	/**
	 * Stop the queue if it is active,
	 *
	 * @param theQueue
	 *            The queue to be stopped.
	 * @See WTQueue
	 */

	@Override
	public ScheduleQueue stopQueue(ScheduleQueue theQueue) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< stop queue " + theQueue.getName());
		queueMonitorHelper.stopQueue(theQueue);
		return (ScheduleQueue) QueueMonitorHelper.getWtQueue(theQueue, false);
	}

	/**
	 * reset the polling interval for queue
	 *
	 * @param theQueue
	 *            wt.queue.ProcessingQueue The queue to be set
	 *            <p/>
	 *            The new interval is updated in the database.
	 * @Deprecated use WtQueue.setInterval
	 */

	@Override
	@Deprecated
	public ProcessingQueue setInterval(final ProcessingQueue theQueue, final long interval) throws WTException {
		return setInterval(theQueue, interval, 1);
	}

	public ProcessingQueue setInterval(final ProcessingQueue theQueue, final long interval, int maxRecurse)
			throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< setInterval queue " + theQueue.getName());
		try {
			theQueue.setInterval(interval);
			theQueue.update();
		} catch (WTException e) {
			// A stale object gets one retry on a refreshed copy. The public overload passes
			// maxRecurse 1, however, so with that entry point the first staleness is rethrown
			// rather than retried.
			if (e.getNestedThrowable() instanceof ObjectIsStaleException || e instanceof ObjectIsStaleException) {
				if (maxRecurse >= 1) throw e;
				if (logger.isTraceEnabled())
					logger.trace("<< setInterval queue object " + theQueue.getName() + " is stale, refresh & recurse");
				setInterval((ProcessingQueue) theQueue.refresh(), interval, 1);
			} else {
				throw e;
			}
		}
		// After a successful retry, the copy fetched here is looked up from the original, now
		// stale, argument and not from the refreshed queue.
		return (ProcessingQueue) QueueMonitorHelper.getWtQueue(theQueue, false);
	}

	/**
	 * delete all entries from queue
	 *
	 * @param theQueue
	 *            The queue to be cleared
	 */
	@Override
	public void deleteEntries(ProcessingQueue theQueue) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< deleteEntries queue " + theQueue.getName());
		queueMonitorHelper.deleteEntries(theQueue);
	}

	/**
	 * delete all entries from queue
	 *
	 * @param theQueue
	 *            The queue to be cleared
	 */
	@Override
	public void deleteEntries(ScheduleQueue theQueue) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< deleteEntries queue " + theQueue.getName());
		queueMonitorHelper.deleteEntries(theQueue);
	}

	/**
	 * delete all entries from queue by status
	 *
	 * @param theQueue
	 *            The queue to be cleared
	 */
	@Override
	public void deleteEntries(final ProcessingQueue theQueue, final String status) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< deleteEntries queue " + theQueue.getName() + " with status " + status);
		queueMonitorHelper.deleteEntries(theQueue, status);
	}

	/**
	 * delete all entries from Schedule queue by status
	 *
	 * @param theQueue
	 *            The queue to be cleared
	 */
	@Override
	public void deleteEntries(final ScheduleQueue theQueue, final String status) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< deleteEntries queue " + theQueue.getName() + " with status " + status);
		queueMonitorHelper.deleteEntries(theQueue, status);
	}

	/**
	 * get all queue entries
	 *
	 * @param queue
	 *            The queue to be queried
	 */
	@Override
	public Enumeration queueEntries(final ProcessingQueue queue) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< get queue entries " + queue.getName());

		return queueMonitorHelper.queueEntries(queue);
	}

	/**
	 * get all queue entries
	 *
	 * @param queue
	 *            The queue to be queried
	 */
	@Override
	public Enumeration queueEntries(final ScheduleQueue queue) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< get queue entries " + queue.getName());

		return queueMonitorHelper.queueEntries(queue);
	}

	/**
	 * get queue entries by status
	 *
	 * @param queue
	 *            The queue to be queried
	 */
	@Override
	public Enumeration queueEntries(final ProcessingQueue queue, final String status) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< get queue entries " + queue.getName() + " with status " + status);
		return queueMonitorHelper.queueEntries(queue, status);
	}

	/**
	 * get queue entries by status codes
	 *
	 * @param queue
	 *            The queue to be queried
	 */
	@Override
	public Enumeration queueEntries(final ProcessingQueue queue, final Vector statusCodes) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< get queue entries " + queue.getName() + " with status codes " + statusCodes);
		return queueMonitorHelper.queueEntries(queue, statusCodes);
	}

	/**
	 * get queue entries by status
	 *
	 * @param queue
	 *            The queue to be queried
	 */
	@Override
	public Enumeration queueEntries(final ScheduleQueue queue, final String status) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< get queue entries " + queue.getName() + " with status " + status);
		return queueMonitorHelper.queueEntries(queue, status);
	}

	/**
	 * startProcessing. Only logs the name of the queue's notification lock.
	 *
	 * @param theQueue
	 *            the queue to be processed
	 * @Deprecated
	 */
	@Override
	@Deprecated
	public void startProcessing(final ProcessingQueue theQueue) throws WTException {
		if (theQueue != null) {
			// The lock name is only built for logging. No notification is sent.
			String lockName = "\"" + "process" + theQueue.getName() + "\"";
			if (logger.isDebugEnabled())
				logger.debug("<< StandardQueueService startProcessing called, notify on " + lockName);
		}
	}

	/**
	 * startProcessing. Only logs the name of the queue's notification lock.
	 *
	 * @param theQueue
	 *            the queue to be processed
	 * @throws WTException
	 */
	@Deprecated
	void startProcessing(final ScheduleQueue theQueue) throws WTException {
		if (theQueue != null) {
			String lockName = "\"" + "process" + theQueue.getName() + "\"";
			if (logger.isDebugEnabled())
				logger.debug("<< StandardQueueService startProcessing called, notify on " + lockName);
		}

	}

	/**
	 * set the executionHost for the passed in queue; refreshes the queue if a transaction was active.
	 *
	 * @param theQueue
	 *            The queue to be updated
	 */
	@Override
	public ProcessingQueue setQueueExecutionHost(final ProcessingQueue theQueue, final String flag)
			throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< set queue execution host " + theQueue.getName() + " host " + flag);
		ProcessingQueue q = (ProcessingQueue) queueMonitorHelper.setQueueExecutionHost(theQueue, flag);

		// if there was a transaction, the get a fresh copy.
		if (q.transactionActive) {
			q.transactionActive = false;
			return (ProcessingQueue) PersistenceHelper.manager.refresh(q);
		}
		return (ProcessingQueue) QueueMonitorHelper.getWtQueue(q, false);
	}

	/**
	 * set the executionHost for the passed in queue; refreshes the queue if a transaction was active.
	 *
	 * @param theQueue
	 *            The queue to be updated
	 */
	@Override
	public ScheduleQueue setQueueExecutionHost(final ScheduleQueue theQueue, final String flag) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< set queue execution host " + theQueue.getName() + " host " + flag);
		ScheduleQueue q = (ScheduleQueue) queueMonitorHelper.setQueueExecutionHost(theQueue, flag);

		// if there was a transaction, the get a fresh copy.
		if (q.transactionActive) {
			q.transactionActive = false;
			return (ScheduleQueue) PersistenceHelper.manager.refresh(q);
		}
		return (ScheduleQueue) QueueMonitorHelper.getWtQueue(q, false);
	}

	/**
	 * Create a process queue on the given execution host
	 *
	 * @param newQueueName
	 *            java.lang.String contains new queue name to be added to database.
	 * @param newExecutionHost
	 *            java.lang.String contains new executionHost for queue
	 */
	@Override
	public ProcessingQueue createQueue(String newQueueName, String newExecutionHost) throws WTException {
		return (ProcessingQueue) createQueue(PROCESS_Q, newQueueName, newExecutionHost, false);
	}

	/**
	 * Create a schedule queue on the given execution host
	 *
	 * @param newQueueName
	 *            java.lang.String contains new queue name to be added to database.
	 */
	@Override
	public ScheduleQueue createScheduleQueue(String newQueueName, String newExecutionHost) throws WTException {
		return (ScheduleQueue) createQueue(SCHEDULE_Q, newQueueName, newExecutionHost, false);
	}

	/**
	 * resetQueueEntry - Resets a queue entry.
	 */
	@Override
	public void resetQueueEntry(final ProcessingQueue theQueue, final String entryNumber) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< reset queue entry " + theQueue.getName() + " number " + entryNumber);
		queueMonitorHelper.resetEntriesPQ(theQueue, entryNumber);
	}

	/**
	 * resetQueueEntry - Resets a queue entry.
	 */
	@Override
	public void resetQueueEntry(final ScheduleQueue theQueue, final String entryNumber) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< reset queue entry " + theQueue.getName() + " number " + entryNumber);
		queueMonitorHelper.resetEntriesSQ(theQueue, entryNumber);
	}

	/**
	 * resetQueueEntry - Resets a queue entry.
	 */
	public void resetQueueEntry(final ProcessingQueue theQueue, final String entryNumber, boolean retryErrored)
			throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< reset queue entry " + theQueue.getName() + " number " + entryNumber);
		queueMonitorHelper.resetEntries(theQueue, ProcessingQueue.class, QueueEntry.class, entryNumber, null,
				retryErrored);
	}

	/**
	 * resetQueueEntry - Resets a queue entry.
	 */
	public void resetQueueEntry(final ScheduleQueue theQueue, final String entryNumber, boolean retryErrored)
			throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< reset queue entry " + theQueue.getName() + " number " + entryNumber);
		queueMonitorHelper.resetEntries(theQueue, ScheduleQueue.class, ScheduleQueueEntry.class, entryNumber, null,
				retryErrored);
	}

	/**
	 * resetQueueEntry - Resets the entries of the schedule queue.
	 */
	@Override
	public void resetQueueEntry(final ScheduleQueue theQueue) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("<< reset queue entries " + theQueue.getName());
		queueMonitorHelper.resetEntriesSQ(theQueue);
	}

	/**
	 * deletes a queue entry
	 */
	@Override
	public void deleteEntry(final QueueInfo queueInfo, final QueueEntryInfo entryInfo) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< delete queue entry " + queueInfo.getName() + " number " + entryInfo.getEntryNumber()
					+ ", target class " + entryInfo.getTargetClass() + ", target method "
					+ entryInfo.getTargetMethod());
		queueMonitorHelper.deleteEntry(queueInfo, entryInfo);
	}

	/**
	 * deletes a queue entry
	 */
	@Override
	public void deleteEntry(WtQueue queue, WtQueueEntry queueEntry) throws WTException {
		deleteEntry(new QueueInfo(queue), new QueueEntryInfo(queueEntry));
	}

	/**
	 * update params of a queue entry
	 *
	 * @throws WTException
	 */
	@Override
	public WtQueueEntry updateQueueEntry(final WtQueue queue, final UpdateEntry updateEntry) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< update queue entry " + queue.getName() + " number " + updateEntry.getNumber());
		return queueMonitorHelper.updateEntry(queue, updateEntry);
	}

	/**
	 * update params of a queue entry
	 *
	 * @throws WTException
	 */
	@Override
	public WtQueueEntry updateQueueEntry(final WtQueue queue, final WtQueueEntry entry) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< update queue entry " + queue.getName() + " number " + entry.getEntryNumber());
		return queueMonitorHelper.updateEntry(queue, entry);
	}

	/**
	 * setPollingInterval - set the polling internval of the queue to the value specified. Only processing queues
	 * are updated.
	 *
	 * @param queue
	 *            The queue to be set
	 * @param pollingIntervalStringValue
	 *            the new polling interval of the queue
	 */
	@Override
	@Deprecated
	public WtQueue setPollingInterval(final WtQueue queue, final String pollingIntervalStringValue) throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< set queue polling interval " + queue.getName() + " value " + pollingIntervalStringValue);
		if (queue instanceof ProcessingQueue) {
			// Only processing queues get the new interval. Any other queue type falls through and
			// is returned without change.
			Long pollingInterval = new Long(pollingIntervalStringValue);
			((ProcessingQueue) queue).setInterval(pollingInterval.longValue());
			queue.update();

		}
		// if there was a transaction, the get a fresh copy.
		if (queue.transactionActive) {
			queue.transactionActive = false;
			return (WtQueue) PersistenceHelper.manager.refresh(queue);
		}
		return QueueMonitorHelper.getWtQueue(queue, false);
	}

	/**
	 * setSuspendDuration - set the suspend duration of the queue.
	 *
	 * @param queue
	 *            The queue to be set
	 * @param suspendDurationStringValue
	 *            the new suspend duration of the queue
	 */
	@Override
	public WtQueue setSuspendDuration(final WtQueue queue, final String suspendDurationStringValue)
			throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< set queue suspend duration " + queue.getName() + " duration "+suspendDurationStringValue);
		if (SessionServerHelper.manager.isAccessEnforced() && doModifyAccessCheck) QueueMonitorHelper
				.queueCheckAccess(WtQueue.class.getName(), AccessPermission.MODIFY);
		// Long parsing throws NumberFormatException on a null or non-numeric value. That exception
		// is unchecked and is not wrapped in a WTException.
		Long suspendDuration = new Long(suspendDurationStringValue);
		queue.setSuspendDuration(suspendDuration);

		queue.update();

		// if there was a transaction, then get a fresh copy.
		if (queue.transactionActive) {
			queue.transactionActive = false;
			return (WtQueue) PersistenceHelper.manager.refresh(queue);
		}
		return QueueMonitorHelper.getWtQueue(queue, false);
	}

	/**
	 * setExceptionRetries - set the amount of automatic retries on an errored queue entry
	 *
	 * @param theQueue
	 *            The queue to be set
	 * @param exceptionRetries
	 *            the new retry count of the queue
	 */
	@Override
	public WtQueue setExceptionRetries(final WtQueue theQueue, final String exceptionRetries) throws WTException {
		return setExceptionRetries(theQueue, exceptionRetries, 0);
	}

	public WtQueue setExceptionRetries(final WtQueue theQueue, final String exceptionRetries, int maxRecurse)
			throws WTException {
		if (logger.isDebugEnabled())
			logger.debug("<< set queue entry entry retry count " + theQueue.getName() + " retries " + exceptionRetries);
		if (SessionServerHelper.manager.isAccessEnforced() && doModifyAccessCheck) QueueMonitorHelper
				.queueCheckAccess(WtQueue.class.getName(), AccessPermission.MODIFY);
		Long retryVal = new Long(exceptionRetries);
		theQueue.setExceptionRetries(retryVal);
		try {
			theQueue.update();
		} catch (WTException e) {
			// A stale update is retried once, with a freshly loaded queue and maxRecurse set to 1,
			// so a second staleness is rethrown. The public overload starts with 0, which allows
			// that one retry.
			if (e.getNestedThrowable() instanceof ObjectIsStaleException || e instanceof ObjectIsStaleException) {
				if (maxRecurse >= 1) throw e;
				WtQueue freshQueue = queueMonitorHelper.refreshQueue(theQueue);
				setExceptionRetries(freshQueue, exceptionRetries, 1);
			} else {
				throw e;
			}
		}

		// if there was a transaction, then get a fresh copy.
		if (theQueue.transactionActive) {
			theQueue.transactionActive = false;
			return (WtQueue) PersistenceHelper.manager.refresh(theQueue);
		}
		return QueueMonitorHelper.getWtQueue(theQueue, false);
	}

	// enable the use of the thread pool
	@Override
	public WtQueue enableThreadPoolExecution(final WtQueue queue) throws WTException {
		return enableThreadPoolExecution(queue, true);
	}

	// enable or disable the use of the thread pool for a processing queue
	@Override
	public WtQueue enableThreadPoolExecution(final WtQueue queue, boolean useRandomAccess) throws WTException {
		// Thread pool execution is only supported on processing queues. For any other queue type
		// this throws before the access check or any update.
		if (!(queue instanceof ProcessingQueue)) throw new WTException("Only implemented in Processing queues");

		if (SessionServerHelper.manager.isAccessEnforced() && doModifyAccessCheck) QueueMonitorHelper
				.queueCheckAccess(WtQueue.class.getName(), AccessPermission.MODIFY);
		((ProcessingQueue) queue).setRandomAccessQueue(useRandomAccess);
		queue.update();

// If there was a transaction, then get a fresh copy.
		if (queue.transactionActive) {
			queue.transactionActive = false;
			return (WtQueue) PersistenceHelper.manager.refresh(queue);
		}
		return QueueMonitorHelper.getWtQueue(queue, false);
	}

	/**
	 * performShutdownProcess. The shutdownProcess involves shutting the StandardQueueMonitor down when this server
	 * executes queues.
	 */
	@Override
	protected synchronized void performShutdownProcess() throws ManagerException {
		super.performShutdownProcess();
		// The monitor is only shut down when this server executes queues, which is the only case
		// in which it was created.
		if (executeQueues()) {
			try {
				standardQueueMonitor.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
				throw new ManagerException(this, e);
			}
		}
	}

	/**
	 * Check whether this server is designated to execute queues.
	 *
	 * @return true if this server is designated to execute queues
	 */
	public boolean executeQueues() {
		return EXECUTE_QUEUES;
	}

	/**
	 * Count queues of this queue type.
	 *
	 * @param queueType
	 *            Queue type to consider
	 * @return Number of queues of provided type
	 */
	private int countQueues(Class queueType) throws WTException {

		try {
			QuerySpec spec = new QuerySpec();
			// The count comes back as a BigDecimal in the first column. An empty result is treated
			// as zero queues.
			spec.appendSelect(new SQLFunction("count", new KeywordExpression("*")), 0, false);
			spec.appendFrom(new ClassTableExpression(queueType));
			spec.setAdvancedQueryEnabled(true);
			QueryResult result = PersistenceServerHelper.manager.query(spec);
			if (result.hasMoreElements()) {
				Object obj[] = (Object[]) result.nextElement();
				if (logger.isDebugEnabled())
					logger.debug("<< StandardQueueService countQueues returning " + ((BigDecimal) obj[0]).intValue());
				return ((BigDecimal) obj[0]).intValue();
			}
			if (logger.isDebugEnabled())
				logger.debug("<< StandardQueueService countQueues returning 0, query result empty");
			return 0;
		} catch (Exception e) {
			throw new WTException(e);
		}

	}

	/**
	 * Create a process queue on the default execution host
	 *
	 * @param newQueueName
	 *            java.lang.String contains new queue name to be added to database.
	 */
	@Override
	public ProcessingQueue createQueue(String newQueueName, boolean start) throws WTException {
		return (ProcessingQueue) createQueue(PROCESS_Q, newQueueName, DEFAULT, start);
	}

	/**
	 * Create a process queue on the default execution host
	 *
	 * @param newQueueName
	 *            java.lang.String contains new queue name to be added to database.
	 * @param randomAccess
	 *            boolean, make the queue a random access queue?
	 */
	@Override
	public ProcessingQueue createQueue(String newQueueName, boolean start, boolean randomAccess) throws WTException {
		return (ProcessingQueue) createQueue(PROCESS_Q, newQueueName, DEFAULT, start, randomAccess);
	}

	/**
	 * Create a schedule queue on the default execution host
	 *
	 * @param newQueueName
	 *            java.lang.String contains new queue name to be added to database.
	 */
	@Override
	public ScheduleQueue createScheduleQueue(String newQueueName, boolean start) throws WTException {
		return (ScheduleQueue) createQueue(SCHEDULE_Q, newQueueName, DEFAULT, start);
	}

	/**
	 * Create a process queue that waits for entry completion when stopped
	 *
	 * @param newQueueName
	 *            java.lang.String contains new queue name to be added to database.
	 */
	public ProcessingQueue createStopWaitQueue(String newQueueName, boolean start) throws WTException {
		return (ProcessingQueue) createQueue(PROCESS_Q, newQueueName, DEFAULT, start, true, false);
	}

	/**
	 * Unlike the other setters, this method does not reset transactionActive and does not refresh
	 * the queue while a transaction is open.
	 */
	public ProcessingQueue setStopWaitQueue(ProcessingQueue pq, boolean stopWait) throws WTException {
		if (SessionServerHelper.manager.isAccessEnforced() && doModifyAccessCheck) QueueMonitorHelper
				.queueCheckAccess(WtQueue.class.getName(), AccessPermission.MODIFY);
		pq.setStopWaitEntryCompletion(stopWait);
		pq.update();
		return (ProcessingQueue) QueueMonitorHelper.getWtQueue(pq, false);
	}

	/**
	 * Create a queue... Used by all of the public queue creation methods above. This method provides a standard
	 * processing path for creating queues.
	 *
	 * @param qType
	 *            String, Process or Schedule queue
	 * @param newName
	 *            String, Name of the new queue
	 * @param executionHost
	 *            String, Host where queue will be processed, "default" if none
	 * @param start
	 *            boolean, Start the queue after creating it?
	 */
	private WtQueue createQueue(String qType, String newName, String executionHost, boolean start) throws WTException {
		return createQueue(qType, newName, executionHost, start, false, false);
	}
	
	private WtQueue createQueue(String qType, String newName, String executionHost, boolean start, boolean randomAccess) throws WTException {
		return createQueue(qType, newName, executionHost, start, false, randomAccess);
	}
	
	
	private WtQueue createQueue(String qType, String newName, String executionHost, boolean start, boolean stopWait, boolean randomAccess) throws WTException {
		boolean isDebug = logger.isDebugEnabled();
		Class queueType;
		// A switch on a String needs a non-null value. A null qType throws NullPointerException
		// before the access check runs.
		switch ( qType ) {
			case PROCESS_Q:
				queueType = ProcessingQueue.class;
				break;
				
			case SCHEDULE_Q:
				queueType = ScheduleQueue.class;
				break;
				
			default:
				throw new QueueException(null, Q_RESOURCE, "13", null);
		}

		if (SessionServerHelper.manager.isAccessEnforced() && doCreateAccessCheck) QueueMonitorHelper
				.queueCheckAccess(queueType.getName(), AccessPermission.CREATE);

		if ( newName != null ) {
			// Trim any whitespace if name is not null
			newName = newName.trim();
		}
		if (isDebug) logger.debug("StandardQueueService.createQueue(" + newName + ", " + executionHost + ", " + start +") called");
		
		// The name is checked after trimming, so a name of only blanks is rejected in the same way
		// as null.
		if ( newName == null || newName.isEmpty() ){
			throw new QueueException(null, Q_RESOURCE, "10", null);
		}
		WtQueue myQueue = null;
		Transaction xact = null;
		Object args[] = null;
		Object msgArgs[] = new Object[1];
		msgArgs[0] = "11";
		try {
			xact = new Transaction();
			xact.start();
			
			// is there already a queue with this name?
			boolean dupName = queueMonitorHelper.duplicateQueueName(newName, queueType, true);
			if ( dupName ) {
				if ( isDebug ) logger.debug("StandardQueueService.createQueue queue already exists");
				myQueue = getQueue(newName, queueType);				
			} else {

				// if we find a queue with this name, exception
				dupName = queueMonitorHelper.duplicateQueueName(newName, queueType);

				if (dupName) {
					// Qualify name and throw exception
					args = new Object[1];
					args[0] = newName;
					throw new QueueException(Q_RESOURCE, "11", args, msgArgs);
				} else {
					// No dupName detected so move along to create a new queue

					if ( isDebug ) logger.debug("StandardQueueService.createQueue create new");

					// Lock object for checking queue limit
					PersistenceServerHelper.manager.lock( queueType );
					
					if ( isDebug ) logger.debug("StandardQueueService.createQueue lock obtained");
					
					// Check for duplicate after getting lock
					dupName = queueMonitorHelper.duplicateQueueName(newName, queueType, true);
					if ( dupName ) {
						myQueue = getQueue(newName, queueType);
					} else {					
						dupName = queueMonitorHelper.duplicateQueueName(newName, queueType);
						if ( dupName) {
							// If we find a queue, qualify it and throw
							args = new Object[1];
							args[0] = newName;
							throw new QueueException(Q_RESOURCE, "11", args, msgArgs);
						}

						// Create the queue
						WtQueue queue;
						if ( queueType.isAssignableFrom( ProcessingQueue.class ) ) {
							// Do we have too many?
							if ( countQueues( ProcessingQueue.class ) >= MAX_PROCESS_QUEUES ) {
								// Yes, exception
								logger.error("Could not create queue: max process queues exceeded.  To create queue, increase wt.queue.max.processQueues");
								throw new QueueException(null, Q_RESOURCE, "14", null);
							}

							queue = ProcessingQueue.newProcessingQueue( newName );
						} else { /* Schedule Queue */
							// Do we have too many?
							if ( countQueues( ScheduleQueue.class ) >= MAX_SCHEDULE_QUEUES ) {
								// Yes, exception
								logger.error("Could not create queue: max schedule queues exceeded.  To create queue, increase wt.queue.max.scheduleQueues");
								throw new QueueException(null, Q_RESOURCE, "15", null);
							}
							
							queue = ScheduleQueue.newScheduleQueue( newName );
						}

						if (stopWait) {
							queue.setStopWaitEntryCompletion(true);
						}
						// DEFAULT or null leaves the execution host unset. Any other value, including an
						// empty string, is stored on the queue.
						if ( executionHost != null && !(executionHost.equals( DEFAULT )) ) {
							queue.setExecutionHost( executionHost );
						}
						if (randomAccess) {
							queue.setRandomAccessQueue(randomAccess);
						}
						
						// Persist the new queue
						myQueue = queueMonitorHelper.createQueue( queue, start );
					}
				}
			}
			// The reference is cleared only after a successful commit. The finally block rolls
			// back whenever it is still set, so an exception thrown anywhere before this point
			// undoes the whole creation.
			xact.commit();
			xact = null;

			// An outer transaction may still be open even though this method's own transaction has
			// committed. Waiting for the queue to start inside it could block on rows that are not
			// yet visible to other sessions, so the start is skipped when one is active.
			MethodContext context = MethodContext.getContext(Thread.currentThread());
			boolean txActive = false;
			if (context != null) {
				txActive = ((WTConnection) context.getConnection()).getTransactionMonitor().isTransactionActive();
			}
			if (isDebug) logger.debug("StandardQueueService.createQueue call startWait if allservicesStarted: "+allServicesStarted.get()+", transaction still active : "+ txActive);
			
			// The queue is started here only after the transaction has committed, only once the
			// ALL_SERVICES_STARTED event has set the flag, and only when no outer transaction is
			// still open on this thread. Before that event, AllManagersStartedEventListener starts
			// the monitor thread, which is expected to pick up the queue then.
			if ( start && myQueue.isEnabled() && allServicesStarted.get() && !txActive) {
				// A timeout of -1 is passed through to startWait unchanged. A false result is only
				// logged with a stack dump, and the queue is still returned to the caller.
				if ( !queueMonitorHelper.startWait( myQueue, -1 ) ) {
					logger.error(">> StandardQueueService.createQueue("+myQueue.getName()+", "+start+") failed to start");
					Thread.dumpStack();
				}
			}

			return myQueue;
		} catch ( Exception e ) {
			// Every failure is wrapped in a new WTException, including a QueueException raised for
			// a duplicate name or an exceeded limit. Callers must unwrap the exception to see
			// which one occurred.
			throw new WTException( e );
		} finally {
			if ( xact != null ){
				// Exception occurred.  Rollback
				xact.rollback();
			}
		}
	}
	
	/**
	 * Verify queue does not already exist and that creating another queue does
	 * not exceed the configured maximum for its type. This is done by counting
	 * how many queues of the type are in the database.
	 *
	 * @param qName
	 *            String, Name of queue to check
	 * @param qType
	 *            class qType, Queue Type being created
	 * @throws WTException if an error occurs
	 * @throws QueueException if Queue exists or the maximum is exceeded
	 */
	@Deprecated
	public String createQueueCheck(String qName, Class qType) throws WTException, QueueException {
		// The name is trimmed before the null check, so a null qName throws NullPointerException
		// instead of QueueException "10".
		String trimmedName = qName.trim();
		if (trimmedName == null || trimmedName.isEmpty()) {
			throw new QueueException(null, Q_RESOURCE, "10", null);
		}

		// If process queue
		if ( qType == ProcessingQueue.class ) {
			if ( logger.isDebugEnabled() ) {
				logger.debug(">>> New process queue create check: "+trimmedName);
			}
			// Does process queue already exist?
			if (queueMonitorHelper.duplicateQueueName(trimmedName, ProcessingQueue.class)) {
				// Yes, exception
				Object[] obj = { trimmedName };
				throw new QueueException(null, Q_RESOURCE, "11", obj);
			}

			/* Check to see if we have too many */
			if ( countQueues( ProcessingQueue.class ) >= MAX_PROCESS_QUEUES ) {
				throw new QueueException("Max ProcessQueues Exceeded");
			}
		} else if ( qType == ScheduleQueue.class ) {
			if ( logger.isDebugEnabled() ) {
				logger.debug(">>> New schedule queue create check: "+trimmedName);
			}
			// Does schedule queue already exist?
			if (queueMonitorHelper.duplicateQueueName(trimmedName, ScheduleQueue.class)) {
				// Yes, exception
				Object[] obj = { trimmedName };
				throw new QueueException(null, Q_RESOURCE, "11", obj);
			}
			/* Check to see if we have too many */
			if ( countQueues( ScheduleQueue.class ) >= MAX_SCHEDULE_QUEUES ) {
				throw new QueueException("Max ScheduleQueues Exceeded");
			}
		} else {
			throw new QueueException(null, Q_RESOURCE, "13", null);
		}
		return trimmedName;
	}



	private void registerDataIntegrityListeners() {
		// Only set these up if required.
		if ( dataIntegrityStack || dataIntegrityException ) {
			getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

				@Override
				public void notifyVetoableEvent(Object event) throws WTException {
					Object e = ((KeyedEvent) event).getEventTarget();
					MethodContext cntxt = MethodContext.getContext();
					// A context entry under CLASSNAME marks the operation as being done by the
					// queue service itself. Only operations without that marker are reported or
					// vetoed.
					if (cntxt != null && cntxt.get( CLASSNAME ) == null) {
						// Other users don't know about work, check if its an WTQueue or WTQueueEntry
						if (e instanceof WtQueue || e instanceof WtQueueEntry) {
							System.err.println(">> PRE_DELETE: Delete of Queue data pending "+e);
							if ( dataIntegrityStack ) {
								Thread.dumpStack();
							}
							if ( dataIntegrityException ) {
								// Throwing from a vetoable PRE_ event aborts the surrounding
								// persistence operation.
								throw new WTException( new UnsupportedOperationException("Direct manipulation of queue data is not allowed!"));
							}
						}
					}
				}
			}, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));


			getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

				@Override
				public void notifyVetoableEvent(Object event) throws WTException {
					Object e = ((KeyedEvent) event).getEventTarget();
					MethodContext cntxt = MethodContext.getContext();
					if (cntxt != null && cntxt.get( CLASSNAME ) == null) {
						// Other users don't know about work, check if its an WTQueue or WTQueueEntry
						if (e instanceof WtQueue || e instanceof WtQueueEntry) {
							System.err.println(">> PRE_REMOVE: Remove of Queue data pending "+e);
							if ( dataIntegrityStack ) {
								Thread.dumpStack();
							}
							if ( dataIntegrityException ) {
								throw new WTException( new UnsupportedOperationException("Direct manipulation of queue data is not allowed!"));
							}
						}
					}
				}
			}, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));

			getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

				@Override
				public void notifyVetoableEvent(Object event) throws WTException {
					Object e = ((KeyedEvent) event).getEventTarget();
					MethodContext cntxt = MethodContext.getContext();
					if (cntxt != null && cntxt.get( CLASSNAME ) == null) {
						// Other users don't know about work, check if its an WTQueue or WTQueueEntry
						if (e instanceof WtQueue || e instanceof WtQueueEntry) {
							System.out.println(">> PRE_INSERT: Insert of a queue data pending "+e);
							if ( dataIntegrityStack ) {
								Thread.dumpStack();
							}
							if ( dataIntegrityException ) {
								throw new WTException( new UnsupportedOperationException("Direct manipulation of queue data is not allowed!"));
							}
						}
					}
				}
			}, PersistenceManagerEvent.generateEventKey("PRE_INSERT"));
			
			getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

				@Override
				public void notifyVetoableEvent(Object event) throws WTException {
					Object e = ((KeyedEvent) event).getEventTarget();
					// Other users don't know about work, check if its an WTQueue or WTQueueEntry
					if (e instanceof WtQueue || e instanceof WtQueueEntry ) {
						MethodContext cntxt = MethodContext.getContext();
						if (cntxt != null && cntxt.get( CLASSNAME ) == null) {
							System.out.println(">> PRE_STORE: Store of a queue data pending "+e);
							if ( dataIntegrityStack ) {
								Thread.dumpStack();
							}
							if ( dataIntegrityException ) {
								throw new WTException( new UnsupportedOperationException("Direct manipulation of queue data is not allowed!"));
							}
						}
					}
				}
			}, PersistenceManagerEvent.generateEventKey("PRE_STORE"));
			
			getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

				@Override
				public void notifyVetoableEvent(Object event) throws WTException {
					Object e = ((KeyedEvent) event).getEventTarget();
					// Other users don't know about work, check if its an WTQueue or WTQueueEntry
					if (e instanceof WtQueue || e instanceof WtQueueEntry ) {
						MethodContext cntxt = MethodContext.getContext();
						if (cntxt != null && cntxt.get( CLASSNAME ) == null) {
							System.out.println(">> UPDATE: update of a queue data pending "+e);
							if ( dataIntegrityStack ) {
								Thread.dumpStack();
							}
							if ( dataIntegrityException ) {
								throw new WTException( new UnsupportedOperationException("Direct manipulation of queue data is not allowed!"));
							}
						}
					}
				}
			}, PersistenceManagerEvent.generateEventKey("UPDATE"));

			getManagerService().addEventListener(new ServiceEventListenerAdapter(CLASSNAME) {

				@Override
				public void notifyVetoableEvent(Object event) throws WTException {
					Object e = ((KeyedEvent) event).getEventTarget();
					// Other users don't know about work, check if its an WTQueue or WTQueueEntry
					if (e instanceof WtQueue || e instanceof WtQueueEntry ) {
						MethodContext cntxt = MethodContext.getContext();
						if (cntxt != null && cntxt.get( CLASSNAME ) == null) {
							System.out.println(">> PRE_MODIFY: Modification of a queue data pending "+e);
							if ( dataIntegrityStack ) {
								Thread.dumpStack();
							}
							if ( dataIntegrityException ) {
								throw new WTException( new UnsupportedOperationException("Direct manipulation of queue data is not allowed!"));
							}
						}
					}
				}
			}, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));


		}
	}

	@Override
	public void deleteEntries(List<? extends Persistable> targetEntries) throws WTException{
		// At debug level, a stack trace is dumped on every call to show where bulk entry deletion
		// comes from.
		if (logger.isDebugEnabled()) {
			logger.debug(">>> deleteEntries (List<Queue Entries> ");
			Thread.dumpStack();
		}
		queueMonitorHelper.deleteEntries(targetEntries);		
	}
    
    /**
     * Returns a thread-safe view of whether all services were started.
     */
    boolean getAllServicesStarted(){
    	return allServicesStarted.get();
    }
    
    class CommonQueues extends ServiceEventListenerAdapter {

		public CommonQueues(String name) {
			super(name);
		}
     
		public void notifyVetoableEvent(Object object) throws WTException
	    {
	         if ( !(object instanceof KeyedEvent) ) return;
	         KeyedEvent event = (KeyedEvent) object;
	         // On startup the two common queues are created with access enforcement turned off.
	         // The previous enforcement setting is restored in the finally block even if creation
	         // fails. If the queues already exist, createQueue returns them.
	         if ( event.getEventType().equals("ALL_SERVICES_STARTED") ){
	        	 // The common queues are created only when an administrator can be resolved.
	        	 if (SessionHelper.manager.getAdministrator() != null) {
		        	 boolean current = SessionServerHelper.manager.setAccessEnforced(false);
		        	 try {
		        		 createQueue(COMMON_PROCESS_QUEUE, true);
		        		 createScheduleQueue(COMMON_SCHEDULE_QUEUE, true);
		        	 } finally {
		        		 SessionServerHelper.manager.setAccessEnforced(current);
		        	 }
		        }
	         } 
		}     
	}
    
	/**
	 * Set a flag to indicate that all services have started and start the
	 * queue monitor this point in order to prevent it from processing 
	 * queue entries prior to all services being initialized.
	 */
	class AllManagersStartedEventListener extends ServiceEventListenerAdapter {

		public AllManagersStartedEventListener(String name) {
			super(name);
		}

		@Override
		public void notifyVetoableEvent(Object object) throws WTException {
			if ( !(object instanceof KeyedEvent) ) return;
			KeyedEvent event = (KeyedEvent) object;
			if ( event.getEventType().equals("ALL_SERVICES_STARTED") ) {
				// The flag must be set before the monitor thread starts, so that queues created
				// from this point on may be started right away by createQueue.
				allServicesStarted.set(true);
				// The monitor and its thread exist only when this server executes queues.
				// Otherwise no thread is started.
				if (standardQueueMonitor != null){
					// Start the queue monitor.
					standardQueueMonitorThread.start();
				}
			}
		}     
	}
}
