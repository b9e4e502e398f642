/*
 * Runs one JMX MBean per persisted queue. It keeps the queue's worker thread in line with the
 * state stored for that queue, raises throttled JMX notifications when entry counts or entry run
 * times pass thresholds, and reports execution statistics. updateState is the main entry: it first
 * adopts a newer copy of the queue, then starts, stops or deletes according to the stored state
 * string. Shared mutable state is the volatile watcherQueue copy, which is replaced only by a copy
 * with a higher persist update count. Other shared state is the runner thread and a static map of
 * stop-wait threads keyed by queue name, which all watchers share.
 */
package wt.queue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;

import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.ObjectIsStaleException;
import wt.pom.ObjectLockedException;
import wt.pom.Transaction;
import wt.util.Cache;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * Each instance watches exactly one queue, named by queueName, and uses its own
 * NotificationBroadcasterSupport to deliver the notifications it builds.
 */
class QueueWatcherImpl extends SelfAwareMBean implements QueueWatcher, NotificationEmitter {
	private static final long DEFAULT_INTERVAL;
	/**
	 * A processing queue's own interval is used only when it is at least this value; for example,
	 * an interval of 30 falls back to DEFAULT_INTERVAL (300 unless the property overrides it).
	 */
	private static final long MIN_SLEEP = 59;

	private static final boolean EXECUTE_QUEUES;
	private static final String SERVICES;
	private static final String QUEUE_GROUP;
	private static final String QUEUE_WATCHER = QueueWatcherImpl.class.getName();
	private static final String RESOURCE_NAME = queueJmxResource.class.getName();

	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(RESOURCE_NAME);
	private static final String NAME = "Name";

	private static final boolean HIGH_AVAILABILITY_QUEUES;
	private static final int WAIT_STATE_CHANGE_SEC;
	private static final long WAIT_STATE_CHANGE;
	private static final WTProperties properties;

    /**
     * Static, so a single cache with CACHE_SIZE slots holds per-entry EntryNotification records
     * for every watcher. It is keyed by the entry id as a Long.
     */
    private static final Cache lastNotifiedOnEntry;
    private static final int CACHE_SIZE;
    private static final long ZERO_LONG = 0;
    private static final Long zero = Long.valueOf(ZERO_LONG);
    
	/**
	 * Chosen in the constructor by queue type: 15 waiting and 100 total for a ProcessingQueue, 250
	 * and 500 otherwise. They are used only when the stored threshold is null.
	 */
	private final int WAITING_DEFAULT;
	private final int TOTAL_DEFAULT;
	/**
	 * Seconds, compared directly with the whole-second durations computed in checkExecutionTime.
	 */
	private final int DURATION_DEFAULT = 900; //15 minutes
	private final QueueMonitorHelper queueMonitorHelper;
	/**
	 * A single key/value pair, Name=queueName, returned as the MBean object-name suffix.
	 */
	private final String[][] OBJECT_NAME_POSTFIX;

