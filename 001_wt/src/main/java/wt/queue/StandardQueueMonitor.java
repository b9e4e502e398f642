/*
 * Keeps one watcher object for each processing queue and each schedule queue that this server
 * should run, and keeps those watchers in step with the queue rows stored in the database. The
 * constructor loads the queues once, applies per-queue local properties and starts runners. run()
 * then marks the startable queues STARTED and loops on a timed wait, poking a CheckerThread after
 * each wake. Each poke makes the checker compare the stored queues with the two watcher maps: it
 * adds watchers for new queues, health-checks existing ones, and deregisters watchers whose queue
 * is gone, deleting or no longer assigned to this host. The constructor, the monitor thread and
 * the checker all share both maps and lock them while changing them, and shutdown() sets a flag
 * that makes run() stop the checker on its next wake.
 */
package wt.queue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceServerHelper;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.PseudoMethodArgs;
import wt.pom.ObjectIsStaleException;
import wt.pom.ObjectLockedException;
import wt.pom.Transaction;
import wt.services.Manager;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionManager;
import wt.session.StandardSessionManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.wait.WaitService;

/**
 * StandardQueueMonitor monitors the processing and schedule queues through their queue watchers.
 */

class StandardQueueMonitor extends SelfAwareMBean implements Runnable, QueueMonitor, StandardQueueMonitorMBean {

    /**
     * Two key/value pairs, handed out unchanged by getObjectNameSuffix for naming this MBean.
     */
    protected static final String[][] OBJECT_NAME_POSTFIX = { { "wt.subsystem", "Monitors" }, { "wt.monitorType", "Queues" } };

    private static final String CLASSNAME = StandardQueueMonitor.class.getName();

    /**
     * Timeout passed to WaitService.waitOn between check cycles; it defaults to 60000 when the
     * property is absent.
     */
    private static final int SLEEP_TIME;

    /**
     * When true, each check cycle lists the watchers through showQueues, which writes only if info
     * logging is on.
     */
    private static final boolean SHOW_QUEUES;
    
    /**
     * Read only for the startup log line; which queues run on this host is decided by
     * QueueMonitorHelper.thisQueueThisHost.
     */
    private static final String GROUP_LIST;
    
    /**
     * Name of a single queue whose setQueueState transitions are traced to a dedicated logger;
     * null turns that tracing off.
     */
    private static final String QUEUE_LOGGER;
    
    private final static WTProperties properties;
    
    /**
     * Watchers keyed by queue name, holding only queues that passed watchThisHost; every
     * structural change to the map happens while synchronized on it.
     */
    private final Hashtable<String, QueueWatcher> processQueues;
    
    private final Hashtable<String, QueueWatcher> scheduleQueues;
    
    private final QueueMonitorHelper queueMonitorHelper;
    
    private final Logger logger;

    /**
     * Highest retry count for checkQueueProperties and setQueueState after stale or locked errors;
     * with pause(count) the two retries wait 1 and then 2 seconds.
     */
    private static final int MAX_RESURSION = 2;

    /**
     * Seconds, not milliseconds, because pause multiplies its argument by 1000.
     */
    private static final long NON_FATAL_EXCEPTION_PAUSE = 1;

    /**
     * Created only when QUEUE_LOGGER is set; setQueueState tests it for null before use.
     */
    private Logger queueLogger ;

