/*
 * Runs the worker thread for one persistent queue. doWait rereads the queue from the database and
 * returns at once when entries are waiting and runnable, otherwise sleeps on the queue's signal
 * object until poke() or the interval ends. With high availability on, attainQueueLock has a
 * pooled helper thread lock the queue's QueueLock row and keep that transaction open; a
 * QueueLockHolder hands the result back to the caller and later tells the helper to let go. At
 * startup, processQueueThreadInit takes that lock without waiting, sets EXECUTING entries back to
 * READY and calls the initializer classes that queueInitializers.properties lists for the queue.
 * The volatile fields wtqueue, exitThread and refresh are shared with the helper threads and with
 * callers on other threads.
 */
package wt.queue;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.PostgreSQL;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NamedThreadFactory;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.DMLGenerator;
import wt.pom.ConnectionException;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ColumnExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.ThrowableUtils;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;
import wt.wait.WaitService;

/**
 * Abstract and does not override run(), so the subclass's loop decides when doWait, refreshQueue
 * and processQueueThreadInit are called.
 */
abstract class WtQueueThread extends Thread {

	protected final String name;
	protected final Logger logger;
	protected final Logger initLogger;
	protected final boolean initDebug;
	protected final String queueSignal;
	/**
	 * Volatile because refreshQueue and getOrCreateQueueLockId replace it while the lock helper
	 * thread and other callers read it.
	 */
	protected volatile WtQueue wtqueue;
	/**
	 * Set through setDoRefresh and cleared under refreshLock after each successful reload in
	 * refreshQueue.
	 */
	protected volatile boolean refresh = false;
	/**
	 * Set when the queue can no longer be found or a ConnectionException occurs; doWait checks it
	 * before and after sleeping and returns early.
	 */
	protected volatile boolean exitThread = false;
	private final Object refreshLock = new Object();
	protected volatile boolean stopDeletePending = false;

	private static final String CLASSNAME = WtQueueThread.class.getName();
	protected static final String COMMON = "common";

	/**
	 * Sleep time in milliseconds; the constructor sets it to DEFAULT_INTERVAL seconds times 1000,
	 * so the default 300 gives 300000 ms.
	 */
	protected long interval = 0L;
	protected static long DEFAULT_INTERVAL = 300L;

	protected static final boolean highAvailabilityDisabled;
	protected static boolean disableQueueStats = true;
	protected static int EXEC_ENTRY_COUNT;
	protected static String RECOVERABLE_CONNECTION_CODES;