	static {
		// Any failure while reading properties becomes an ExceptionInInitializerError, so the
		// class cannot be loaded at all.
		try {
			properties = WTProperties.getLocalProperties();
            CACHE_SIZE = properties.getProperty("wt.queue.lastNotifiedOnCaceSize", 100);
            lastNotifiedOnEntry = new Cache(CACHE_SIZE);
			DEFAULT_INTERVAL = properties.getProperty("wt.queue.defaultInterval", 300);
			SERVICES = properties.getProperty("wt.manager.monitor.services", "not set");
			EXECUTE_QUEUES = properties.getProperty("wt.queue.executeQueues", false);
			QUEUE_GROUP = properties.getProperty("wt.queue.queueGroup", ".");
			HIGH_AVAILABILITY_QUEUES  = properties.getProperty("wt.queue.highAvailability.enabled", true);

			WAIT_STATE_CHANGE_SEC = properties.getProperty("wt.queue.max.waitStateChange", 30);
			// Seconds scaled by 1000; the default of 30 gives 30000. stopInterruptRunner compares
			// its computed total wait against this value.
			WAIT_STATE_CHANGE = WAIT_STATE_CHANGE_SEC * 1000L;

		}
		catch (Throwable e) {
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
	}

    /**
     * Guards the lazy creation of stats and the check-then-create of a runner in startQueue. It is
     * separate from the monitor that the synchronized methods use.
     */
    private final Object lock = new Object();
    private final String queueName;
    /**
     * Volatile because several threads read it and it is swapped as a whole by updateWatcher,
     * refreshQueue and doLocalRefresh.
     */
    private volatile WtQueue watcherQueue;
    private volatile WtQueueStats stats = null;
    private boolean enabled;
    private boolean thisHost;
    private boolean startRunner;
    /**
     * The queue's worker thread. It stays null until startQueue creates one, and is reset to null
     * once a stop is seen to finish or by abortRunner.
     */
    protected volatile WtQueueThread runner = null;
    private final NotificationBroadcasterSupport notificationEmitter;
    /**
     * These three thresholds mirror the values stored on the queue. The setters change both the
     * field and the stored value.
     */
    private Integer waitingReadyEntriesThreshold;
    private Integer totalEntriesThreshold;
    private Long executionDurationThreshold;

    private int notificationLimit;
    private int maxNotifications;
    /**
     * -1 means no notification has been sent yet, so the first breach notifies at once.
     */
    private long lastWaitingNotification = -1;
    private long lastTotalNotification = -1;
    private final Logger logger;
    private final Logger startLogger;
    private final Logger stopLogger;
    
    // logger of the execution thread
    private Logger extLogger;
    
    /**
     * Holder class, so the map is created only on the first call to getLongStopWaitThreads. Every
     * read or write of the map synchronizes on the map itself.
     */
    private static class LongStopHolder {
    	static final Map<String, Thread> longStopWaitThreads = new HashMap<String, Thread>();
    }

    private static Map<String, Thread> getLongStopWaitThreads() {
    	return LongStopHolder.longStopWaitThreads;
    }
    
	private enum NotificationType {
		WAITING_EXCEEDED, TOTAL_EXCEEDED, EXECUTION_DURATION_EXCEEDED, STOPPED, DISABLED;
	}

	/**
	 * Used for queues that stop only after the current entry completes. It runs on its own thread,
	 * waits for the old runner to end, marks the queue STOPPED, then removes its own map entry.
	 */
	class StopWait implements Runnable {
		final String name;
		WtQueueThread runner;

		StopWait(String name, WtQueueThread runner) {
			this.name = name;
			this.runner = runner;
		}
		
		/**
		 * Reloads the queue and writes STOPPED. A stale or locked failure is retried by recursion
		 * while attempt < 2, so there are at most three tries (attempts 0, 1 and 2). Any other
		 * failure, or a third failure, is dropped without a trace.
		 */
		private void setQueueStopped(int attempt){
			try{
				watcherQueue = queueMonitorHelper.refreshQueue(watcherQueue);
				queueMonitorHelper.setQueueStateStopped(watcherQueue, false);
				sendNotification(NotificationType.STOPPED, name);
			}catch (WTException e) {
				// Checks both the exception and its nested throwable, because the persistence
				// layer can wrap the stale or locked cause.
				Throwable nestedThrowable = e.getNestedThrowable();
				if(attempt < 2) {
					if((nestedThrowable instanceof ObjectIsStaleException) ||
						(e instanceof ObjectIsStaleException)) {
						setQueueStopped(attempt + 1);
						
					}else if((nestedThrowable instanceof ObjectLockedException) ||
						(e instanceof ObjectLockedException)) {
						setQueueStopped(attempt + 1);
					}
				}
			}
		}

		/**
		 * Joins the runner repeatedly until isAlive is false. If a join throws, liveness is
		 * checked again before the loop continues. The state is written only after the thread has
		 * ended.
		 */
		public void run() {
			boolean threadIsAlive = true; 
			try {
				// wait for the runner to finish, then check isAlive again
				do {
					try {
						if( runner.isAlive() )
							runner.join();
						else
							threadIsAlive = false;
					}
					catch (Exception e1) {
						e1.printStackTrace();
						if( !runner.isAlive() )
							threadIsAlive = false;
					}
				} while( threadIsAlive );
				
				setQueueStopped(0);	
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// this thread is done
				Map<String, Thread> map = getLongStopWaitThreads();
				synchronized( map ) {
					map.remove(name);
					runner = null;
					if( stopLogger.isInfoEnabled() ) {
						stopLogger.info(">> StopWait-" + name + " done, table size " + map.size() );
					}
				}
			}
		}
	}

    /**
     * Copies the thresholds from the stored queue, falling back to the type defaults, and creates
     * the loggers and helpers. It starts no thread: startRunner is false and runner stays null.
     */
    QueueWatcherImpl(Class mbeanClass, WtQueue watcherQueue, boolean state, boolean thisHost) throws WTException, NotCompliantMBeanException  {
        super(mbeanClass);
		this.watcherQueue = watcherQueue;
		this.enabled = state;
		this.queueName = watcherQueue.getName();
		this.thisHost = thisHost;
		this.startRunner = false;
        if( watcherQueue instanceof ProcessingQueue) {
            WAITING_DEFAULT = 15;
            TOTAL_DEFAULT = 100;
        }
        else {
            WAITING_DEFAULT = 250;
            TOTAL_DEFAULT = 500;
        }
        
        notificationLimit = properties.getProperty("wt.queue.notificationLimit", 60);
        maxNotifications = properties.getProperty("wt.queue.maxNotificationLimit", 6);
        
		// A null stored threshold takes the default; for example, a ProcessingQueue with no
		// waiting threshold gets 15.
		this.waitingReadyEntriesThreshold = watcherQueue.getWaitingNotificationThreshold() == null  ?
                        WAITING_DEFAULT : watcherQueue.getWaitingNotificationThreshold().intValue();
		this.totalEntriesThreshold= watcherQueue.getTotalNotificationThreshold() == null ? TOTAL_DEFAULT : 
                                                watcherQueue.getTotalNotificationThreshold().intValue();
		this.executionDurationThreshold= watcherQueue.getMaxEntryExecutionTimeThreshold() == null ? DURATION_DEFAULT : 
                                                        watcherQueue.getMaxEntryExecutionTimeThreshold().longValue();
		this.OBJECT_NAME_POSTFIX = new String[][] {{NAME, queueName}};
		this.notificationEmitter = new NotificationBroadcasterSupport();	
		// The main logger is per queue. The start and stop loggers are shared by all watchers.
		this.logger = LogR.getLogger(QUEUE_WATCHER + "." + queueName);
		this.startLogger = LogR.getLogger(QUEUE_WATCHER + ".start");
		this.stopLogger = LogR.getLogger(QUEUE_WATCHER + ".stop");	
		this.queueMonitorHelper = new QueueMonitorHelper();

	}

	QueueWatcherImpl(WtQueue queue, boolean state, boolean thisHost) throws WTException, NotCompliantMBeanException  {
		this(QueueWatcherMBean.class, queue, state, thisHost);
	}

	/**
	 * Same as the three-argument form with forceRefresh true, so an adopted replacement is re-read
	 * once more.
	 */
	private WtQueue updateWatcher(WtQueue watcherQueue, WtQueue replacementQueue) {
		return updateWatcher(watcherQueue, replacementQueue, true);
	}

	/**
	 * Decides which copy to keep. Both null throws IllegalArgumentException; if one is null, the
	 * other is returned. If the names differ, the current copy is kept. Otherwise the replacement
	 * wins only if its update count is higher; for example, counts 4 and 5 adopt the replacement,
	 * while equal counts keep the watcher.
	 */
	private WtQueue updateWatcher(WtQueue watcherQueue, WtQueue replacementQueue, boolean forceRefresh) {
		boolean isDebugEnabled = logger.isDebugEnabled();
		WtQueue myQueue = watcherQueue;
        if( watcherQueue == null && replacementQueue == null) {
            System.err.println(">> updateWatcher both queues are null");
            Thread.dumpStack();
            throw new IllegalArgumentException(">> updateWather null arguments");
        }
        if( watcherQueue == null ) {
            System.err.println(">> updateWatcher watcher is null");
            Thread.dumpStack();
        	return replacementQueue;
        }
        if( replacementQueue == null )  {
            System.err.println(">> updateWatcher replacement is null");
            Thread.dumpStack();
        	return watcherQueue;
        }
		if( !queueName.equals( replacementQueue.getName() ) ) {
            System.err.println(">> updateWatcher, replacement queue name does not match that of the watchers");
            Thread.dumpStack();
		}
		else {
			int currentUpdate = watcherQueue.getPersistInfo().getUpdateCount();
			int newUpdate = replacementQueue.getPersistInfo().getUpdateCount();
			if( isDebugEnabled ) {
				logger.debug(">> updateWatcher: " + queueName + ": watcher update count " + currentUpdate + ", replacement update count " + newUpdate );
			}
			// replace if necessary
			if( newUpdate > currentUpdate )  {
				myQueue = replacementQueue;
				// A newer copy means the settings may have changed, so the runner is told to
				// reload its view.
				if( runner != null )
					runner.setDoRefresh(true);
				// Diagnostic only; the replacement is adopted anyway.
				if( watcherQueue.isStopWaitEntryCompletion() && !replacementQueue.isStopWaitEntryCompletion() ) {
		            System.err.println(">> updateWatcher, replacement queue isStopWaitEntryCompletion not set");
		            Thread.dumpStack();
				}
				if( isDebugEnabled ) {
					logger.debug(">> updateWatcher: " + queueName + ": watcher replaced as update count has changed (" + 
							currentUpdate + "/" + newUpdate + ")" );
				}
				// get a refresh copy
				if( forceRefresh ) {
					// If the refresh fails, the unrefreshed replacement is kept.
					try {
						myQueue = QueueMonitorHelper.getWtQueue(myQueue, false);
					}
					catch (WTException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return myQueue;
	}

	/**
	 * Synchronized. A null queue is ignored. enabled and thisHost are recomputed from the adopted
	 * copy. DISABLED is sent only on the change from enabled to disabled, not on each update that
	 * finds the queue already disabled.
	 */
	private synchronized void setQueueWatcher(WtQueue queue ) throws WTException {
		if( queue != null ) {
			watcherQueue = updateWatcher(watcherQueue, queue);
			boolean current = enabled;
			enabled = watcherQueue.isEnabled();
			// update thisHost
			thisHost = queueMonitorHelper.thisQueueThisHost(watcherQueue.getName(), watcherQueue);
			if( current && !enabled ) {
				sendNotification( NotificationType.DISABLED, getName());
			}
		}
	}

	/**
	 * Double-checked lazy creation: the volatile stats is read without the lock, then checked
	 * again under lock. The stats kind follows the queue's class.
	 */
	private WtQueueStats getStats() throws WTException {
		if( stats == null ) {
			// initialize 
			synchronized(lock) {
				if( stats == null ) {
		            if( watcherQueue instanceof ProcessingQueue) {
		            	stats = PQStats.getStats(queueName);
		            }
		            else{
		            	stats = SQStats.getStats(queueName);
		            }			
				}
			}
		}
		return stats;
	}
	
	
	/**
	 * Monitoring needs both conditions: the queue is enabled and this host owns it.
	 */
	public synchronized boolean okToMonitor() {
		return enabled && thisHost;
	}

	synchronized void setQueueEnabled(boolean state) {
		enabled = state;
	}

	public synchronized boolean getQueueEnabled() {
			return enabled;
	}

	public boolean getThisQueueHost() {
		return thisHost;
	}

	public String getName() {
		return queueName;
	}

	Thread getRunner() {
		return runner;
	}

	public boolean activeRunnerThread() {
		boolean isRunning = false;
		if( runner != null && runner.isAlive() )
			isRunning = true;
		if( !isRunning && logger.isTraceEnabled() ) {
			logger.trace("[" + queueName + "] >> QueueWatcherImpl.activeRunnerThread: No active runner thread for " + queueName);
		}
		return isRunning;
	}

	@Override
	public void startQueueRunner(boolean run) {
		if( logger.isInfoEnabled() ) {
			logger.info("[" + queueName + "] set startQueueRunner " + run );
		}
		this.startRunner = run;
	}
	
	public WtQueue getQueue() {
		return getQueue(true);
	}

	/**
	 * Fetches a copy through the helper. If the helper returns null while a cached copy exists,
	 * the cached copy is returned. Otherwise the fetched copy replaces the cached one only if it
	 * is newer, with no second refresh. Any exception is logged and null is returned.
	 */
	WtQueue getQueue(boolean doReferesh ) {
		WtQueue queue = null;
		try {
			queue = QueueMonitorHelper.getWtQueue(watcherQueue, doReferesh);
			if( ( watcherQueue != null && queue == null ) ) {
				System.err.println("** WARNING *** Queue is non-null && QueueMonitorHelper.getQueue() returned null");
				queue = watcherQueue;
			}
			else
				watcherQueue = updateWatcher(watcherQueue, queue, false);
        }
        catch (Exception e) {
            logger.error("Unable to get queue instance.",e);
        }
  		return queue;
	}

	@Override
	public boolean getStartRunner() {
		return startRunner;
	}

	/**
	 * Works in two phases. If no live runner exists, a new one is created under lock and started.
	 * Then, with a live runner, the stored state is moved to STARTED, because a runner can outlive
	 * a state change. The method returns at once when monitoring is not allowed.
	 */
	public void startQueue(WtQueue queue) throws WTException {
    	boolean isDebugEnabled = startLogger.isDebugEnabled();
    	if( !okToMonitor() )
    		return; // disabled or this is not the queue host
    	if( runner == null || !runner.isAlive() ) {
    		
    		if( isDebugEnabled ) {
    			startLogger.debug("[" + queueName + "] >> QueueWatcherImpl.startQueue: Create a new runner thread for queue " + watcherQueue);
    		}
    		synchronized(lock) {
    			// Checked again under lock because another thread may have created the runner
    			// since the unlocked test; if so, this call returns early.
    			if( runner == null || !runner.isAlive() ) {
    				watcherQueue = updateWatcher(watcherQueue, queue);
    				// reset the static reference
    				WtQueue.setStopProcessing(queueName,false);
    				if( watcherQueue instanceof ProcessingQueue) {
    					runner = 
    						QueueThreadFactory.getQueueThread(( ((ProcessingQueue)watcherQueue).getInterval() >= MIN_SLEEP ?
                                        ((ProcessingQueue)watcherQueue).getInterval() : DEFAULT_INTERVAL ), 
    								watcherQueue);
    				}
    				else {
    					runner = QueueThreadFactory.getQueueThread( watcherQueue );
    				}
    			}
    			else {
    				return;
    			}
    		}
    		// Started outside the lock so that a slow thread start does not hold up other users of
    		// lock.
    		if( runner != null )
    			runner.start();
    		if( isDebugEnabled ) {
    			startLogger.debug("[" + queueName + "] >> QueueWatcherImpl.startQueue: runner thread is alive for queue " + watcherQueue);
    		}
    	}
    	// start the queue by updating the state, even when runner exists
    	// since the runner might have exited
    	// check the status first, if it is STARTED retrun
    	if( runner != null && runner.isAlive() ) {
    		// A stop that waits for entry completion is still waiting for the old runner, so the
    		// state is not pushed back to STARTED.
    		if(stopWaitInProgress(queue)) {
    			return;
    		}
    			
			// Uses the state of the queue passed in, not the cached watcherQueue.
			String queueState = queue.getQueueState();
			if( isDebugEnabled ) {
				startLogger.debug("[" + queueName + "/" + queueState + 
						"] >> QueueWatcherImpl.startQueue: runner thread is still alive, " + 
						( queueState.equals("STARTED") ? "nothing to do" : "set queue state STARTED" ));
			}
    		try {
    			// STARTED needs no write, and SUSPENDED is left alone. Any other state, such as
    			// READY or STARTING, is written as STARTED.
    			if( !queueState.equals("STARTED") && !queueState.equals("SUSPENDED") ) {
    				if( isDebugEnabled ) {
    					startLogger.debug(">> start queue " + queueName + ", current state " + queueState );
    				}
    				queueMonitorHelper.setQueueStateStarted(queue, true);
    				doLocalRefresh();
    			}
    		}
    		catch(Exception e) {
    			// A deleted queue (ObjectNoLongerExistsException) is rethrown to the caller. A
    			// stale copy only triggers a reload. Other failures are printed and swallowed.
    			Throwable cause = e.getCause();
    			if( (e instanceof ObjectNoLongerExistsException) || (cause instanceof ObjectNoLongerExistsException) ) {
    				throw e;
    			}
    			else if( (e instanceof ObjectIsStaleException) || (cause instanceof ObjectIsStaleException) ) {
    				doLocalRefresh();
    			}
    			else {
    				e.printStackTrace();
    			}
    		}
    			
    	}
	}
	
	/**
	 * True only if the queue is flagged to wait for entry completion and a live StopWait thread is
	 * registered under its trimmed name.
	 */
	boolean stopWaitInProgress(WtQueue queue) {
		boolean stopWaitInProgress = false;
		if( queue.isStopWaitEntryCompletion() ) {
			String name = queue.getName().trim();
			Map<String, Thread> map = getLongStopWaitThreads();
			synchronized(map) {
				Thread thread = map.get(name);
				if( thread != null && thread.isAlive() ) {
					stopWaitInProgress = true;
				}
			}
		}
		return stopWaitInProgress;
	}

	// this call should be serialized by the caller!
	public void stopQueue(WtQueue queue) throws WTException {
		boolean isDebugEnabled = stopLogger.isDebugEnabled();
		boolean infoEnabled = stopLogger.isInfoEnabled();
		WtQueueThread oldrunner = runner;
		if( oldrunner != null && oldrunner.isAlive() ) {
			if(stopWaitInProgress(queue)) {
				if( infoEnabled )
					logger.info(">> QueueWatcherImpl.stopQueue " + queue.getName() + ", stopWait in progress, return");
				return;
			}
			// A stop that comes from a delete request marks the runner so it can tell a deletion
			// apart from a plain stop.
			if( queue.isStopDeleteRequest() )
				oldrunner.setDeletePending(true);
			watcherQueue = updateWatcher(watcherQueue, queue);
			if( isDebugEnabled ) {
				stopLogger.debug("[" + queueName + "] >> QueueWatcherImpl.stopQueue: stop runner thread");
			}
			// set this static reference
			WtQueue.setStopProcessing(queueName,true);
			// getExit guards against repeat calls: once the runner has been told to exit, later
			// calls do not start another wait or interrupt cycle.
			if( !oldrunner.getExit() ) {
				oldrunner.setExit(true);
				// poke wakes the runner so it notices the exit flag without waiting out its sleep.
				oldrunner.poke();
				// depending on which type, change state 
				if( watcherQueue.isStopWaitEntryCompletion() ) {
					stopWaitQueue(watcherQueue, oldrunner);
				}
				else{
					stopInterruptQueue(watcherQueue);
				}
			}
		}
		else{
			// A queue flagged to wait is left for its StopWait thread to finish, so this branch
			// does nothing for it.
			if( !watcherQueue.isStopWaitEntryCompletion() ) {
				try {
					if( oldrunner != null && !oldrunner.isAlive() && watcherQueue.getQueueState().equals("STOPPING") ) {
						queueMonitorHelper.setQueueStateStopped(watcherQueue, false);
						sendNotification(NotificationType.STOPPED, getName());
						doLocalRefresh();
						// Cleared only after STOPPED is written, so a failed write leaves the dead
						// runner in place for the next call to retry.
						runner = null;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * STOPPED is written only if stopInterruptRunner reports that the runner really ended;
	 * otherwise the stored state is left as it was. The write goes to the cached watcherQueue, not
	 * to the argument.
	 */
	void stopInterruptQueue(WtQueue queue) {
		if( stopInterruptRunner(queue) ) {
			try {
				queueMonitorHelper.setQueueStateStopped(watcherQueue, false);
				sendNotification(NotificationType.STOPPED, getName());
				doLocalRefresh();
			}
			catch(Exception e) {
				if( (e instanceof ObjectIsStaleException)
					|| (e.getCause() instanceof ObjectIsStaleException) ) {
					// simply do a refresh
					doLocalRefresh();
				}
				else {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Allows at most one live StopWait per queue name; a missing or dead entry is replaced. The
	 * method returns without waiting.
	 */
	void stopWaitQueue(WtQueue queue, WtQueueThread oldrunner) {
		String name = queue.getName().trim();
		Map<String, Thread> map = getLongStopWaitThreads();
		synchronized(map) {
			Thread waiter = map.get(name);
			if( waiter == null || !waiter.isAlive() ) {
				StopWait stopWait = new StopWait(name, oldrunner);
				Thread thread = new Thread(stopWait);
				thread.setName("StopWait-" + name );
				thread.start();
				map.put(name,thread);
			}
		}
    }

	/**
	 * Returns true when there was no live runner or it ended within the two waits. Returns false
	 * when it is still alive after an interrupt; in that case runner is kept and diagnostics are
	 * dumped. The waits are a first join, then interrupt(), then a second join.
	 */
	boolean stopInterruptRunner(WtQueue op_queue) {
		boolean isDebugEnabled = stopLogger.isDebugEnabled();
		boolean stopped = true;
		boolean longWait = false;
		if( runner != null && runner.isAlive() ) {
			long totalWaitSeconds = queueMonitorHelper.getWaitStateChange(op_queue);
			if( totalWaitSeconds > WAIT_STATE_CHANGE )
				longWait = true;
			Double totalWait = Double.valueOf((double)totalWaitSeconds);
			Double firstWait = null;
			Double anotherWait = null;
			long joinSeconds, nextSleep;
			// Splitting the wait: a total of 40000 is above the default 30000, so the first wait
			// is 15000 and the second 25000. A total of 10000 gives 6500 and 3500. A total of 7
			// gives 4.55 and 2.45, truncated to 4 and 2.
			if( longWait ) {
				firstWait = Double.valueOf((double)(WAIT_STATE_CHANGE/2));
				anotherWait = totalWait - firstWait;
			}
			else{
				firstWait = totalWait * 0.65;
				anotherWait = totalWait * 0.35;
			}
			joinSeconds = firstWait.longValue();
			nextSleep = anotherWait.longValue();
			if( isDebugEnabled )
				stopLogger.debug(">> QueueWatcherImpl.stopInterruptRunner " + 
						queueName + ", calculated total wait is " + totalWaitSeconds + 
						", join (" + joinSeconds + ") next: " + 
						"currentTimeMillis " + System.currentTimeMillis() );
			try {
				// By the Thread.join contract, a computed value of 0 makes this wait until the
				// runner dies.
				runner.join(joinSeconds);
				if( isDebugEnabled )
					stopLogger.debug(">> QueueWatherImpl.stopInterruptRunner returned from join wait " + joinSeconds + ", currentTimeMillis " + System.currentTimeMillis() );
			}
			catch (InterruptedException e) {
				stopLogger.error("Exception occured while attempting to stop queue " + queueName, e);
			}
			if( runner.isAlive() ) {
				try {
					if( isDebugEnabled ) {
						stopLogger.debug(">> QueueWatherImpl.stopInterruptRunner thread is still alive, call interrupt(), and join again : currentTimeMillis " + System.currentTimeMillis());
					}
					runner.interrupt();
					runner.join(nextSleep);
					if( isDebugEnabled ) {
						stopLogger.debug(">> QueueWatherImpl.stopInterruptRunner returned from post interrupt joing " + nextSleep + ", currentTimeMillis " + System.currentTimeMillis() + ", thread isAlive ? " + runner.isAlive() );
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Still alive after the interrupt, so runner is kept; later calls therefore still
				// see a live thread rather than a cleared field.
				if( runner.isAlive() ) {
					// still running , don't set to STOPPED
					queueMonitorHelper.printStartStopFailureDiagnostics(op_queue,true);
					runner.dump();
					stopped = false;
				}
				else {
					runner = null;
				}
			}
			else {
				runner = null;
			}
		}
		return stopped;
	}

	/**
	 * Tells the runner to exit without waiting for it, then drops the reference. A later
	 * startQueue may therefore create a new runner while the old one is still winding down.
	 */
	void abortRunner() {
		WtQueueThread oldrunner = runner;
		if( oldrunner != null && oldrunner.isAlive() ) {
			oldrunner.setExit(true);
			oldrunner.poke();
		}
		runner = null;
	}

	/**
	 * Tells a live runner to exit. When called from a queue thread, or a thread whose name
	 * contains that fragment, it throws instead of touching stored state. Otherwise the queue is
	 * written back as READY, which updateState treats as a signal to start again when high
	 * availability is on.
	 */
	public void doFastShutdown() throws WTException {
		if( runner != null && runner.isAlive() ) {
			runner.setExit(true);
			// indexOf must be greater than 0, so a name that begins with the fragment does not
			// match.
			if( Thread.currentThread() instanceof WtQueueThread || Thread.currentThread().getName().indexOf("ockingThread") > 0 ) {
				logger.error("Non-Graceful DB triggered shutdown, just shutdown");
				throw new WTException("Non-Graceful shutdown");
			}
			else {
				if( logger.isInfoEnabled() ) {
					logger.info("Graceful shutdown, stop Queue thread");
				}
				try {
					queueMonitorHelper.setQueueState(watcherQueue, true, "READY");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// this call should be serialized by the caller!
	public synchronized void updateState(WtQueue queue) throws WTException {
		setQueueWatcher(queue);
        String currentState = queue.getQueueState();
	    if( logger.isInfoEnabled() ) {
	    	logger.info(">> QueueWatcherImpl.updateState[" + queueName + "]: enabled = " + enabled + ", thisHost = " + thisHost + ", state = " + currentState);
	    }
        if( currentState!= null ) {
			switch(currentState) {
				case "STARTING":
					if( okToMonitor() ) {
						starting(queue);
					}
					break;
				case "STOPPING":
					if( thisHost ) 
						stopping(queue);
					break;
				case "DELETING":
					if( thisHost ) 
						deleting(queue);
					break;
				case "STARTED":
					// note, possible transient state
					if( !enabled || !thisHost ) {
						stopQueue(queue);
					}
					else {
						// Otherwise, with high availability on, the runner is restarted if it
						// died; startQueue returns quickly when it is already alive and the state
						// is already STARTED.
						if( okToMonitor() && HIGH_AVAILABILITY_QUEUES )
							startQueue(queue);
					}
					break;
				case "STOPPED":
					// A stored STOPPED still calls stopQueue, which either stops a runner that is
					// still alive or finishes a STOPPING cleanup.
					if( thisHost && HIGH_AVAILABILITY_QUEUES )
						stopQueue(queue);
					break;
				case "READY":
					// READY is the state doFastShutdown leaves behind; with high availability on,
					// it restarts the queue.
					if( HIGH_AVAILABILITY_QUEUES  && okToMonitor() )
						startQueue(queue);
			}
        } 
    }
    
    /**
     * After startQueue, startProcessing pokes the runner so it begins work without waiting for its
     * next wake-up.
     */
    void starting(WtQueue queue) throws WTException {
    	if( startLogger.isDebugEnabled() ) {
    		startLogger.debug("[" + queueName + "] >> QueueWatcherImpl.updateState.starting: update to STARTED and call start() for queue " + queue);
    	}	
    	startQueue(queue);
    	startProcessing();
    }
    
    void stopping(WtQueue queue) throws WTException {
    	if( stopLogger.isDebugEnabled() ) {
    		stopLogger.debug("[" + queueName + "] >> QueueWatcherImpl.updateState.stopping: update to STOPPING and call stop() for queue " + queue);
    	}	
    	stopQueue(queue);
    }
    
    /**
     * Stops the runner, deletes the entries and removes the queue in one transaction, after
     * locking the queue row. The cache entry is removed only after commit. Any failure rolls back
     * in finally, because xAction is set to null only once commit succeeds.
     */
    void deleting(WtQueue queue) throws WTException {
    	boolean isDebugEnabled = logger.isDebugEnabled();
    	if( isDebugEnabled ) {
    		logger.debug("[" + queueName + "] >> QueueWatcherImpl.updateState: delete request on queue " + queue);
    	}
        Transaction xAction = new Transaction();
        try {
            xAction.start();
            // The lock is taken before stopping, so other writers to this queue are held off until
            // the transaction ends.
            PersistenceServerHelper.manager.lock(queue);
    		stopQueue(queue);
    		int count = QueuePdsActions.deleteQueueEntries(queue);
    		if( isDebugEnabled ) {
    			logger.debug("[" + queueName + "] >> QueueWatcherImpl.updateState: queue entries deleted " + count);
    		}
    		WtQueue queue2Delete;
            if( queue instanceof ProcessingQueue) {
                // Re-read by name and concrete class, so the remove works on the copy as currently
                // stored.
                queue2Delete = QueueMonitorHelper.getWtQueue(queue.getName(), ProcessingQueue.class);
            }
            else {
                queue2Delete = QueueMonitorHelper.getWtQueue(queue.getName(), ScheduleQueue.class);
            }
    		if( isDebugEnabled ) {
    			logger.debug("[" + queueName + "] >> QueueWatcherImpl.updateState: deleteQueue remove queue");
    		}
    		// remove within transaction
		    PersistenceServerHelper.manager.remove(queue2Delete);
			QueueModificationListener listener = new QueueModificationListener();
			listener.setMessage(">> QueueWatcherImpl deleting queue " + queue.getName());	
			// The listener is registered inside the transaction, before commit.
			Transaction.addTransactionListener(listener);
    		if( isDebugEnabled ) {
    			logger.debug("[" + queueName + "] >> QueueWatcherImpl.updateState: deleteQueue commit the transaction");
    		}
            xAction.commit();
            xAction = null;
            // remove from cache only after successfull commit
            QueueCache.getQueueCache().remove(queue2Delete.getCacheName());
        }
        catch(Exception e) {
            // ObjectNoLongerExistsException is rethrown, after finally rolls back. A lock failure
            // aborts the runner without waiting and without a stack trace. Other failures are
            // printed and swallowed.
            if( e instanceof ObjectNoLongerExistsException ) {
    			// rethrow the exception
            	throw (ObjectNoLongerExistsException)e;
            }
            // don't print the stack traces of lock exceptions
            if( !(e instanceof ObjectLockedException) )
            	e.printStackTrace();
            // on a lock exception abort the runner
            if( e instanceof ObjectLockedException ) {
            	abortRunner();
            }
        }
        finally {
            if( xAction != null )
                xAction.rollback();
        }  
    }
    
    private void doLocalRefresh() {
    	doLocalRefresh(true);
    }
    
    /**
     * A restore needs a MethodContext. When the thread has none, a temporary one is made and
     * unregistered in finally, but only if it was created here. The runner is told to refresh only
     * when signalRunner is set.
     */
    private void doLocalRefresh(boolean signalRunner) {
        boolean localContext = false;
        MethodContext localMthdContext = null;
    	try{
        	localMthdContext = MethodContext.getContext(Thread.currentThread());
        	if( localMthdContext == null ) {
        		localMthdContext = new MethodContext(new QueuePseudoMethodArgs(
    					QUEUE_WATCHER + '-' + queueName," doLocalRefresh "));
        		localContext = true;
        	}
			watcherQueue = (WtQueue)PersistenceServerHelper.manager.restore(watcherQueue);
			if( runner != null && signalRunner )
				runner.setDoRefresh(true);
    	}
		catch (Exception e) {
			e.printStackTrace();
		}
    	finally{
    		if( localContext ) {
    			localMthdContext.unregister();
    		}
    	}
    }

    /**
     * Does nothing without a cached queue or a live runner. Otherwise poke wakes the runner to
     * process entries now.
     */
    public void startProcessing() {
    	if( watcherQueue == null )
    		return;
        if(startLogger.isTraceEnabled()) {
            startLogger.trace( "[" + queueName + "] >> QueueWatcherImpl.startProcessing: " + queueName );
        }
        if( runner != null && runner.isAlive() ) {
            startLogger.trace( "[" + queueName + "] >> QueueWatcherImpl.startProcessing: runner kicked" );
            runner.poke();
        }
        if(startLogger.isTraceEnabled()) {
        	startLogger.trace( "[" + queueName + "] >> QueueWatcherImpl.startProcessing: OUT" );
        }
    }

	/**
	 * Each row is read as [entry id, execution start]. Rows with no start time are skipped.
	 * Durations are whole seconds: a start at 1000000 ms checked at 1905000 ms gives 905, which is
	 * at least the default 900 and so triggers a per-entry notification, subject to okToNotify.
	 */
	public void checkExecutionTime() throws WTException {
		QueryResult execEntries = watcherQueue.getExecutingEntries();
		long checkTime = System.currentTimeMillis();
		Object[] values;
		BigDecimal entryId;
		Timestamp entryExecutionStarted;
		if( execEntries == null )
			return;

		while( execEntries.hasMoreElements() ) {

			values = (Object[])execEntries.nextElement();

			entryId = (BigDecimal)values[0];
			entryExecutionStarted = (Timestamp)values[1];

			if( entryExecutionStarted == null )
				continue;
			long duration = (checkTime - entryExecutionStarted.getTime())/1000;
			if (logger.isTraceEnabled()) {
				logger.trace("[" + queueName + "] >> QueueWatcherImpl.checkExecutionTime(" + queueName + "): " +
                               "Exec entry (" + entryId + ") current execution duration is (" + duration + ") seconds");
            }
            
            if (duration >= executionDurationThreshold.longValue())
				sendNotification(NotificationType.EXECUTION_DURATION_EXCEEDED, entryId);
        }

	}
	
	/**
	 * The comparisons are strictly greater than: a total of 101 against a threshold of 100
	 * notifies, while 100 does not. Each breach is then throttled by okToNotify. A temporary
	 * MethodContext is made and released when the thread has none.
	 */
	public void checkEntryCounts() throws WTException {
        boolean localContext = false;
        MethodContext localMthdContext = null;
       	localMthdContext = MethodContext.getContext(Thread.currentThread());
    	if( localMthdContext == null ) {
    		localContext = true;
    		localMthdContext = new MethodContext(new QueuePseudoMethodArgs(
					QUEUE_WATCHER + '-' + queueName,"checkEntryCounts"));
    	}
    	try{
			Integer total = watcherQueue.getTotalEntryCount();
			if (total.intValue() > this.totalEntriesThreshold.intValue())
				sendNotification(NotificationType.TOTAL_EXCEEDED, total);
			
			Integer ready = watcherQueue.getWaitingEntryCount();
			if (ready.intValue() > this.waitingReadyEntriesThreshold.intValue())
				sendNotification(NotificationType.WAITING_EXCEEDED, ready);
			
    	}
    	finally{
    		if( localContext ) {
    			localMthdContext.unregister();
    		}
    	}
	}

    /**
     * The object name suffix that distiguishes among the MBeans.
	 */ 	
	public String[][] getObjectNameSuffix(){
		return OBJECT_NAME_POSTFIX;
	}
	
	public String getLoggerName() {
		return logger != null ? logger.getName() : null;
	}
	
	public String getLoggerLevel() {
		return Log4jUtilities.getLevelAsString(logger);
	}
	
	public void setLoggerLevel(String level) {
		Log4jUtilities.setLoggerLevel(logger, level);
	}
	/**
	 * Throttles notifications. delta is notificationLimit minutes in milliseconds; the default 60
	 * gives 3600000. Waiting and total breaches each keep their own last-sent time. Execution
	 * breaches are tracked per entry id in the shared cache, start at count 1, and repeat only
	 * after delta while the count is below maxNotifications. With the default of 6, an entry gets
	 * at most six notifications while it stays cached. STOPPED and DISABLED are never throttled.
	 */
	private boolean okToNotify(NotificationType type, Object data) {
		boolean notify = false;
		long delta = notificationLimit * 60L * 1000L;
		long now = System.currentTimeMillis();
		switch(type) {
			case WAITING_EXCEEDED:
				if( lastWaitingNotification < 0 ) {	
					notify = true;
					lastWaitingNotification = now;
				}
				else if( now >= (lastWaitingNotification + delta) ) {
						notify = true;
						lastWaitingNotification = now;
				}
				break;
			case TOTAL_EXCEEDED:
				if( lastTotalNotification < 0 ) {	
					notify = true;
					lastTotalNotification = now;
				}
				else if( now >= (lastTotalNotification + delta) ) {
						notify = true;
						lastTotalNotification = now;
				}
				break;
			case EXECUTION_DURATION_EXCEEDED:
				// The id is truncated to a long and used as the cache key, so the same entry maps
				// to the same record across checks.
				Long id =((BigDecimal)data).longValue();
				EntryNotification entryNotification = (EntryNotification)lastNotifiedOnEntry.get(id);

				if( entryNotification == null ) {
					entryNotification = new EntryNotification(now, 1);				
					lastNotifiedOnEntry.put(id, entryNotification);
					notify = true;
				}
				else{
					long lastNotification = entryNotification.getLastNotification();
					int notificationCount = entryNotification.getNotificationCount();
					if( now >= lastNotification + delta &&
						notificationCount < maxNotifications ) {
						entryNotification.setLastNotification(now);
						entryNotification.setNotificationCount(notificationCount+1);
						notify = true;
					}
				}
				break;
			default:
				notify = true;
				break;
		}
		return notify;

	}
	
	/**
	 * Mutable record of when an entry was last reported and how many reports it has had;
	 * okToNotify updates it in place.
	 */
	private static class EntryNotification {
		
		long lastNotification;
		int notificationCount;
		
		public EntryNotification() {
		}
		
		public EntryNotification(long lastNotification, int notificationCount) {
			this.lastNotification = lastNotification;
			this.notificationCount = notificationCount;
		}
		
		public void setLastNotification(long value) {
			this.lastNotification = value;
		}
		public long getLastNotification() {
			return lastNotification;
		}
		
		public void setNotificationCount(int value) {
			this.notificationCount = value;
		}
		public int getNotificationCount() {
			return notificationCount;
		}
		
		public String toString() {
			Date date = new Date(lastNotification);
			return " last notified @ " + date + ", number of notifications " + notificationCount;
		}
	}

	/**
	 * For each type, builds a localized message from a resource key with {value, queueName} and a
	 * notification of the matching MBean type. The value is attached as user data: a count, an
	 * entry id or a name. Nothing is sent when okToNotify refuses, but the text is still logged at
	 * debug.
	 */
	public void sendNotification(NotificationType type, Object value) {
		String text = "No notification sent";
		Notification notification = null;
		Object[] args;
		switch(type) {
			case WAITING_EXCEEDED:
				if( okToNotify(NotificationType.WAITING_EXCEEDED, null) ) {
					args = new Object[] {value,queueName };
					text = WTMessage.getLocalizedMessage(RESOURCE_NAME, "3", args);
					notification = new Notification(
						QueueWatcherMBean.EXCEEDED_WAITING_ENTRIES_THRESHOLD_NOTIFY_TYPE,
						getObjectName(),
						MBeanUtilities.getNotificationSequenceNumber(),
						text);
					notification.setUserData(value);
				}
				break;
			case TOTAL_EXCEEDED:
				if( okToNotify(NotificationType.TOTAL_EXCEEDED, null)) {
					args = new Object[] { value, queueName };
					text = WTMessage.getLocalizedMessage(RESOURCE_NAME, "4", args);
					notification = new Notification(
						QueueWatcherMBean.EXCEEDED_TOTAL_ENTRIES_THRESHOLD_NOTIFY_TYPE,
						getObjectName(),
						MBeanUtilities.getNotificationSequenceNumber(),
						text);
					notification.setUserData(value);
				}
				break;
			case EXECUTION_DURATION_EXCEEDED:
				if( okToNotify(NotificationType.EXECUTION_DURATION_EXCEEDED, value))  {
					args = new Object[] { (BigDecimal)value, queueName };
					text = WTMessage.getLocalizedMessage(RESOURCE_NAME, "5", args);
					notification = new Notification(
						QueueWatcherMBean.EXCEEDED_EXECUTION_TIME_THRESHOLD_NOTIFY_TYPE,
						getObjectName(),
						MBeanUtilities.getNotificationSequenceNumber(),
						text);	       		
					notification.setUserData(value);
				}
				break;	
			case DISABLED:
				if( okToNotify(NotificationType.DISABLED, null) ) {
					args = new Object[] { value, queueName };
					text = WTMessage.getLocalizedMessage(RESOURCE_NAME, "10", args);
					notification = new Notification(
						QueueWatcherMBean.QUEUE_DISABLED_NOTIFY_TYPE,
						getObjectName(),
						MBeanUtilities.getNotificationSequenceNumber(),
						text);	       		
					notification.setUserData(value);
				}
				break;	
			case STOPPED:
				if( okToNotify(NotificationType.STOPPED,  null) ) {
					args = new Object[] { value, queueName };
					text = WTMessage.getLocalizedMessage(RESOURCE_NAME, "9", args);
					notification = new Notification(
						QueueWatcherMBean.QUEUE_STOPPED_NOTIFY_TYPE,
						getObjectName(),
						MBeanUtilities.getNotificationSequenceNumber(),
						text);	       		
					notification.setUserData(value);
				}
				break;	
		}
		if( notification != null )
			notificationEmitter.sendNotification(notification);
		if( logger.isDebugEnabled() ) {
			logger.debug(">> QueueWatcherImpl.sendNotification: message " + text);
		}
	}

	/**
	 * Declares the five notification types this emitter can send, with their descriptions taken
	 * from the resource bundle.
	 */
	public MBeanNotificationInfo[] getNotificationInfo() throws IllegalArgumentException {
		return new MBeanNotificationInfo[] {
			new MBeanNotificationInfo(new String[] {QueueWatcherMBean.QUEUE_DISABLED_NOTIFY_TYPE}, 
				Notification.class.getName(), RESOURCE.getString("12")),
			new MBeanNotificationInfo(new String[] {QueueWatcherMBean.QUEUE_STOPPED_NOTIFY_TYPE},
				Notification.class.getName(), RESOURCE.getString("11")),
			new MBeanNotificationInfo(new String[] {QueueWatcherMBean.EXCEEDED_WAITING_ENTRIES_THRESHOLD_NOTIFY_TYPE}, 
				Notification.class.getName(), RESOURCE.getString("0")),
			new MBeanNotificationInfo(new String[] {QueueWatcherMBean.EXCEEDED_TOTAL_ENTRIES_THRESHOLD_NOTIFY_TYPE},
				Notification.class.getName(), RESOURCE.getString("1")),
			new MBeanNotificationInfo(new String[] {QueueWatcherMBean.EXCEEDED_EXECUTION_TIME_THRESHOLD_NOTIFY_TYPE},
				Notification.class.getName(), RESOURCE.getString("2"))
		};
	}

	/**
	 * Listener management is delegated to the NotificationBroadcasterSupport that also delivers
	 * the notifications.
	 */
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
			                            throws IllegalArgumentException {
		notificationEmitter.addNotificationListener(listener, filter, handback);
	}

	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
		notificationEmitter.removeNotificationListener(listener);
	}

	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
			throws ListenerNotFoundException {
		notificationEmitter.removeNotificationListener(listener, filter, handback);
	}

	public int getWaitingReadyThreshold() {
		return waitingReadyEntriesThreshold.intValue();
	}

	/**
	 * Rejects values of zero or less. The in-memory threshold is changed before the queue is
	 * reloaded and written, so it keeps the new value even if the write fails. The two setters
	 * that follow use the same pattern.
	 */
	public void setWaitingReadyThreshold(int threshold) throws WTException {
		if (threshold <= 0) {
			throw new WTException("Invalid threshold value, value must be > 0");
		}
		else {
			waitingReadyEntriesThreshold = Integer.valueOf(threshold);
			watcherQueue = queueMonitorHelper.refreshQueue(watcherQueue);
			watcherQueue.setWaitingNotificationThreshold(waitingReadyEntriesThreshold);
			watcherQueue.update();
		}
	}

	public int getTotalThreshold() {
		return totalEntriesThreshold.intValue();
	}

	public void setTotalThreshold(int threshold) throws WTException {
		if (threshold <= 0) {
			throw new WTException("Invalid threshold value, value must be > 0");
		}
		else {
			totalEntriesThreshold = Integer.valueOf(threshold);
			watcherQueue = queueMonitorHelper.refreshQueue(watcherQueue);
			watcherQueue.setTotalNotificationThreshold(totalEntriesThreshold);
			watcherQueue.update();
		}
	}

	public long getEntryExecutionTimeThresholdSec() {
		return executionDurationThreshold.longValue();
	}

	public void setEntryExecutionTimeThresholdSec(long secWaitExec) throws WTException {
		if (secWaitExec <= 0) {
			throw new WTException("Invalid threshold value, value must be > 0");
		}
		else {
			executionDurationThreshold = Long.valueOf(secWaitExec);
			watcherQueue = queueMonitorHelper.refreshQueue(watcherQueue);
			watcherQueue.setMaxEntryExecutionTimeThreshold(executionDurationThreshold);
			watcherQueue.update();
		}
	}

	/**
	 * Needs a MethodContext for the count query and makes a temporary one when the thread has
	 * none. A failed query is logged.
	 */
	public long getTotalEntries() {
		Integer total = null;
    	boolean localContext = false;
    	MethodContext localMthdContext = MethodContext.getContext(Thread.currentThread());

    	if( localMthdContext == null )  {
    		localContext = true;
    		localMthdContext = new MethodContext(new QueuePseudoMethodArgs(
					QUEUE_WATCHER + '-' + queueName,"getTotalEntries"));
    	}
		try {
			total = watcherQueue.getTotalEntryCount();
		}
		catch (WTException e) {
			logger.error("Unable to WtQueue.getTotalEntries for " + queueName, e);
		}
    	finally {
    		if( localContext )
    			localMthdContext.unregister();
    	}
		if( logger.isTraceEnabled() ) {
			logger.trace(">> WtQueue.getTotalEntries " + queueName + " returning " + total );
		}
		return total.longValue();
	}

	/**
	 * Same temporary-context pattern as getTotalEntries, applied to the waiting-entry count.
	 */
	public long getWaitingReadyEntries() {
    	boolean localContext = false;
    	MethodContext localMthdContext = MethodContext.getContext(Thread.currentThread());
		Integer ready = null;
		if( localMthdContext == null ) {
			localContext = true;
			localMthdContext = new MethodContext(new QueuePseudoMethodArgs(
					QUEUE_WATCHER + '-' + queueName,"getWaitingReadyEntries"));
		}
		try {
			ready = watcherQueue.getWaitingEntryCount();
		}
		catch (WTException e) {
			logger.error("Unable to WtQueue.getWaitingReadyEntries for " + queueName, e);
		}
		finally{
			if( localContext )
				localMthdContext.unregister();
		}
		if( logger.isTraceEnabled() ) {
			logger.trace(">> WtQueue.getWaitingReadyEntries " + queueName + " returning " + ready );
		}
		return ready.longValue();
	}
	
    /**
     * Statistics are reported only while the cached copy is STARTED; otherwise 0.0 is returned.
     * Each call refreshes stats and stores the result in the shared field. A WTException yields
     * 0.0. The next four getters follow the same pattern.
     */
    public double getAveEntryExecTimeSeconds() {
    	if( watcherQueue.getQueueState().equals("STARTED") ) {
    		Long exec = null;
    		try {
                stats = getStats().refresh();
                exec = stats.getCurrentThroughput();
    		}
    		catch (WTException e) {
    			if( logger.isTraceEnabled() ) {
    				logger.trace(">> " + e );
    			}
    		}
    		// Milliseconds converted to seconds; for example, 2500 gives 2.5.
    		return (exec == null ? 0.0 : convertToDoubleSeconds(exec));
    	}
    	return 0.0;
    }
    
    public double getMaxEntryExecTimeSeconds() {
    	if( watcherQueue.getQueueState().equals("STARTED") ) {
    		Long max = null;
    		try {
                stats = getStats().refresh();
                max = stats.getMaxExecutionTime();
    		}
    		catch (WTException e) {
    			if( logger.isTraceEnabled() ) {
    				logger.trace(">> " + e );
    			}
    		}
    		return (max == null ? 0.0 : convertToDoubleSeconds(max));
    	}
    	return 0.0;
    }
    
    public double getMinEntryExecTimeSeconds() {
    	if( watcherQueue.getQueueState().equals("STARTED") ) {
    		Long min = null;
    		try {
                stats = getStats().refresh();
                min = stats.getMinExecutionTime();
    		}
    		catch (WTException e) {
    			if( logger.isTraceEnabled() ) {
    				logger.trace(">> " + e );
    			}
    		}
    		return (min == null ? 0.0 : convertToDoubleSeconds(min));
    	}
    	return 0.0;
    }
    public long getTotalEntriesExecuted() {
    	if( watcherQueue.getQueueState().equals("STARTED") ) {
    		// always return a refresh
        	Long total;
			try {
				stats = getStats().refresh();
                total = stats.getTotalEntriesExecuted();
			}
			catch (WTException e) {
				total = null;
			}
        	return (total == null ? 0 : total.longValue());
    	}
    	return 0;
    }
    
    public long getTotalExecutionTime() {
    	if( watcherQueue.getQueueState().equals("STARTED") ) {
        	Long execTime;
			try {
				stats = getStats().refresh();
                execTime = stats.getTotalExecutionTime();
			}
			catch (WTException e1) {
				execTime = null;
			}
        	return (execTime == null ? 0 : execTime.longValue());
    	}
    	return 0;
    }

    
    private double convertToDoubleSeconds(Long millis) {
    	double val = millis.doubleValue();
		val = val/1000;
    	return val;
    }

    /**
     * Min and max are set to null so the next sample sets them afresh. The counters and totals are
     * zeroed, then the result is stored.
     */
    public void resetPerformanceStats() throws WTException {
    	stats = getStats().refresh();
    	stats.setMinExecutionTime(null);
    	stats.setMaxExecutionTime(null);
    	stats.setTotalEntriesExecuted(zero);
    	stats.setTotalExecutionTime(zero);
    	stats.setTotalQExecutionTime(zero);
    	stats.setCurrentThroughput(zero);
    	stats.update();
    }

	/**
	 * Changes only the in-memory minutes used by okToNotify. A new watcher reads
	 * wt.queue.notificationLimit again.
	 */
	public void setMinMinutesBetweenNotifications(int minutes) throws WTException {
		if (minutes <= 0) {
			throw new WTException("Invalid wait time value, value must be > 0");
		}
		else {
			notificationLimit = minutes;
		}
	}

	public int getMinMinutesBetweenNotifications() {
		return notificationLimit;
	}
	
	/**
	 * Copies the runner's logger into extLogger when a runner exists; otherwise extLogger is left
	 * unchanged.
	 */
	private void initExeThreadLogger() throws Exception{
		if( (((WtQueueThread)getRunner()) != null) )
			extLogger = ((WtQueueThread)getRunner()).getLogger();
	}

    /**
     * Any exception while reaching the runner's logger is reported as the text "Queue not running"
     * instead of a name.
     */
    public String getExecutionThreadLoggerName() {
    	try{
    		initExeThreadLogger();
			return (extLogger != null ? extLogger.getName() : null);
    	}catch(Exception e) {		
    		return "Queue not running";
    	}
    }
	
    public String getExecutionThreadLoggerLevel() {
    	try{
    		initExeThreadLogger();
			if(extLogger != null)
				return Log4jUtilities.getLevelAsString(extLogger);
			else return null;
    	}catch(Exception e) {		
    			return "Queue not running";
    	}
    }

	/**
	 * Failures are swallowed, so setting a level on a queue without a runner has no visible
	 * effect.
	 */
	public void setExecutionThreadLoggerLevel(String level) {
		try{
			initExeThreadLogger();
			Log4jUtilities.setLoggerLevel(extLogger, level);
		}catch(Exception e) {}
	}
}
