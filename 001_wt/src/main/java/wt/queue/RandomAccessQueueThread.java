/*
 * Runs a processing queue by querying its ready entries, marking each one executing in the
 * database and handing it to a fixed-size ThreadPoolExecutor as a QueueRunnable. Each
 * QueueRunnable also gets the shared capacity monitor, on which the dispatcher waits when the pool
 * is full. The run loop builds the pool from a per-queue size property. It then cycles: wait the
 * interval, take the queue lock when high availability is on, reset entries every reset period,
 * dispatch ready entries, and repeat until the pool has no active thread and an empty work queue.
 * Entries the pool rejects go back to ready, and stale entries are re-read and retried. The pool
 * is shut down when run ends.
 */
package wt.queue;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.jmx.core.NamedThreadFactory;
import wt.method.MethodContext;
import wt.pom.ObjectIsStaleException;
import wt.pom.ObjectLockedException;
import wt.pom.ObjectNotPersistentException;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Queue thread that executes ready queue entries on a local pool of threads.
 * Entries are set to executing before they are handed to the pool and are
 * reset to ready when the pool rejects them.
 */
class RandomAccessQueueThread extends WtQueueThread {
    private static final String CLASSNAME = RandomAccessQueueThread.class
            .getName();
    /**
     * Seconds between reset passes; resetCheck multiplies by 1000, so the default 300 means one
     * pass every 300000 ms.
     */
    private static long RESET_PERIOD;
    /**
     * Milliseconds passed to Object.wait in doCapacityPause, so with the default a full pool
     * stalls dispatch for at most 10000 ms per rejected entry.
     */
    private static long NO_CAPACITY_PAUSE;
    /**
     * Default batch and pool size, raised to at least 1 below because ArrayBlockingQueue and
     * ThreadPoolExecutor both reject a size of zero.
     */
    private static int EXEC_ENTRIES_COUNT; // number of queue entries to process
                                           // at one time.
    private static int THREAD_KEEPALIVE;
    private static final String POOL_QUEUE = "wt.queue.PoolQueue";
    private static final String POOL_QUEUE_THREAD = ".PoolQueue";
    private static final String STANDARD_QUEUE_SERVICE = StandardQueueService.class
            .getName();
    /**
     * Stays null until run builds the pool, which is why the public getters report -1 before that.
     */
    private ThreadPoolExecutor threadPool = null;
    /**
     * Monitor handed to every QueueRunnable; doCapacityPause waits on it and returns early only if
     * it is notified.
     */
    private final Object capacity;
    /**
     * Used both as thread count and as work-queue capacity, so with 6 the pool takes 6 running and
     * 6 queued entries and the 13th execute is rejected.
     */
    private int threadPoolSize;
    private boolean doRecordStats = false;
    private long execStart = 0;
    /**
     * Built once per thread and set on each entry that setExecuting marks.
     */
    private final StatusInfo executingSI;