	static {
		// Any failure while reading properties becomes ExceptionInInitializerError, so the class
		// never loads with a partial configuration; the final highAvailabilityDisabled field must
		// also be assigned exactly once in this block.
		try {
			WTProperties props = WTProperties.getLocalProperties();
			highAvailabilityDisabled = !props.getProperty("wt.queue.highAvailability.enabled", true);
			disableQueueStats = props.getProperty("wt.queue.disableQueueStats", true);
			DEFAULT_INTERVAL = props.getProperty("wt.queue.defaultInterval", 300);
			EXEC_ENTRY_COUNT = props.getProperty("wt.queue.execEntriesCount", 6);
			RECOVERABLE_CONNECTION_CODES = DBProperties.RECOVERABLE_CONNECTION_CODES;
		} catch (Throwable e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Filled per thread from the comma-separated RECOVERABLE_CONNECTION_CODES, with each code
	 * trimmed, so " a, b" matches "a" and "b".
	 */
	protected List<String> recoverableConnectionCodes;

	/**
	 * Milliseconds a lock helper thread sleeps after an unexpected error before it ends its task.
	 */
	private static final long NON_FATAL_EXCEPTION_PAUSE = 1000;

	/**
	 * True while the current thread is running queue initializers; initQueueImpl sets it only at
	 * the outermost call, so nested initializers do not clear it early.
	 */
	static final ThreadLocal<Boolean> inInitQueue = new ThreadLocal<>() {
		@Override
		protected final Boolean initialValue() {
			return Boolean.valueOf(false);
		}
	};

	/**
	 * Core size 0, no upper bound and a SynchronousQueue, so each submitted runner gets an idle or
	 * a new thread at once and never waits in a queue; this is needed because a runner blocks for
	 * as long as its lock is held. Idle threads end after 75 seconds.
	 */
	private static final ExecutorService lockRunnerExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
			75L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
			new NamedThreadFactory(CLASSNAME + ".lockingThread", false));

	/**
	 * Moves through INITIAL to HOLDING to RELEASED when the lock is taken, or INITIAL to CANCELED
	 * when the runner fails or the caller gives up. The holder's own monitor wakes the caller in
	 * attainQueueLock, and the private lock monitor wakes the runner blocked in hold.
	 */
	protected final static class QueueLockHolder {

		private static final int INITIAL_STATE = 0;
		private static final int HOLDING = 1;
		private static final int CANCELED = 2;
		private static final int RELEASED = 3;

		private final AtomicInteger state = new AtomicInteger(INITIAL_STATE);
		private final Object lock = new Object();

		QueueLockHolder() {
		}

		/**
		 * If the caller has already cancelled, the compare-and-set fails and hold returns at once,
		 * so the runner rolls back straight away. Because lock is held from before the loop,
		 * release's notify cannot fire before wait starts, and the state check also covers a
		 * release that came first. An interrupt does not end the hold; the flag is set again once
		 * the hold ends.
		 */
		void hold() {
			if (state.compareAndSet(INITIAL_STATE, HOLDING)) {
				synchronized (lock) {
					boolean interrupted = false;
					// notify the thread waiting in attainQueueLock
					synchronized (this) {
						this.notify();
					}
					// wait for signal to release database lock
					for (; state.get() == HOLDING;) {
						try {
							lock.wait();
						} catch (InterruptedException ex) {
							interrupted = true;
						}
					}
					if (interrupted) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		/**
		 * Always called from the runner's finally, so a caller still waiting is woken even on
		 * failure. If the state is already HOLDING, this ends the hold instead; from CANCELED or
		 * RELEASED, release's compare-and-set fails and nothing happens.
		 */
		void cancel() {
			if (state.compareAndSet(INITIAL_STATE, CANCELED)) {
				synchronized (this) {
					this.notify();
				}
			} else {
				release();
			}
		}

		/**
		 * Works only from HOLDING, so calling it twice or after a cancel has no effect.
		 */
		void release() {
			if (state.compareAndSet(HOLDING, RELEASED)) {
				synchronized (lock) {
					lock.notify();
				}
			}
		}

		boolean isInInitialState() {
			return state.get() == INITIAL_STATE;
		}

		boolean isHoldingLock() {
			return state.get() == HOLDING;
		}

	}

	/**
	 * Maps each queue name to the initializer class names found in its value. If the resource
	 * cannot be read, the error is logged and the map stays empty, so no queue gets initializers.
	 */
	private static final Map<String, String[]> queueNameToInitializersMap;
	static {

		final Properties initMap = new Properties();
		try (final InputStream in = WTContext.getContext().getResourceAsStream("wt/queue/queueInitializers.properties");
				BufferedInputStream is = new BufferedInputStream(in, 4096);) {
			initMap.load(is);
		} catch (IOException e) {
			LogR.getLogger(WtQueueThread.class.getName()).error("Failed to load queueInitializers.properties", e);
		}

		queueNameToInitializersMap = MBeanUtilities.newHashMap(initMap.size(), 0.75f);
		// Splitting on runs of whitespace turns " a.B  c.D" into "", "a.B" and "c.D"; doInit skips
		// the empty first element.
		initMap.stringPropertyNames().forEach((k) -> {
					String[] v = queueNameToInitializersMap.put(k, initMap.getProperty(k).split("\\s+"));
				});

	}

	/**
	 * Uses the queue's runtime class name as the log category.
	 */
	WtQueueThread(WtQueue wtqueue) {
		this(wtqueue, wtqueue.getClass().getName());
	}

	WtQueueThread(WtQueue wtqueue, String logCategory) {
		this.wtqueue = wtqueue;
		this.name = wtqueue.getName();
		this.interval = DEFAULT_INTERVAL * 1000;

		this.recoverableConnectionCodes = new ArrayList<>();
		for (String code : WTStringUtilities.toArray(RECOVERABLE_CONNECTION_CODES, ",")) {
			this.recoverableConnectionCodes.add(code.trim());
		}

		// Each queue gets its own monitor object, keyed as "\"process" + name + "\"", so a queue
		// named X uses "\"processX\""; poke and doWait both synchronize on it.
		queueSignal = WaitService.getLockObj("\"process" + name + "\"");
		initLogger = LogR.getLogger(CLASSNAME + ".init." + name);
		initDebug = initLogger.isDebugEnabled();

		try {
			// The checked WTException is wrapped so the constructor can throw it unchecked.
			this.logger = QueueLogger.getQueueLogger(logCategory, name).getLogger();
		} catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	final Logger getLogger() {
		return logger;
	}

	/**
	 * Ignores both arguments and returns this thread's queue logger.
	 */
	@Deprecated
	final Logger getLogger(String category, String queueName) {
		return getLogger();
	}

	void setExit(boolean exit) {
		exitThread = exit;
	}

	public boolean getExit() {
		return exitThread;
	}

	void setDeletePending(boolean deletePending) {
		stopDeletePending = deletePending;
	}

	public boolean getDeletePending() {
		return stopDeletePending;
	}

	//
	// Dump the queue and the stacks of all threads to standard error
	//
	void dump() {
		wtqueue.dump(); // Wt queue dump method
		// Prints the stack of every live thread to standard error after the queue's own dump.
		Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();

		System.err.println("Full Stack");

		traces.forEach((t, d) -> {
			System.err.println("\n- " + t);
			for (final StackTraceElement element : d) {
				System.err.println("     " + element);
			}
		});

		return;
	}

	//
	// Wake up the sleeping Java thread so it can update the queue defeating the wait timer that was started when the
	// thread previously completed processing available queue entries
	//
	void poke() {

		// doWait holds this same monitor from its check of waiting entries through its call to
		// WaitService.waitOn.
		synchronized (queueSignal) {
			WaitService.notifyOn(queueSignal);
		}

		return;

	}

	//
	// Check queue depth for new work
	//
	boolean runnable(WtQueue wtq) {

		// Returns false on any exception. If the lookup gives null, the call on it throws, and
		// because wtq is then null the catch sets exitThread instead of logging.
		boolean runnable = false;

		try {

			// get current instance of this queue
			wtq = QueueMonitorHelper.getWtQueue(wtq, false);

			runnable = wtq.runnable();

		} catch (Exception ex) {
			if (wtq != null) {
				logger.error("Exception in runnable()", ex);
			} else {
				exitThread = true;
			}
		}

		return runnable;

	}

	//
	// Update queue process with current version of queue
	//
	void refreshQueue() {

		// A null queue here means an earlier reload found nothing, so the thread is told to exit.
		if (wtqueue == null) {
			logger.warn(">> refreshQueue() null queue " + name + ", exit main thread");
			exitThread = true;
			return;
		}

		// Kept so a failed reload leaves the previous queue in place instead of a half-updated
		// one.
		WtQueue wtqOld = wtqueue;

		try {
			// Holding refreshLock means a setDoRefresh(true) that arrives during the reload is
			// applied after refresh is cleared, so the request is not lost.
			synchronized (refreshLock) {
				wtqueue = QueueMonitorHelper.getWtQueue(wtqueue, false);
				if (wtqueue == null) {
					exitThread = true;
				}
				refresh = false;
			}

		} catch (Exception ex) {
			wtqueue = wtqOld;
			logger.error("Exception in refreshQueue()", ex);
		}

		return;

	}

	void setDoRefresh(boolean doRefresh) {
		synchronized (refreshLock) {
			refresh = doRefresh;
		}
	}

	/**
	 * Makes one pass: it reads the suspended state and the number of waiting entries inside a
	 * read-only transaction, returns at once if there is runnable work, and otherwise sleeps.
	 * Non-recoverable SQL errors stop the whole WTContext, and connection errors end this thread.
	 */
	protected void doWait() {

		Logger lg = getLogger();
		boolean isDebugEnabled = lg.isDebugEnabled();

		MethodContext methCtx = null;
		Transaction tran = null;

		try {

			if (wtqueue == null) {
				return;
			}

			methCtx = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME + "-" + wtqueue.getName(), "getWaitingEntryCount"));
			tran = new Transaction();
			tran.start();

			boolean isSuspended;
			int nw;

			// synchronize on queue signal object so poke() can wake this thread

			synchronized (queueSignal) {

				// refresh queue to update possibly stale DB queue state
				refreshQueue();

				isSuspended = wtqueue.queueSuspended();
				nw = wtqueue.getWaitingEntryCount();

				if (isDebugEnabled) {
					lg.debug(">> doWait: suspend " + isSuspended + ", " + nw + " waiting entries found");
				}

				// Both branches roll back and unregister before any sleep, so no transaction or
				// method context is held while waiting.
				if (nw != 0 && runnable(wtqueue)) {
					tran.rollback();
					tran = null;
					methCtx.unregister();
					methCtx = null;
				} else {
					tran.rollback();
					tran = null;
					methCtx.unregister();
					methCtx = null;

					if (isDebugEnabled) {
						lg.debug("> WaitSevice.waitOn next");
					}

					if (exitThread) {
						return;
					}
					try {
						// While suspended, the wait lasts until the suspension ends, not the
						// normal interval; see getInterval.
						WaitService.waitOn(queueSignal, getInterval(isSuspended));
					} catch (InterruptedException iex) {
						if (isDebugEnabled) {
							lg.debug("> waitOn interrupted ");
						}
					}

					if (exitThread) {
						return;
					}

					if (isDebugEnabled) {
						lg.debug("> " + name + " returned from WaitService.waitOn");
					}

					// A suspended queue may have passed its end time during the sleep, so its
					// earlier state is restored now.
					if (isSuspended) {
						restartNow();
					}
				}
			}

			refreshQueue();

		} catch (Exception ex) {
			if (wtqueue != null) {
				logger.error("Exception in doWait()", ex);
			}

			if (ex instanceof SQLException) {
				SQLException sqlEx = (SQLException) ex;
				// PostgreSQL is matched by SQLState, other databases by the vendor error number as
				// text; for example, error code 42 is looked up as "42".
				String errorCode = DataServiceFactory.getDefault().getDatastore() instanceof PostgreSQL ? sqlEx.getSQLState()
						: Integer.toString(sqlEx.getErrorCode());
				if (!recoverableConnectionCodes.contains(errorCode)) {
					WTContext.getContext().stop();
				}
			} else if (ex instanceof ConnectionException) {
				exitThread = true;
			}

		} finally {
			// Covers an exception thrown before either branch rolled back and cleared these
			// references.
			if (tran != null) {
				tran.rollback();
			}
			if (methCtx != null) {
				methCtx.unregister();
			}
		}

		return;

	}

	//
	// Restore the last set queue state once the suspension time has passed
	//
	private void restartNow() throws WTException {

		// Once the current time reaches getSuspendUntil, the state recorded by getLastStateSet is
		// written back if it differs. A WTException from that update is ignored and the queue is
		// read again either way.
		refreshQueue();
		if (System.currentTimeMillis() >= wtqueue.getSuspendUntil()) {

			try {
				if (!wtqueue.getQueueState().equals(wtqueue.getLastStateSet())) {
					wtqueue.setQueueState(wtqueue.getLastStateSet());
					wtqueue.update();
				}
			} catch (WTException ex) {
				;
			}

			refreshQueue(); // refresh queue so this thread sees the restored state
		}

		return;

	}

	protected long getInterval(boolean isSuspended) {

		// interval corruption detected
		if (this.interval <= 5) {
			this.interval = DEFAULT_INTERVAL * 1000;
		}

		long interval = this.interval;

		if (getLogger().isDebugEnabled()) {
			getLogger().debug("> QueueThread(" + name + ").getInterval suspended " + isSuspended + ", sleep interval " + interval);
		}

		// re-compute interval to suspend until time minus current time

		if (isSuspended) {
			long now = System.currentTimeMillis();
			long sut = wtqueue.getSuspendUntil();
			if (now > sut) {
				interval = 1;
			} else {
				interval = sut - now;
			}
		}
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("> QueueThread(" + name + ").getInterval returning " + interval);
		}
		return interval;

	}

	protected final QueueLockHolder attainQueueLock() {
		return attainQueueLock(true);
	}

	/**
	 * Runs the lock attempt on a pooled thread, because the row lock lasts only as long as that
	 * thread keeps its transaction open. It returns the holder while HOLDING, or null if the
	 * runner gave up. With wait false the no-wait locking SQL is used, so a row that is already
	 * locked yields null quickly.
	 */
	protected final QueueLockHolder attainQueueLock(final boolean wait) {

		final QueueLockHolder holder = new QueueLockHolder();

		final Future<?> future = lockRunnerExecutor.submit(new AttainQueueLockRunner(holder, wait));

		try {
			// wait for the lock runner to attain the database lock or give up
			synchronized (holder) {
				// The loop handles spurious wakeups; if the runner changed state before this wait,
				// the loop is skipped.
				while (holder.isInInitialState()) {
					holder.wait();
				}
			}
		} catch (final InterruptedException e) {
			// if interrupted, cancel the future
			holder.cancel();
			future.cancel(true);
			return null;
		}

		return holder.isHoldingLock() ? holder : null;

	}

	/**
	 * Accepts null so callers can pass the result of a failed or skipped attempt.
	 */
	protected static void releaseLock(final QueueLockHolder holder) {
		if (holder != null) {
			holder.release();
		}
	}

	/**
	 * Built on first use for each wait mode; if two threads build it at the same time, the last
	 * write is kept.
	 */
	static volatile String queueLockNoWaitSQL;
	static volatile String queueLockWithWaitSQL;

	private final class AttainQueueLockRunner implements Runnable {

		private final QueueLockHolder queueLockHolder;
		private final boolean lock_wait;

		AttainQueueLockRunner(final QueueLockHolder queueLockHolder, final boolean wait) {
			this.queueLockHolder = queueLockHolder;
			this.lock_wait = wait;
		}

		@Override
		public void run() {

			// In every outcome the finally calls cancel, so attainQueueLock never waits forever.
			try {

				final Long id = getOrCreateQueueLockId();
				if (id == null) {
					// message already logged
					return;
				}

				final String queueLockingSQL = getQueueLockingSql(lock_wait);

				boolean failure = false;
				final Connection conn = LockDBConnectionPool.getConnection();
				try {
					// With autocommit off, the row lock taken by the SELECT lasts until the
					// rollback below.
					conn.setAutoCommit(false); // start transaction and hold lock until released by queue lock holder
					try {
						if (obtainDbLockOnQueueLock(conn, queueLockingSQL, id)) {
							final boolean isDebugEnabled = logger.isDebugEnabled();
							if (isDebugEnabled) {
								logger.debug("Attained database lock on QueueLock with id: " + id + ", @ " + System.currentTimeMillis());
							}
							// keep the QueueLock row locked until the holder is released
							queueLockHolder.hold();
							if (isDebugEnabled) {
								logger.debug("Releasing database lock on QueueLock with id: " + id + ", @ " + System.currentTimeMillis());
							}
						}
						// locks are released after commit or rollback
					} finally {
						// Nothing is written, so a rollback is enough to end the transaction and
						// free the row.
						conn.rollback(); // automatically end transaction
					}
				} catch (SQLException e) {
					// Tells releaseConnection that the connection raised an SQLException.
					failure = true;
					throw e;
				} finally {
					LockDBConnectionPool.releaseConnection(conn, failure);
				}

			} catch (final Throwable t) {

				logger.error("Unexpected error", t);

				// Virtual machine errors are thrown again instead of being paused over.
				if (t instanceof VirtualMachineError) {
					throw (VirtualMachineError) t;
				}

				// stop the context unless the SQL error code is a recoverable connection code
				if (t instanceof SQLException) {

					final SQLException sqlEx = (SQLException) t;
					final String errorCode = DataServiceFactory.getDefault().getDatastore()
							instanceof PostgreSQL ?
							sqlEx.getSQLState()
							: Integer.toString(sqlEx.getErrorCode());
					if (!recoverableConnectionCodes.contains(errorCode)) {
						WTContext.getContext().stop();
					}
				}

				try {
					Thread.sleep(NON_FATAL_EXCEPTION_PAUSE);
				} catch (final Exception ex) {
					logger.error("Non fatal exception pause interrupted ", ex);
				}

			} finally {

				// release threads waiting for the queueLockHolder
				queueLockHolder.cancel();

			}

		}

		/**
		 * Uses the id from the queue's existing reference when one is assigned. Otherwise it locks
		 * the queue row, reads it again and checks once more, so concurrent creators are
		 * serialized and the second one reuses the first one's QueueLock. Failure returns null
		 * after logging.
		 */
		private Long getOrCreateQueueLockId() throws WTException {
			WtQueue theQueue = wtqueue;
			final ObjectReference ref = theQueue.getQueueLockReference();
			if (ref != null) {
				final ObjectIdentifier key = (ObjectIdentifier) ref.getKey();
				if (key != null && key.isAssigned()) {
					return key.getId();
				}
			}

			final MethodContext methContext = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME + '-' + wtqueue.getName(), "getOrCreateQueueLockId"));
			boolean old = false;
			try {
				// A fresh session, run as administrator with access checks off, so creating the
				// lock does not depend on the caller's rights; the previous enforcement setting is
				// put back in finally.
				SessionContext.newContext();
				old = SessionServerHelper.manager.setAccessEnforced(false);
				SessionHelper.manager.setAdministrator();

				final QueueLock existingLock = theQueue.getQueueLock();
				if (existingLock == null) {

					Transaction trans = null;
					try {

						trans = new Transaction();
						trans.start();

						PersistenceServerHelper.manager.lock(theQueue, true);

						// The refreshed copy replaces the shared field as well, so later reads see
						// the linked QueueLock.
						wtqueue = theQueue = theQueue.refresh();

						final QueueLock nowLock = theQueue.getQueueLock();
						if (nowLock == null) {
							final QueueLock newQLock = (QueueLock) PersistenceHelper.manager.store(QueueLock.newQueueLock());
							theQueue.setQueueLock(newQLock);
							theQueue.update();
							trans.commit();
							trans = null;
							return newQLock.getPersistInfo().getObjectIdentifier().getId();
						} else {
							return nowLock.getPersistInfo().getObjectIdentifier().getId();
						}

					} catch (final Exception e) {
						logger.error("Failed to create QueueLock", e);
						return null;
					} finally {
						// After a failed commit path, the in-memory lock link is cleared so the
						// queue does not point at a QueueLock that was rolled back.
						if (trans != null) {
							trans.rollback();
							if (theQueue.getQueueLock() != null) {
								try {
									theQueue.setQueueLock(null);
								} catch (final WTPropertyVetoException e1) {
									logger.error("Failed to reset queue lock field after rollback", e1);
								}
							}
						}
					}

				} else {
					return existingLock.getPersistInfo().getObjectIdentifier().getId();
				}
			} finally {
				SessionServerHelper.manager.setAccessEnforced(old);
				methContext.unregister();
			}
		}

		private String getQueueLockingSql(boolean lockWait) throws PersistenceException, WTIntrospectionException {
			final String sql = lockWait ? queueLockWithWaitSQL : queueLockNoWaitSQL;
			if (sql != null) {
				return sql;
			}
			Class<QueueLock> qlClass = QueueLock.class;
			final ClassInfo qlClassInfo = WTIntrospector.getClassInfo(qlClass);
			final DMLGenerator gen = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
			final String lockingSql = gen.buildLockStatement(qlClassInfo, lockWait);
			if (lockWait) {
				queueLockWithWaitSQL = lockingSql;
			} else {
				queueLockNoWaitSQL = lockingSql;
			}
			return lockingSql;
		}

		// returned value indicates if lock on QueueLock was successfully obtained
		private boolean obtainDbLockOnQueueLock(final Connection conn, final String queueLockSQL, final long queueLockId) throws SQLException {
			try (PreparedStatement queueLockStmt = conn.prepareStatement(queueLockSQL)) {
				queueLockStmt.setLong(1, queueLockId);
				try (ResultSet rs = queueLockStmt.executeQuery()) {
					if (!rs.next()) {
						logger.error("Attempt to obtain lock on QueueLock with id " + queueLockId + " failed because no such QueueLock row exists");
						return false;
					}
				} catch (SQLException e) {
					logger.debug("Failed to establish database lock on QueueLock", e);
					return false;
				}
			}
			return true;
		}

	}