    /**
     * run() replaces it whenever it is null or no longer alive, so a checker that ended on an
     * uncaught error is started again on the next cycle.
     */
    private CheckerThread checkerThread;

   
    static {
        // Any failure reading local properties is printed and turned into
        // ExceptionInInitializerError, so the class cannot load without them.
        try {
            properties = WTProperties.getLocalProperties();
            SLEEP_TIME = properties.getProperty("wt.queue.queueMonitor.sleep", 60000);
            SHOW_QUEUES = properties.getProperty("wt.queue.standardQueueMonitor.showQueues", false);
            GROUP_LIST = properties.getProperty("wt.queue.queueGroup", "");
            QUEUE_LOGGER = properties.getProperty("wt.queue.StandardQueueMonitor.queueLogger", (String) null);
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Log-level flags cached so that frequent paths skip logger calls; the constructor sets debug
     * and info, and run() reads all four once before its loop.
     */
    private boolean trace = false;

    private boolean debug = false;

    private boolean warn  = false;
    
    private boolean info = false;

    /**
     * Set by shutdown() and read by run() only after a wait returns, so shutdown takes effect when
     * the wait times out or the lock is notified.
     */
    private boolean shutDown = false;

    /**
     * Fails with a WTException instead of returning null, so callers can use the result directly.
     */
    private StandardSessionManager getSessionManager() throws WTException {

        Manager m  = ManagerServiceFactory.getDefault().getManager(SessionManager.class);

        if( m == null) {
            throw new WTException("Unable to get SessionManager");
        }
        return (StandardSessionManager) m;

    }

    /**
     * Registers the MBean and then builds and starts watchers for the queues this host runs. A
     * temporary MethodContext and SessionContext are created only if the thread lacks them, and
     * the finally block removes only what was added here, so a caller's context is left as it was.
     */
    public StandardQueueMonitor() throws Exception {

        super(StandardQueueMonitorMBean.class);
        register();

        processQueues = new Hashtable<>();

        scheduleQueues = new Hashtable<>();

        queueMonitorHelper = new QueueMonitorHelper();

        logger = LogR.getLogger(CLASSNAME);

        debug = logger.isDebugEnabled();

        info = logger.isInfoEnabled();

        if( QUEUE_LOGGER != null) {
            queueLogger =  LogR.getLogger("wt.queue.StandardQueueMonitor.queueLogger."+QUEUE_LOGGER);
        }

        if( info) {
            logger.info(">> StandardQueueMonitor<init> ");
        }    	

        MethodContext mc = MethodContext.getContext(Thread.currentThread());
        boolean newContext = (mc == null);

        boolean setAE = true;
        boolean setSC = false;

        // Fetched before the try so the finally block can always restore access enforcement
        // through it.
        StandardSessionManager s = getSessionManager();

        try {

            if( debug) logger.debug(">> StandardQueueMonitor<init> "+(newContext == true ? "created new MethodContext" :"using existing MethodContext"));

            if( newContext){
                // create method context for this thread
                mc = new MethodContext(null,null);
            }

            // Failure to become administrator is tolerated and initialization goes on without it,
            // which the debug text notes is expected during install.
            try {
                if( mc.getSessionContext() == null) {
                    if( debug) logger.debug(">> StandardQueueMonitor<init> created new SessionContext()");
                    setSC = true;
                    mc.setSessionContext(new SessionContext());
                }
                if (debug) logger.debug(">> StandardQueueMonitor<init> setAdministrator()");
                s.setAdministrator();
            } catch (WTException e) {
                if (debug) logger.debug(">> StandardQueueMonitor<init> setAdministrator() failed, no admin, Ok if install");
            }

            if ( debug) logger.debug(">> StandardQueueMonitor<init> setAccessEnforced(false) and init queues");

            // setAccessEnforced returns the previous setting, which the finally block puts back;
            // setAE starts true, so enforcement is switched on again if the failure happens before
            // this line.
            setAE = s.setAccessEnforced(false);

            // Processing queues are loaded before schedule queues; a WTException from either
            // leaves the constructor after the finally cleanup.
            initQueue(ProcessingQueue.class, processQueues);

            initQueue(ScheduleQueue.class, scheduleQueues);         


        }
        catch (ObjectIsStaleException ose) {
            // A stale object during init is only logged, and construction completes with whatever
            // watchers were already put into the maps.
            if( info) {
                logger.info(">> *Warning, Queue init recieve a stale exception, this is probably fine in a multi MS configuration");
            }
        }
        finally {

            if ( debug) logger.debug(">> StandardQueueMonitor<init> finally: setAccessEnforced("+setAE+")");
            s.setAccessEnforced(setAE);

            if ( setSC) {
                mc.setSessionContext(null);
                if( debug) logger.debug(">> StandardQueueMonitor<init> finally: set MethodContext.sessionContext = null");
            }

            if ( newContext){
                mc.unregister();
            }
        }

        if( info) {
            logger.info(">> StandardQueueMonitor groups handled are: "+GROUP_LIST);
        }

        if( info) {
            logger.info(">> StandardQueueMonitor initialization completed");
        }

    }

    /**
     * Asks every watcher in both maps for a fast shutdown and leaves the flag for run(). A
     * WTException from one watcher ends the loop, so the watchers after it are not asked.
     */
    public void shutdown() {

        shutDown = true;

        try {
            Iterator<QueueWatcher> i = processQueues.values().iterator();
            while(i.hasNext()) {
                QueueWatcher  q = i.next();
                q.doFastShutdown();
            }
            Iterator<QueueWatcher> i2 = scheduleQueues.values().iterator();
            while(i2.hasNext()) {
                QueueWatcher  q2 = i2.next();
                q2.doFastShutdown();
            }
        } catch (WTException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the queue processing, then wakes the checker thread every SLEEP_TIME milliseconds
     * (or when the lock object is notified) until shutdown is requested.
     * 
     * @see java.lang.Runnable#run()
     */

	@Override
    public void run() {
		
    	    // Runners are started once, before the first wait; a failure here is printed and the
    	    // monitoring loop still begins.
    	    try {
    	        startQueueProcessing();
    	    } catch (WTException e) {
    	        e.printStackTrace();
    	     }

    	
    	// The monitor thread holds this lock for the whole life of the loop and waits on it
    	// through WaitService.
    	final String lock = WaitService.getLockObj("\"modification\"");

    	Level myLevel = logger.getEffectiveLevel();
    	
        trace = logger.isTraceEnabled();

    	debug = logger.isDebugEnabled();

    	// warn is true only when the effective level is exactly WARN, not for finer levels that
    	// would also let warnings through.
    	if (myLevel == Level.WARN) 	warn = true;
    	else 						warn = false;
    	    
    	info = logger.isInfoEnabled();
    	    
    	    
    	synchronized (lock) {
    	    for (;;) {

    	        try {
    	            /**
    	             * create the checker thread on demand, replacing one that is no longer alive
    	             */
    	            if (checkerThread == null || !checkerThread.isAlive()) {
    	                checkerThread = new CheckerThread();
    	                checkerThread.start();
    	                Thread.yield();
    	            }

    	            /**
    	             * sleep for the tick time
    	             **/
    	            WaitService.waitOn(lock, SLEEP_TIME);

    	            if (info) {
    	                logger.info(">> StandardQueueMonitor return from sleep or " + lock + " -------------------------");
    	            }

    	            // The checker is told to abort and then poked, so it leaves its own wait and
    	            // sees the flag.
    	            if (shutDown) {
    	                checkerThread.shutdown();
    	                checkerThread.poke();
    	                break;
    	            }

    	            /**
    	             * poke the checker to check the queues
    	             */
    	            checkerThread.poke();


    	        } catch (Throwable t) {
    	            // Errors other than VirtualMachineError are logged and followed by a
    	            // one-second pause, so a repeating failure cannot spin the loop at full speed.
    	            logger.error("Unexpected exception ", t);
    	            // rethrow fatal errors
    	            if ( t instanceof VirtualMachineError ) {
    	                throw (VirtualMachineError) t;
    	            }
    	            // catch all other exceptions and nap for a little
    	            this.pause(NON_FATAL_EXCEPTION_PAUSE);
    	        }
    	    }
    	}
    }
    
    
    /**
     * This thread checks the queues in the hash tables each time it is poked.
     */
    
    class CheckerThread extends Thread {

        /**
         * set when the queues need to be checked again
         */
        private final AtomicBoolean reCheck = new AtomicBoolean(true);
    
        /**
         * lock object used to wait for a poke
         */
        private final Object lock = new Object();
    
        /**
         * abort boolean
         */
        volatile private boolean abort;
    
        /**
         * Built when the CheckerThread object is constructed, so the id is that of the
         * constructing thread (the monitor thread in run()), not of the checker itself.
         */
        final String tn = "QueueCheckerThread" + "-" + Thread.currentThread().getId();
    
        /**
         * poke this thread to wake up and check the queues
         */
        public void poke() {
            // The flag is set inside the same lock the checker waits on, so a poke that arrives
            // between the checker's flag test and its wait is not lost.
            synchronized (lock) {
                reCheck.set(true);
                lock.notify();
            }
        }
 
        /**
         * shutdown this thread
         */
        public void shutdown () {
            // Only sets the flag; a checker blocked in wait keeps waiting until poke() or another
            // notify wakes it.
            abort = true;
        }
    
        @Override
        public void run() {
    
            setName(tn);
    
            // Each pass either runs one full check of both maps when a poke is pending, or blocks
            // until the next poke; the initial true value of reCheck makes the first pass check at
            // once.
            while (!abort) {
                /**
                 * check the queues if a check was requested
                 */
                if( reCheck.compareAndSet(true, false)) {
                    checkQueues(processQueues, ProcessingQueue.class);
                    checkQueues(scheduleQueues, ScheduleQueue.class);
                    continue;
                }
                /**
                 * check again next cycle
                 */
                synchronized (lock) {
                    try {
                        // double-check again before waiting
                        if( reCheck.compareAndSet(false,true)) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is printed and ignored; the loop exits only through the
                        // abort flag.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Host assignment is decided entirely by QueueMonitorHelper; the info line is written only for
     * enabled queues.
     */
    private boolean watchThisHost(WtQueue queue){

        boolean watch = QueueMonitorHelper.thisQueueThisHost(queue);

        if( info && queue.isEnabled()) {
            logger.info("--> StandardQueueMonitor.watchThisHost (" + queue.getName() + ") / (" + watch + ")");
        }

        return watch;

    }

    /**
     * Reconciles each stored queue with local properties, and only queues assigned to this host
     * get a watcher. Any error creating or registering a watcher ends the whole pass with a
     * WTException, skipping the remaining queues.
     */
    private void initQueue(Class queueClass, Hashtable<String, QueueWatcher> map ) throws WTException {

        if( debug) logger.debug(">> StandardQueueMonitor.initQueue: run up for "+queueClass);

        Enumeration queues = getQueues(queueClass);

        synchronized(map) {

            while (queues.hasMoreElements() ) {

                WtQueue q = (WtQueue) queues.nextElement();
                
                q = configureQueueProperties(q);

                if(  watchThisHost(q) ) {

                    String queueName = q.getName();

                    boolean deleting = false;

                    // A queue in DELETING state still gets a watcher and a map entry, but its
                    // runner is not started.
                    deleting = q.getQueueState().equals("DELETING");

                    final boolean enabled = q.isEnabled();

                    QueueWatcher qw = null;

                    if( debug ) logger.debug(">> StandardQueueMonitor.initQueue: check queue host next for queue "+queueName);

                    try {
                        // Random-access queues get their own watcher type; every other queue uses
                        // QueueWatcherImpl.
                        if (q.isRandomAccessQueue()) {
                            qw = new RandomAccessQueueWatcher(q, enabled, true);
                        } else {
                            qw = new QueueWatcherImpl(q, enabled, true);
                        }
                        ((SelfAwareMBean) qw).register(this);
                    } catch (Exception e) {
                        throw new WTException(e);
                    }

                    // Keyed by queue name, so an existing entry with the same name is replaced.
                    map.put(queueName, qw);

                    // okToMonitor is decided inside the watcher; when it is false the watcher
                    // stays in the map but no runner is started here.
                    boolean activeState = qw.okToMonitor();

                    if( activeState ){

                        if( !deleting) {
                            qw.startQueueRunner(true);
                        }
                        if( debug) {
                            logger.debug(">> StandardQueueMonitor.initQueue: Queue & monitors for "+queueName+" start enabled");
                        }
                    }
                } else {
                    if( debug) logger.debug(">> StandardQueueMonitor.initQueue: Queue "+q.getName()+" does not run in this BGMS");
                }
            }
        }
    }

	/**
	 * Starts checkQueueProperties with a retry count of zero.
	 */
	@Deprecated
    private WtQueue configureQueueProperties(WtQueue q) throws WTException {
        return checkQueueProperties(q.getName(),q, 0);
    }
    /**
     * This method checks for the properties for the queue passed in and makes sure it is appropriately set.
     * 
     * @param queueName name of the queue
     * @param q the queue
     * @param count number of retries done so far
     * @return the refreshed queue
     * @throws WTException
     */
    private WtQueue checkQueueProperties(String queueName, WtQueue q, int count) throws WTException {
        
        // Keys are built from the queue name; for a queue named Q they are
        // wt.queue.Q.removeFailedEntries, wt.queue.Q.exceptionRetries and wt.queue.Q.
        boolean removeFailedEntries = properties.getProperty("wt.queue."+queueName+".removeFailedEntries", false);
    
        long numExceptionRetries  = properties.getProperty("wt.queue."+queueName+".exceptionRetries", 0);
    
        String group = properties.getProperty("wt.queue."+queueName, null);

        // group may be null
        if( group != null) group = group.toLowerCase();
    
        boolean save = false;

        if( trace ) {
            logger.trace(">> StandardQueueMonitor.checkQueueProperties("+queueName+") remove failed entries "+removeFailedEntries);
            logger.trace(">> StandardQueueMonitor.checkQueueProperties("+queueName+") exception Retries "+numExceptionRetries);
            logger.trace(">> StandardQueueMonitor.checkQueueProperties("+queueName+") group "+group);
        }

        // The removal flag is copied in either direction whenever it differs from the stored one.
        if (q.removeFailedEntires != removeFailedEntries) {
            q.setRemoveFailedEntires(removeFailedEntries); // local properties always override
            save = true;
        }

        // Exception retries are only ever raised: a stored 5 with a local 3 stays 5, a stored 2
        // with a local 3 becomes 3, and the default 0 never lowers anything.
        if( numExceptionRetries > q.getExceptionRetries()) {
            q.setExceptionRetries(numExceptionRetries); // local properties always override 
            save = true;
        }
    
        /**
         * if the group is set to default then we must remove the executionHost
         */
        if( group!=null && group.equals("default")) {
            // The group "default" clears any stored execution host.
            if( q.getExecutionHost() != null) {
                q.setExecutionHost(null);  // multi-ms env when a Queue has an execution host set
                save = true;
            }
        }
        /**
         * add the appropriate host
         */
        else if( group!=null && !group.equals("default") && !group.equals("localhost")) {
            
            // Any other group name becomes the execution host, while "localhost" or a missing
            // property leaves the stored host unchanged.
            if( q.getExecutionHost() == null || !q.getExecutionHost().equals(group)) {
                q.setExecutionHost(group);  // local properties always override
                save = true;
            }
    
        }
    
        try {

    	    // The database is written only when some setting changed; trx is nulled after commit,
    	    // so the finally block rolls back only an update that failed.
    	    if( save ) {
                Transaction trx = new Transaction();
                try {
                    if( debug) logger.debug(">> StandardQueueMonitor.checkQueueProperties: save queue ("+queueName+")");
                    trx.start();

                    q.update();
           
                    trx.commit();
                    trx = null;
                }
                finally{
                    if( trx != null) trx.rollback();
                }
    	    }
        } 
        catch( WTException e ) {
    		if ( logger.isTraceEnabled() ) logger.error("", e);
    
    		// A stale write is retried up to MAX_RESURSION times against a freshly refreshed copy,
    		// waiting count seconds first; entering with count 0 gives waits of 1 and then 2
    		// seconds. Other errors are only logged at trace level and swallowed, so a failed save
    		// never stops startup.
    		if ((e.getNestedThrowable() instanceof ObjectIsStaleException) ||
    		    (e instanceof ObjectIsStaleException)) {
    		    if( count < MAX_RESURSION) {
    		        count++;             
    		        this.pause(count); // queue potential collision
    		        q = q.refresh(); // q will be stale 
    		        checkQueueProperties(queueName, q, count);
    		    } else {
    		        if ( logger.isTraceEnabled() ) logger.error("", e);
    		    }
    		}
    
    		else if ( logger.isTraceEnabled() ) logger.error("", e);
    
    	}
    
    	// Whichever path was taken, the caller receives refreshQueue of the current q, which after
    	// a stale retry is the refreshed copy.
    	return queueMonitorHelper.refreshQueue(q);
    }
    
    /**
     * just a simple method to sleep for XXX seconds
     * 
     * @param seconds - number of seconds to sleep
     */
    
    private void pause( long seconds) {
        // Sleeps for seconds * 1000 ms; an interrupt is printed and the pause ends early.
        try {
            Thread.sleep(seconds * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs in a MethodContext of its own with access enforcement off; the finally block switches
     * enforcement back on and unregisters that context whatever happens.
     */
    private void checkQueues(Hashtable<String, QueueWatcher> map, Class queueClass) {

        String qcn = queueClass.toString();
        // Class.toString() puts "class " (six characters) before the name, so substring(6) leaves
        // the qualified name; "class wt.queue.ProcessingQueue" becomes "wt.queue.ProcessingQueue".
        MethodContext context = new wt.method.MethodContext (new PseudoMethodArgs(CLASSNAME,"checkQueues("+qcn.substring(6)+")"));

        try {
            // turn access enforcement off while the queues are checked

            context.setAccessEnforced(false); 

            // Stored queues are read before taking the map lock, so the lock is not held during
            // the query.
            Enumeration queues = getQueues(queueClass);

            // every check cycle wake and check for new queues
            // re-evaluate all queue monitors 

            synchronized(map) {

                try {
                    // check for new queues

                    Hashtable newQueues = newQueues(queues, map);

                    // If newQueues throws, deletedQueues is skipped for that cycle, so no watcher
                    // is removed on the basis of a partial set of names.
                    deletedQueues(newQueues, map);

                }
                catch (WTException e) {
                    logger.error("Unable to check newly created queues: " + map, e);
                }

                // The listing runs while the map lock is still held.
                if( SHOW_QUEUES) showQueues(map);
            }
        }
        catch (WTException e) {
            logger.error("Unable to get queues: " + map, e);
        }
        finally {
            context.setAccessEnforced(true); // cleanup 
            context.unregister();
        }
    }



    /**
     * check the queues, creating and starting watchers for new ones, and return the names of the queues still present
     * 
     * @param queues
     * @param map
     * @throws WTException 
     */

    private Hashtable newQueues(Enumeration queues, Hashtable<String, QueueWatcher> map) throws WTException {

        // Collects the names of the queues that should keep a watcher; the caller removes every
        // map entry whose name is missing from it.
        Hashtable h = new Hashtable();

        while (queues.hasMoreElements() ) {

            WtQueue q = (WtQueue) queues.nextElement();

            // Queues not assigned to this host never reach h, so a queue moved to another host
            // loses its watcher in deletedQueues.
            if( watchThisHost(q) ) {

                q = QueueMonitorHelper.getWtQueue(q,false);

                String queueName = q.getName();

                final boolean enabled = q.isEnabled();

                boolean stopped = false;
                boolean deleting = false;

                // State is read once here, and the new-queue branch and the deleting test below
                // use these values.
                stopped = q.getQueueState().equals("STOPPED");
                deleting = q.getQueueState().equals("DELETING");

                // check for new queues

                QueueWatcher qw = map.get(queueName);

                // A new queue gets a watcher and a map entry; its runner starts only if the
                // watcher allows monitoring and the queue is neither STOPPED nor DELETING.
                if( qw == null) {	// its a new queue

                    try {
                        if (q.isRandomAccessQueue()) {
                            qw = new RandomAccessQueueWatcher(q, enabled, true);
                        } else {
                            qw = new QueueWatcherImpl(q, enabled, true);
                        }
                        ((SelfAwareMBean) qw).register(this);
                    } catch (Exception e) {
                        throw new WTException(e);
                    }

                    if (debug) logger.debug(">> StandardQueueMonitor.newQueues (" + queueName + ")");

                    h.put(queueName, queueName);

                    map.put(queueName, qw);

                    boolean activeState = qw.okToMonitor(); 

                    if( activeState && !stopped) {

                        if( debug) logger.debug(">> StandardQueueMonitor.newQueues ("+queueName+") start Monitors");
                        
                        if( !deleting ) {
                            try {
                                qw.startQueue(q);
    
                            } catch (Exception e) {
                                // If the queue vanished between listing and starting, its watcher
                                // is taken out of both tables, its runner is aborted and its MBean
                                // deregistered; other start failures end the pass as a
                                // WTException.
                                if( e instanceof ObjectNoLongerExistsException ) {
                                    map.remove(queueName);
                                    h.remove(queueName);
                                    ((QueueWatcherImpl)qw).abortRunner(); // we don't want this thing running if the Queue was deleted 
                                    ((SelfAwareMBean)qw).deregister();
                                } else throw new WTException (e);
                            }
                        }
                    }

                } 
                else {	// exists already how can we check on its status

                    q = QueueMonitorHelper.getWtQueue(q, false);

                    try {
                        // The watcher updates itself from the current row first, and the queue is
                        // read again afterwards, so the STOPPED test below sees the latest state.
                        qw.updateState(q);

                        q = QueueMonitorHelper.getWtQueue(q, false);

                        // deleting comes from the read taken before updateState; a deleting queue
                        // is left out of h, so deletedQueues drops its watcher.
                        if( q!= null && !deleting ) {
                        	
                            h.put(queueName, queueName);	// still present, keep its monitor
                            
                            boolean stopped2 = false;
                            
                            stopped2 = q.getQueueState().equals("STOPPED");

                            if( qw.okToMonitor() && !stopped2 ) {

                                // Health checks run only for queues that are monitorable and not
                                // STOPPED.
                                queueHealthCheck (q, qw);
                            }
                        }

                    } catch (Exception e) {
                        if( e instanceof ObjectNoLongerExistsException ) {
                            map.remove(queueName);
                            h.remove(queueName);
                            // Same cleanup as for a new queue that no longer exists.
                            if (qw instanceof QueueWatcherImpl) {
                                ((QueueWatcherImpl)qw).abortRunner();
                            }
                            ((SelfAwareMBean)qw).deregister();
                        } else throw new WTException (e);
                    }
                }

                // Entry counts and execution time are checked once per cycle for every queue on
                // this host, new or existing; any failure ends the pass for the remaining queues.
                try {
                    qw.checkEntryCounts();
                    qw.checkExecutionTime();
                } catch (Exception e) {
                    throw new WTException (e);
                }
            }
        }
        return h;
    }

    
    /**
     * <p>
     * This method will be called to check the health of this queue and each queue monitor that is running.
     * </p>
     * @param p
     * @param qw
     */
    public void queueHealthCheck(WtQueue p, QueueWatcher qw) {

        String qn = p.getName();

        if( p instanceof ProcessingQueue && debug ) logger.debug(">> StandardQueueMonitor.queueHealthCheck: Process queue  ("+p+")");

        if( p instanceof ScheduleQueue && debug ) logger.debug(">> StandardQueueMonitor.queueHealthCheck: Schedule queue ("+p+")");

        try {
            String queueState = p.getQueueState();
            // The runner is restarted only when no runner thread is active and the stored state is
            // STARTED; a queue in any other state without a runner is left alone. Errors are
            // logged and not rethrown, so one bad queue does not stop the cycle.
            boolean started = queueState.equals("STARTED");
            
            if( !qw.activeRunnerThread() && started) {
                if (debug) {
                    logger.debug(">>        StandardQueueMonitor.queueHealthCheck: (re-)start runnerThread for queue (" + qn + ")");
                }
                qw.startQueue(p); 
            }
            else {
                if (debug) {
                    logger.debug(">>        StandardQueueMonitor.queueHealthCheck: runnerThread for queue (" + qn + ") is alive");
                }
            }
        } catch (Exception e) {
            logger.error(">> StandardQueueMonitor.queueHealthCheck: unable to check runnerThread for queue "+qn, e);
        }
    }

    /**
     * check if the queue has in fact been deleted, if yes then remove it from the map of monitors
     * 
     * @param h
     * @param map
     */
    
    private void deletedQueues(Hashtable h, Hashtable<String, QueueWatcher> map) {

        // Walks the watcher map and removes every entry whose name the last newQueues pass did not
        // report.
        Enumeration hElements = map.keys();

        while( hElements.hasMoreElements() ) {

            String key = (String) hElements.nextElement(); 

            String exists = (String) h.get(key);

            if( exists == null ) {
                // remove queue from map

                QueueWatcher monitor = map.get(key);

                if (debug) logger.debug(">> StandardQueueMonitor.deleteQueues: Queue "+key+" deleted removing monitor ");

                // A failure to deregister the MBean is printed, and the entry is still removed
                // from the map.
                try {
                	((SelfAwareMBean)monitor).deregister();	
                } catch (Exception e) {
                    e.printStackTrace();
                }
               
                map.remove(key);
            }

        }

    }
    
    /**
     * Callers filter the result by host themselves through watchThisHost.
     */
    private Enumeration<WtQueue> getQueues(Class queueClass) throws WTException {    
        return queueMonitorHelper.queues(queueClass, false);
    }
    
    public void showQueues(Hashtable<String, QueueWatcher> map){
    
    	Enumeration qEnum;
    
    	// Only the enumeration is obtained under the lock; the watchers are read after the lock is
    	// released.
    	synchronized(map){
    
    		qEnum = map.elements();
    
    	}
    
    	if(info) logger.info("------------------------------");
    
    	while(qEnum.hasMoreElements()){
    		QueueWatcher qw = (QueueWatcher)qEnum.nextElement();
    
    		if(info){
    			logger.info("Queue: " + qw.getName() + " enabled(" + qw.getQueueEnabled() +") thisHost("+qw.getThisQueueHost()+") Runner active ("+qw.activeRunnerThread()+")");
    		}
    	}
    }

    
    /**
     * Starts the retrying state change with a retry count of zero.
     */
    private WtQueue setQueueState(WtQueue wtQueue, String state) throws WTException {
    	return setQueueState(wtQueue, state, 0);
    }

    private WtQueue setQueueState(WtQueue wtQueue, String state, int count) throws WTException {

        boolean logger_state = false;
       
        // Extra tracing applies only when QUEUE_LOGGER names this very queue.
        if( queueLogger != null) {
       	   if( QUEUE_LOGGER.equals(wtQueue.getName())) logger_state = true;
        }

        Transaction trx = null;

        boolean localContext = false;

        MethodContext context = MethodContext.getContext(Thread.currentThread());

        // A temporary MethodContext is created only when the thread has none, and only that one is
        // unregistered in the finally block.
        if( context == null ) {
            localContext = true;
        }

        try {

            if( localContext ) {
                context = new wt.method.MethodContext (new QueuePseudoMethodArgs(CLASSNAME+"-"+wtQueue.getName(),"setQueueState"));
            }
            // Records under the StandardQueueService class name that this update is a
            // WtQueue.setQueueState call.
            context.put(StandardQueueService.class.getName(), "WtQueue.setQueueState");
            trx = new Transaction();
            trx.start();

            if(logger_state) {
                queueLogger.debug(">> StandardQueueMonitor.setQueueState ("+state+") for queue "+wtQueue.getName());
                queueLogger.debug(">>   lock queue "+wtQueue.getName()+" for state transistion");
            }

            // The row is locked first and then refreshed, so the new state is written onto the
            // latest stored version rather than onto the caller's possibly stale copy.
            PersistenceServerHelper.manager.lock(wtQueue);
            // refresh to get the latest stamp after the lock
            wtQueue = wtQueue.refresh();
            wtQueue.setQueueState(state);

            // Moving to STARTED also clears any pending stop or delete request.
            if( state.equals("STARTED")) {
                wtQueue.setStopDeleteRequest(false);
            }

            wtQueue.update();

            if(logger_state) {
                queueLogger.debug(">> StandardQueueMonitor.setQueueState ("+state+") commit state transition for queue "+wtQueue.getName());
            }
            trx.commit();
            // trx is nulled after commit, so neither the catch nor the finally block rolls back a
            // committed change; the queue is then refreshed again so the caller gets the stored
            // version.
            trx = null;
            wtQueue = wtQueue.refresh();
        }
        catch (WTException e) {
    		
            if( trx != null ) {
                trx.rollback();
                trx = null;
            }
            boolean stale = ( (e.getNestedThrowable() instanceof  ObjectIsStaleException) ||
    				(e instanceof ObjectIsStaleException));
           
            boolean locked = ( e instanceof ObjectLockedException);
            
            // Stale and locked errors are retried after count seconds, up to MAX_RESURSION times,
            // and only when the refreshed queue is not already in the wanted state, since the row
            // may have reached that state meanwhile. Once retries run out the method returns
            // without error.
            if ( stale ) {
            	
                if( count < MAX_RESURSION) {
                    
                	if(logger_state) {
                        queueLogger.debug(">> StandardQueueMonitor.setQueueState: caught ObjectIsStaleException for queue "+wtQueue.getName());
                    }
                	count++;
                    this.pause(count); // queue potential collision
                    wtQueue = wtQueue.refresh(); // queue will be stale
                    if( !wtQueue.getQueueState().equals(state)) {
                    	if(logger_state) {
                            queueLogger.debug(">> StandardQueueMonitor.setQueueState: ObjectIsStaleException recursion required for "+wtQueue.getName());
                        } 
                        setQueueState(wtQueue,state, count);
                    }
                }
            }
            else if( locked ) {
            	if( count < MAX_RESURSION) {
            		if(logger_state) {
                        queueLogger.debug(">> StandardQueueMonitor.setQueueState: caught ObjectLockedException for queue "+wtQueue.getName());
                    }
                	count++;
                    this.pause(count); // queue potential collision
                    wtQueue = wtQueue.refresh(); // queue will be stale
                    if( !wtQueue.getQueueState().equals(state)) {
                    	if(logger_state) {
                            queueLogger.debug(">> StandardQueueMonitor.setQueueState: ObjectLockedException recursion required for "+wtQueue.getName());
                        }
                    	setQueueState(wtQueue,state, count);
                    }
                }
             }
            else {
                // Any other failure is logged and rethrown after the rollback.
                logger.error("*ERROR* StandardQueueMonitor.setQueueState: FAILED to set queue state for queue "+wtQueue.getName()+", please check the state of the queue");
                throw e;
            } 
        }
        finally {
            if( trx != null ) trx.rollback();
            if( localContext ) {
                context.unregister();
            }
        }
        return wtQueue;
    }

    /**
     * Processing queues are started before schedule queues.
     */
    void startQueueProcessing() throws WTException {

        if( debug) {
            logger.debug(">> StandardQueueMonitor.startQueueProcessing: called");
        }
        // first start the processing queues

        startRunner(processQueues.elements());

        // then start the schedule queues

        startRunner(scheduleQueues.elements());

        if( debug) {
            logger.debug(">> StandardQueueMonitor.startQueueProcessing: All queue processing threads started");
        }
    }

    private void startRunner (Enumeration e) throws WTException {

        while( e.hasMoreElements()) {

            QueueWatcher q = (QueueWatcher) e.nextElement();

            if( debug) logger.debug(">> StandardQueueMonitor.startRunner: for "+q.getName()+", "+q.getStartRunner());

            // Only watchers flagged to start their runner are handled; each is first moved to
            // STARTED in the database and then started from the returned copy. A WTException is
            // logged for that queue, and the loop goes on with the next one.
            if( q.getStartRunner() ) {

                if( debug) {
                    logger.debug(">> StandardQueueMonitor.startRunner: queue processing threads started for "+q.getName());
                }
                try {
                    WtQueue wtQueue = setQueueState(((QueueWatcherImpl)q).getQueue(false), "STARTED");
                    q.startQueue(wtQueue);
                }
                catch (WTException wte) {
                    logger.error(" Unable to start Queue ", wte);
                }
            }
        }	

    }

    /* (non-Javadoc)
     * @see wt.queue.StandardQueueMonitorMBean#getLoggerName()
     */
    @Override
    public String getLoggerName() {
        return logger != null ? logger.getName() : null;
    }

    /* (non-Javadoc)
     * @see wt.queue.StandardQueueMonitorMBean#getLoggerLevel()
     */
    @Override
    public String getLoggerLevel() {
        return Log4jUtilities.getLevelAsString(logger);
    }

    /* (non-Javadoc)
     * @see wt.queue.StandardQueueMonitorMBean#setLoggerLevel(java.lang.String)
     */
    @Override
    public void setLoggerLevel(String level) {
        // Only the logger level changes; the cached trace, debug and info flags keep the values
        // read at the start of run().
        Log4jUtilities.setLoggerLevel(logger, level);
    }

    /**
     * Returns the shared static array itself, not a copy.
     */
    public String[][] getObjectNameSuffix() {
        return OBJECT_NAME_POSTFIX;
    }

}