    static {
        // Any failure reading properties becomes ExceptionInInitializerError, so the class fails
        // to load rather than run with zero periods.
        try {
            WTProperties wtprops = WTProperties.getLocalProperties();
            RESET_PERIOD = wtprops.getProperty(POOL_QUEUE + ".resetPeriod",
                    300);
            NO_CAPACITY_PAUSE = wtprops.getProperty(
                    POOL_QUEUE + ".noCapacityPause", 10000);
            THREAD_KEEPALIVE = wtprops.getProperty(POOL_QUEUE + ".threadKeepAlive", 5);
            EXEC_ENTRIES_COUNT = wtprops.getProperty("wt.queue.execEntriesCount",6);
            if (EXEC_ENTRIES_COUNT < 1) {
               EXEC_ENTRIES_COUNT = 1;
            }
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
    }

    public RandomAccessQueueThread(WtQueue wtqueue) {
        super(wtqueue, POOL_QUEUE);
        try {
            executingSI = StatusInfo.newStatusInfo("EXECUTING");
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
        // DEFAULT_INTERVAL is in seconds; doWait uses the millisecond value.
        interval = DEFAULT_INTERVAL * 1000L;
        // A queue named X gives a thread named X.PoolQueue.
        setName(wtqueue.getName() + POOL_QUEUE_THREAD);
        capacity = new Object();
        threadPoolSize = EXEC_ENTRIES_COUNT;
    }

    public RandomAccessQueueThread(long newInterval, WtQueue wtqueue) {
        super(wtqueue, POOL_QUEUE);
        try {
            executingSI = StatusInfo.newStatusInfo("EXECUTING");
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
        // newInterval is in seconds, so 30 becomes 30000 ms.
        interval = newInterval * 1000;
        setName(wtqueue.getName() + POOL_QUEUE_THREAD);
        capacity = new Object();
        threadPoolSize = EXEC_ENTRIES_COUNT;
    }

    private long resetCheck(long lastCheck) {
        return resetCheck(lastCheck, false);
    }

    /**
     * Returns lastCheck unchanged until the period has passed or ignorePeriod is set. Otherwise it
     * switches to an administrator session, resets each entry the queue reports to READY under its
     * own lock and transaction, and returns the current time. Example: lastCheck t and period 300
     * give no work before t + 300000 ms.
     */
    private long resetCheck(long lastCheck, boolean ignorePeriod) {
        // check the queue every "resetPeriod" seconds (or if override)
        if (System.currentTimeMillis() > lastCheck + (RESET_PERIOD * 1000)
                || ignorePeriod) {
            MethodContext mc = null;
            SessionContext old = null;
            Transaction trans = null;
            QueryResult qr;
            try {
                mc = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME
                        + "-" + wtqueue.getName(), "resetCheck"));
                // The previous context is kept so the finally block can put it back whatever
                // happens.
                old = SessionContext.newContext(); // switch to JVM context
                SessionHelper.manager.setAdministrator();
                qr = ((ProcessingQueue) wtqueue)
                        .getResetCheckExecEntries(lastCheck);
                if (qr != null) {
                    while (qr.hasMoreElements()) {
                        try {
                            // Each row is an array whose first element is the entry to reset.
                            Persistable[] p = (Persistable[]) qr
                                    .nextElement();
                            QueueEntry entry = (QueueEntry) p[0];
                            if (logger.isTraceEnabled()) {
                                logger.trace(">> PoolQueue attempting to reset Queue Entry # "
                                        + entry.getEntryNumber());
                            }
                            // using same transaction for lock and reset of
                            // entry
                            trans = new Transaction();
                            trans.start();
                            // Locking before the restore makes the reread copy the one this
                            // transaction holds, so resetReady updates the current row.
                            PersistenceServerHelper.manager.lock(entry, false);
                            entry = (QueueEntry) PersistenceServerHelper.manager
                                    .restore(entry);
                            resetReady(entry);
                            trans.commit();
                            // Clearing trans after commit keeps the finally block from rolling
                            // back committed work; any failure before this leaves trans set, so
                            // the rollback runs.
                            trans = null;

                        } catch (Exception e) {
                            // if the entry is locked elsewhere, ignore;
                            // otherwise print the stack trace
                            if (!(e instanceof ObjectLockedException)) {
                                e.printStackTrace();
                            }
                        } finally {
                            if (trans != null)
                                trans.rollback();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (mc != null)
                    mc.unregister();
                if (old != null)
                    SessionContext.setContext(old);
                // Updated in finally, so a failed query also waits a full period before the next
                // attempt.
                lastCheck = System.currentTimeMillis();
            }
        }
        return lastCheck;
    }

    /**
     * Sets EXECUTING and the start time, then persists the entry. A marker under the
     * StandardQueueService class name sits in the MethodContext only for the update. When the
     * thread has no context, a temporary one is made and unregistered afterwards. Update failures
     * propagate to execEntries, which catches stale and non-persistent entries.
     */
    private WtQueueEntry setExecuting(WtQueueEntry qe) throws WTException {
        qe.setStatusInfo(executingSI);
        qe.setStartExec(new Timestamp(System.currentTimeMillis()));
        MethodContext thisContext = MethodContext.getContext(Thread
                .currentThread());
        boolean newcontext = (thisContext == null);
        try {
            if (newcontext) {
                thisContext = new MethodContext(new QueuePseudoMethodArgs(
                        CLASSNAME + "-" + wtqueue.getName(),
                        "PoolQueueSetExecuting"));
            }
            thisContext.put(STANDARD_QUEUE_SERVICE, "PoolQueue.setExecuting");
            qe.update();
        } finally {
            // The marker is removed even when the update throws, so it never outlives this call.
            thisContext.remove(STANDARD_QUEUE_SERVICE);
            if (newcontext) {
                thisContext.unregister();
            }
        }
        return qe;
    }

    /**
     * Reverses setExecuting: status READY and no start time, persisted with the same
     * temporary-context and marker pattern. It is used for rejected entries and by resetCheck
     * inside its transaction.
     */
    WtQueueEntry resetReady(WtQueueEntry qe) throws WTException {
        StatusInfo readySI = StatusInfo.newStatusInfo("READY");
        MethodContext thisContext = MethodContext.getContext(Thread
                .currentThread());
        boolean newcontext = (thisContext == null);
        if (newcontext) {
            thisContext = new MethodContext(new QueuePseudoMethodArgs(
                    CLASSNAME + "-" + wtqueue.getName(),
                    "PoolQueueSetExecuting"));
        }
        qe.setStatusInfo(readySI);
        qe.setStartExec(null);
        try {
            thisContext.put(STANDARD_QUEUE_SERVICE, "PoolQueue.resetReady");
            qe.update();
        } finally {
            thisContext.remove(STANDARD_QUEUE_SERVICE);
            if (newcontext)
                thisContext.unregister();
        }
        if (logger.isTraceEnabled()) {
            logger.trace("*TRACE* QueueEntry # " + qe.getEntryNumber()
                    + " has been reset to READY");
        }
        return qe;
    }

    /**
     * These getters read the live pool and return -1 while run has not built it yet.
     */
    public int getCorePoolSize() {
        if (threadPool != null) {
            return threadPool.getCorePoolSize();
        } else {
            return -1;
        }
    }

    public int getActiveThreadCount() {
        if (threadPool != null) {
            return threadPool.getActiveCount();
        } else {
            return -1;
        }
    }

    /**
     * Reported in seconds, matching THREAD_KEEPALIVE.
     */
    public long getCorePoolKeepAliveTime() {
        if (threadPool != null) {
            return threadPool.getKeepAliveTime(TimeUnit.SECONDS);
        } else {
            return -1;
        }
    }

    /**
     * Records only when doRecordStats is set and clears it first, so one span is recorded at most
     * once. Failures are printed, not thrown, so the run loop goes on.
     */
    private void doRecord() {
        // record thread statistics
        if (doRecordStats) {
            doRecordStats = false;
            try {
                wtqueue.recordQueueStats(execStart, System.currentTimeMillis());
            } catch (WTException wte) {
                wte.printStackTrace();
            }
        }
    }
    
    private void doRefresh() {
      refreshQueue();
    }
    
    /**
     * Returns null when there is no queue or the query fails; callers treat null as no work.
     */
    private QueryResult readyEntries() {
      QueryResult result = null;
      try {
        if (wtqueue != null)
          result = ((ProcessingQueue)wtqueue).getReadyEntries();
      } catch (WTException wte) {
        wte.printStackTrace();
      }
      return result;
    }

    /**
     * first make the rounds to all ready queue entries. then process completed
     * entries stats. then sleep the interval value. repeat.
     * 
     * @see Thread#run()
     */
    @Override
    public void run() {
        processQueueThreadInit();

        try {
            // The per-queue property wt.queue.PoolQueue.<name>.threadPoolSize overrides the
            // default. Unlike the default, it is not raised to at least 1.
            threadPoolSize =
                  WTProperties.getLocalProperties().getProperty("wt.queue.PoolQueue." + name + ".threadPoolSize", EXEC_ENTRIES_COUNT);
        } catch (IOException e) {
          // keep the default pool size
        }
        try {
            // The bounded work queue matches the thread count, which caps entries in flight at
            // twice the pool size.
            ArrayBlockingQueue<Runnable> workQueue =
                  new ArrayBlockingQueue<Runnable>(threadPoolSize);
            threadPool = new ThreadPoolExecutor(threadPoolSize,
                  threadPoolSize, THREAD_KEEPALIVE,
                  TimeUnit.SECONDS, workQueue,
                  new NamedThreadFactory(name + POOL_QUEUE_THREAD + "Thread",
                        true));
            // Idle core threads time out after THREAD_KEEPALIVE seconds, so the active count read
            // by isThreadPoolDone falls to zero when work stops.
            threadPool.allowCoreThreadTimeOut(true);
            long lastCheck = System.currentTimeMillis();

            do {
                // While doRecordStats is set, execStart keeps its earlier value, so doRecord
                // reports from that start to the time of recording.
                if (!doRecordStats && !disableQueueStats) {
                    execStart = System.currentTimeMillis();
                }
                try {
                    if (refresh) {
                        doRefresh();
                    }

                    // A queue that is not runnable only records stats and waits, then skips to the
                    // next cycle.
                    if (!runnable(wtqueue)) {
                        if (!disableQueueStats) {
                            doRecord();
                        }
                        doWait();
                        continue;
                    }

                    QueueLockHolder qlh = null;
                    if (!highAvailabilityDisabled) {
                        // With high availability on, only a thread that obtains the queue lock
                        // dispatches; otherwise it takes the else branch and just waits.
                        qlh = attainQueueLock(true);
                    }

                    // An exit requested while the lock was being sought releases it and returns;
                    // the outer finally then shuts the pool down.
                    if (exitThread) {
                        releaseLock(qlh);
                        return;
                    }
                    if (highAvailabilityDisabled || qlh != null) {
                        try {
                            // Holds the lock until the pool is idle. Each pass refreshes when
                            // asked, runs the periodic reset, dispatches ready entries when the
                            // queue is runnable, and waits the interval between passes.
                            while (true) {
                                if (exitThread) {
                                    return;
                                }
                                if (refresh) {
                                    refreshQueue();
                                }
                                lastCheck = resetCheck(lastCheck);
                                if (runnable(wtqueue)) {
                                    QueryResult qr = readyEntries();
                                    int numEntries = (qr != null) ? qr.size() : 0;
                                    if (numEntries > 0) {
                                        execEntries(qr);
                                    }
                                }
                                // True only with no active thread and an empty work queue;
                                // dispatching more entries keeps the loop and the lock alive.
                                if (isThreadPoolDone()) {
                                    logger.debug(">> RandomAccessQueueThread pool completed processing");
                                    break;
                                }
                                doWait();
                            }
                        } finally {
                            // The lock is released on break, return or exception alike.
                            releaseLock(qlh);
                        }
                        if (!disableQueueStats) {
                            doRecord();
                        }
                        doWait();
                    } else {
                        if (!disableQueueStats) {
                            doRecord();
                        }
                        doWait();
                    }
                } catch (Exception e) {
                    // Errors are logged and the outer loop continues, so one failed cycle does not
                    // end the thread.
                    logger.error("", e);
                }
            } while (!exitThread);
        } finally {
            // shutdownNow interrupts running tasks and drops queued runnables when run ends for
            // any reason.
            threadPool.shutdownNow();
        }
    }

    /**
     * set the given ready entries to executing and hand them to the thread
     * pool. if a full batch was processed, query for more ready entries.
     * 
     * @param entriesQueryResult
     *            QueryResult
     * @throws WTException
     */
    private void execEntries(QueryResult entriesQueryResult)
            throws WTException {
        // qe holds an entry to retry after a capacity pause or a stale restore; goBackForMore says
        // whether to query again after a batch.
        boolean goBackForMore = false;
        boolean done = false;
        boolean suspended = false;
        QueryResult entriesQr = entriesQueryResult;
        // continue checking the Entries for more work that can
        // be processed
        while (!done) {
            WtQueueEntry qe = null;
            int execCount = 0;
            // A null result here means the previous batch was full, so a fresh query picks up
            // entries that became ready meanwhile.
            if (entriesQr == null) {
               entriesQr = readyEntries();
            }
            if (entriesQr == null) {
                break;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(">> RandomAccessQueueThread.execEntries - preparing to exec "
                        + entriesQr.size() + " entries");
            }

            // Loops while results remain or a retry is pending, so a held entry is retried even
            // after the result is used up.
            while (entriesQr.hasMoreElements() || qe != null) {
                // stop processing queues if user override
                if (WtQueue.stopProcessing(name) || suspended) {
                    logger
                            .debug(">> queue stopped or suspended - quit processing entries");
                    done = true;
                    break;
                }
                WtQueueEntry current;
                if (qe == null) {
                    current = (WtQueueEntry) entriesQr.nextElement();
                    // Only new entries count toward the batch limit; retries do not.
                    execCount++;
                    if (logger.isDebugEnabled()) {
                        logger.debug(">> preparing to execute QueueEntry: "
                                + current.getEntryNumber());
                    }
                } else {
                    // qe holds an entry to be retried
                    current = qe;
                    qe = null;
                    if (logger.isDebugEnabled()) {
                        logger
                                .debug(">> preparing to retry entry due to capacity: "
                                        + current.getEntryNumber());
                    }
                }

                try {
                    // setExecuting persists the entry before execute, so an entry the pool rejects
                    // is already marked executing and must be reset below.
                    Runnable r = new QueueRunnable(wtqueue, setExecuting(current),
                            capacity);
                    ((QueueRunnable) r).setLogger(logger);
                    threadPool.execute(r);
                } catch (ObjectIsStaleException oise) {
                    // A stale entry is re-read and kept in qe, so the next pass retries it with
                    // the current copy.
                    qe = restoreEntry(current);
                } catch (ObjectNotPersistentException onpe) {
                    // the entry is no longer persistent, skip it
                } catch (NullPointerException npe) {
                    // skip the entry
                } catch (RejectedExecutionException ree) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(">> ThreadPoolExecutor rejected entry "
                                + current.getEntryNumber()
                                + " (full or being shutdown)", ree);
                    }
                    // reset entry and continue to process
                    resetReady(current);
                    // A pool shutting down ends dispatch; otherwise rejection means the pool is
                    // full, and the same entry is retried after a pause.
                    if (threadPool.isTerminating()
                            || threadPool.isTerminated()
                            || threadPool.isShutdown()) {
                        logger
                                .debug(">> ThreadPoolExecutor is shutting down.  Stop processing");
                        done = true;
                        goBackForMore = false;
                        break;
                    } else {
                        logger
                                .debug(">> ThreadPoolExecutor is at capacity.  Pause and retry entry");
                        qe = current;
                        doCapacityPause();
                    }
                }
                // Checked after each entry; this also replaces wtqueue with a freshly read copy.
                suspended = suspended();
            }

            if (!done) {
                // process more ready entries if available
                if (execCount >= EXEC_ENTRY_COUNT) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(">> " + this
                                + " - execEntries processed " + execCount
                                + " going back for more");
                    }
                    goBackForMore = true;
                    entriesQr = null;
                } else {
                    goBackForMore = false;
                    if (logger.isDebugEnabled()) {
                        logger.debug(">> " + this
                                + " - execEntries processed " + execCount
                                + " NOT going back for more");
                    }
                }
            }
            // Stop, suspension and shutdown all set done with goBackForMore false, so they leave
            // here.
            if (!goBackForMore) {
                return;
            }
        }
    }