	/**
	 * Batch-updates this queue's entries from EXECUTING to READY, so entries left running when a
	 * thread stopped become eligible again. It creates a method context only if the thread has
	 * none, and failures are logged and rolled back.
	 */
	protected final void resetExecutingEntries(Class<?> qec) {

		final MethodContext ctx1;

		if (MethodContext.getContext(Thread.currentThread()) != null) {
			ctx1 = null;
		} else {
			ctx1 = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME + "-" + wtqueue.getName(), "resetExecutingEntries"));
		}

		try {
			Transaction trs = null;
			try {

				final ClassTableExpression cte = new ClassTableExpression(qec);
				final ClassAttribute cas = new ClassAttribute(qec, "statusInfo.code");

				final CompositeWhereExpression whereClause = new CompositeWhereExpression(LogicalOperator.AND);

				final ClassAttribute ca0 = new ClassAttribute(qec, "queueRef.key.id");
				final ColumnExpression ce0 = ConstantExpression.newExpression(Long.valueOf(wtqueue.getPersistInfo().getObjectIdentifier().getId()));
				whereClause.append(new SearchCondition(ca0, "=", ce0));

				final ColumnExpression ce1 = ConstantExpression.newExpression("EXECUTING");
				whereClause.append(new SearchCondition(cas, "=", ce1));

				final ColumnExpression ce2 = ConstantExpression.newExpression("READY");
				final UpdateColumnExpression update = new UpdateColumnExpression(cas, ce2);
				final UpdateColumnExpression updateColumns[] = { update };
				final UpdateBatchSpec updateSpec = new UpdateBatchSpec(cte, whereClause, updateColumns);

				trs = new Transaction();
				trs.start();
				PersistenceServerHelper.manager.execute(updateSpec);
				trs.commit();
				trs = null;

			} catch (Exception ex) {
				logger.error("Failed to reset executing queue entries", ex);
			} finally {
				if (trs != null) {
					trs.rollback();
				}
			}
		} finally {
			if (ctx1 != null) {
				ctx1.unregister();
			}
		}
	}

	protected final void initQueue() {

		final WtQueue queue = wtqueue;
		final String qn = queue.getName();

		if (initDebug) {
			initLogger.debug(">> initQueue " + qn);
		}

		doInit(queue, qn);

	}

	/**
	 * Looks up the initializers configured for this queue name. For names starting with "common",
	 * failures are not logged as errors and do not stop the loop.
	 */
	protected final void doInit(final WtQueue queue, String queueName) {

		// initializer classes configured for this queue
		final String[] initClassNames = queueNameToInitializersMap.get(queueName);

		if (initClassNames != null) {

			final boolean ignoreClassNotFound = queueName.startsWith(COMMON);
			for (String initClassName : initClassNames) {

				if (initClassName.length() == 0) {
					continue;
				}

				if (initDebug) {
					initLogger.debug(">> doInit " + queueName + ", init class: " + initClassName);
				}

				initQueueImpl(initClassName, queue, ignoreClassNotFound);

			}
		}

	}

	/**
	 * Loads the class by name and calls its static initialize(WtQueue) as administrator in a new
	 * session context. For queues that must not ignore failures, the cause is wrapped in a
	 * RuntimeException and thrown, which stops the loop in doInit.
	 */
	protected final void initQueueImpl(final String initClassName, final WtQueue queue, final boolean ignoreClassNotFound) {

		final String qn = queue.getName();

		if (initDebug) {
			initLogger.debug(
					">> initQueueImpl " + qn + ", init class: " + initClassName + ", ignore class not found: " + ignoreClassNotFound);
		}

		// mark this thread as initializing a queue; only the outermost call resets the flag
		final boolean prevState = inInitQueue.get().booleanValue();
		try {
			if (!prevState) {
				inInitQueue.set(true);
				if (logger.isDebugEnabled()) {
					logger.debug(">> InitQueue tid (" + Thread.currentThread().getId()
							+ ") inInitQueue set to " + inInitQueue.get());
				}
			}

			final MethodContext ctx;

			// A method context is created and unregistered here only when the thread has none.
			if (MethodContext.getContext(Thread.currentThread()) != null) { // reuse the existing method context
				ctx = null;
			} else {
				ctx = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME + "-" + qn, "initQueue"));
			}

			try {

				final SessionContext prev = SessionContext.newContext();
				try {

					SessionHelper.manager.setAdministrator();

					final Class<?> lClas = Class.forName(initClassName);
					final Method lInitMeth = lClas.getMethod("initialize", new Class[] { WtQueue.class });
					lInitMeth.invoke(null, new Object[] { queue });

					if (initDebug) {
						initLogger.debug(">> Initialization for queue " + qn + " with init class: " + initClassName + " was successful!");
					}

				} catch (Throwable e) {
					// The unwrapped cause is what gets logged and wrapped; virtual machine errors
					// leave from this call.
					final Throwable cause = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
					if (!ignoreClassNotFound) {
						logger.error("Error occurred when calling initializer, " + initClassName + ", for queue, " + qn, cause);
					}
					if (initDebug) {
						initLogger.debug(">> Initialization for init class: " + initClassName + " failed");
					}

					if (!ignoreClassNotFound) {
						throw new RuntimeException(cause);
					}

				} finally {

					// The previous session context is restored only when an outer method context
					// was reused; a context created here is unregistered instead.
					if (ctx == null) {
						SessionContext.setContext(prev);
					}
				}

			} finally {
				if (ctx != null) {
					ctx.unregister();
				}
			}

		} finally {

			if (!prevState) {
				inInitQueue.set(false);
				if (logger.isDebugEnabled()) {
					logger.debug(">> InitQueue  tid (" + Thread.currentThread().getId()
							+ ") inInitQueue set to " + inInitQueue.get());
				}
			}
		}

	}

	/**
	 * Runs only when the queue has runnable work. With high availability on, the lock is tried
	 * without waiting, so only the thread that holds the QueueLock row resets entries and runs
	 * initializers and any other thread skips. Errors are logged and the lock is always released.
	 */
	void processQueueThreadInit() {

		if (runnable(wtqueue)) {

			final QueueLockHolder queueLockHolder = highAvailabilityDisabled ? null : attainQueueLock(false);
			if (highAvailabilityDisabled || queueLockHolder != null) {

				try {

					resetExecutingEntries(QueueEntry.class);
					initQueue();

				} catch (Exception ex) {

					logger.error("Error resetting queue entries", ex);

				} finally {

					releaseLock(queueLockHolder);

				}

			}

		}
	}

}