    /**
     * Waits on the capacity monitor for at most NO_CAPACITY_PAUSE ms. The trace compares elapsed
     * time with the pause to tell a notify from a timeout. Any exception, including interruption,
     * is only traced.
     */
    private void doCapacityPause() {
        try {
            long startWait = System.currentTimeMillis();
            synchronized (capacity) {
                if (logger.isTraceEnabled()) {
                    logger
                            .trace(">> No capacity wait called, there is more work to be done");
                }
                // wait here for a signal that there is capacity or until
                // the no capacity pause expires
                capacity.wait(NO_CAPACITY_PAUSE);

                if (logger.isTraceEnabled()) {
                    logger
                            .trace(">> No capacity wait returned due to "
                                    + (((System.currentTimeMillis() - startWait) < NO_CAPACITY_PAUSE) ? " capacity signaled "
                                            : "expired wait time"));
                }
            }
        } catch (Exception ignore) {
            if (logger.isTraceEnabled()) {
                logger.trace("", ignore);
            }
        }
    }

    /**
     * Re-reads the queue as administrator in a fresh JVM session context, so the current suspended
     * flag is seen, and keeps the new copy in wtqueue. A null queue counts as not suspended.
     */
    private boolean suspended() throws WTException {
        // test if this queue has been suspended
        // so if it is, we stop processing readyEntries
        MethodContext thisContext = MethodContext.getContext(Thread
                .currentThread());
        boolean newcontext = (thisContext == null);
        if (newcontext) {
            thisContext = new MethodContext(new QueuePseudoMethodArgs(
                    CLASSNAME + "-" + name, "PoolQueueSetExecuting"));
        }
        SessionContext old = SessionContext.newContext(); // switch to JVM
                                                          // context
        try {
            SessionHelper.manager.setAdministrator();
            if (wtqueue != null) {
                wtqueue = QueueMonitorHelper.getWtQueue(wtqueue);
            }
        } finally {
            SessionContext.setContext(old);
            if (newcontext) {
                thisContext.unregister();
            }
        }
        return (wtqueue == null) ? false : wtqueue.queueSuspended();
    }

    /**
     * Reads the current persisted copy of the entry after a stale update. A temporary
     * MethodContext is made only when the thread has none.
     */
    private WtQueueEntry restoreEntry(WtQueueEntry qe) throws WTException {
        // get the latest version of this persistent object
        MethodContext thisContext = MethodContext.getContext(Thread
                .currentThread());
        boolean newcontext = (thisContext == null);
        if (newcontext) {
            thisContext = new MethodContext(new QueuePseudoMethodArgs(
                    CLASSNAME + "-" + wtqueue.getName(),
                    "PoolQueueSetExecuting"));
        }
        try {
            return (WtQueueEntry) PersistenceServerHelper.manager.restore(qe);
        } finally {
            if (newcontext) {
                thisContext.unregister();
            }
        }
    }

    /**
     * Example: 0 active threads and an empty work queue give true; 2 active or one queued entry
     * give false. With no pool there is nothing to wait for, so the result is true.
     */
    private boolean isThreadPoolDone() {
        if (threadPool != null) {
            int activeCount = getActiveThreadCount();
            boolean isDone = threadPool.getQueue().isEmpty();
            if (logger.isDebugEnabled()) {
                logger.debug(">> isThreadPoolDone - Active Thread Count: "
                        + activeCount + ", workQueue empty: " + isDone);
            }
            return (activeCount <= 0 && isDone);
        } else {
            // There is no thread pool
            return true;
        }
    }
}
