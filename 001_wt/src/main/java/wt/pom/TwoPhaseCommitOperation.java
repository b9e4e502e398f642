package wt.pom;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.jmx.core.NamedThreadFactory;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodContextId;
import wt.method.POMHandlerIfc;
import wt.pds.PDSIfc;
import wt.session.SessionContext;
import wt.session.SessionHelper;

/**
 * Runs an operation within its own transaction on a worker thread and holds it just
 * short of committing, so that the caller can decide afterwards whether the work is
 * to be committed or rolled back.
 * 
 * <p>
 * 
 * Implementation of the 2-phase commit protocol:
 * 
 * <ol>
 * <li>{@link #doOperation()} starts a transaction on a worker thread and runs the
 * primary operation. It returns once the connection's <code>commit</code> (or
 * <code>rollback</code>) call has been reached and is being held, or once the task
 * failed.
 * <li>The caller then calls either {@link #commit()} to run the commit action, or
 * {@link #rollback()} to run the rollback action.
 * </ol>
 * 
 * <p>
 * 
 * Throwables from the operation or from the commit and rollback actions are wrapped
 * into an {@link InvocationTargetException}.
 * 
 * <p>
 * 
 * If {@link #doOperation()} fails, the transaction has already been rolled back and a
 * call to {@link #rollback()} is a no-op.
 * 
 * <p>
 * 
 * Calls to <code>close</code> on the connection used by the operation are ignored.
 */
public final class TwoPhaseCommitOperation {
    /**
     * Class reference for the 'OracleConnection' interface.
     */
    private static final Class<?> oracleConnectionClass;

    static {
        Class<?> clazz;

        try {
            // Resolved by name so this class loads and runs without the Oracle driver; a null
            // result only means proxies expose plain Connection.
            clazz = Class.forName("oracle.jdbc.OracleConnection");
        } catch (final VirtualMachineError e) {
            // Out-of-memory and similar errors are rethrown rather than being taken as a missing
            // driver.
            throw e;
        } catch (final Throwable x) {
            // Oracle driver not available
            clazz = null;
        }

        oracleConnectionClass = clazz;
    }

    private static final String CLASSNAME = TwoPhaseCommitOperation.class.getName();

    /**
     * ClassLoader for this class.
     * 
     * @see Class#getClassLoader
     */
    private static final ClassLoader classLoader = TwoPhaseCommitOperation.class
            .getClassLoader();

    /**
     * Logger.
     */
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Sequence counter used for numbering operations.
     * 
     * @see AtomicLong
     */
    private static final AtomicLong sequence = new AtomicLong();

    /**
     * ThreadFactory for the thread pool.
     * 
     * @see ThreadFactory
     */
    private static final ThreadFactory threadFactory = new NamedThreadFactory(
            CLASSNAME + ".worker", false);

    /**
     * Executor running the tasks that perform the operations provided by the caller
     * code.
     * 
     * @see ThreadPoolExecutor
     * @see Future
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0,
            Integer.MAX_VALUE, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
            threadFactory);

    /**
     * This task that runs the various phases of the 2PC operation, including the primary,
     * commit, and rollback operations. It intercepts the connection's <code>commit</code>
     * and <code>rollback</code> calls to determine whether it's time to <em>really</em>
     * commit, or whether it's time to <em>really</em> roll back.
     */
    private final class Task implements Runnable {
        /**
         * This connection, wrapped in a proxy to intercept {@linkplain Connection#commit}
         * and {@linkplain Connection#rollback} calls.
         */
        private final Connection connection;

        /**
         * Whether a call to {@linkplain Connection#commit} should be allowed to continue
         * or not.
         */
        private boolean commitAllowedNow;

        /**
         * Whether a call to {@linkplain Connection#rollback} should be allowed to
         * continue or not.
         */
        private boolean rollbackAllowedNow;

        /**
         * This operation to run within the context of the 2PC stages.
         */
        private final Callable<Void> operation;

        /**
         * Constructor.
         * 
         * @param connection Connection to use within the 2PC transaction.
         * @param operation  Operation that this class will run within the 2PC transaction.
         */
        Task(final Connection connection, final Callable<Void> operation) {
            // The wrapped proxy, not the raw connection, is what the operation sees, so its commit
            // and rollback calls reach handleCommit and handleRollback.
            this.connection = wrapConnection(connection);
            this.operation = operation;
        }

        /**
         * {@inheritDoc}
         * <h2>Implementation</h2>
         * 
         * <ol>
         * <li>Sets up a MethodContext with (1) SessionContext of Administrator (2)
         * access enforcement off
         * <li>Starts a transaction.
         * <li>Runs the primary operation.
         * <li>Commits the transaction, or rolls it back if that failed.
         * </ol>
         */
        @Override
        public void run() {
            // Recorded only for toString, so logs can name the worker thread running this
            // operation.
            runnerThread = Thread.currentThread();

            // Set up the MethodContext
            final MethodContext methodContext = new MethodContext(null, null);

            try {
                // Stored before the POM handler can create a WTConnection, so the connection's
                // owner is this worker's context rather than a looked-up current one.
                methodContextId = methodContext.getId();

                if (accessLogDetail != null) {
                    methodContext.setAccessLogDetail(accessLogDetail);
                }

                // Routes all persistence on this thread through a single connection, the one the
                // caller handed in.
                methodContext.setLocalPomHandler(new PACPOMHandler());

                // Turn off access enforcement
                final boolean oldAccessEnforced = methodContext
                        .setAccessEnforced(false);

                try {
                    // Install a new session context and make it the Administrator's
                    final SessionContext sessionContext = (SessionContext) methodContext
                            .setSessionContext(new SessionContext());

                    try {
                        // The operation runs as Administrator with access enforcement off; both
                        // are restored in the finally blocks below.
                        SessionHelper.manager.setAdministrator();

                        final boolean traceEnabled = logger.isTraceEnabled();

                        Transaction transaction = new Transaction();

                        try {
                            transaction.start();

                            if (traceEnabled) {
                                logger.trace("Starting operation now: "
                                        + TwoPhaseCommitOperation.this);
                            }

                            operation.call();

                            if (traceEnabled) {
                                logger.trace(
                                        "Operation finished; calling Transaction.commit: "
                                                + TwoPhaseCommitOperation.this);
                            }

                            // Set only now, so any commit the operation itself issues earlier is
                            // ignored and cannot end the held transaction prematurely.
                            commitAllowedNow = true;
                            // Blocks inside handleCommit until the caller picks commit or
                            // rollback; on rollback it throws RollbackException and transaction
                            // stays non-null.
                            transaction.commit();
                            // Nulling marks success so the finally block below does not roll back
                            // a committed transaction.
                            transaction = null;

                            if (traceEnabled) {
                                logger.trace("Transaction.commit complete: "
                                        + TwoPhaseCommitOperation.this);
                            }
                        } catch (final Throwable e) {
                            // A RollbackException is thrown by handleCommit when the
                            // caller chose to roll back; the rollback below handles it.
                            if (!(e instanceof RollbackException)) {
                                // Kept before rethrowing so the outer handler and doOperation can
                                // report the operation's own failure first.
                                throwable = e;

                                if (traceEnabled) {
                                    logger.trace("Throwable thrown: "
                                            + TwoPhaseCommitOperation.this);
                                }

                                throw e;
                            }
                        } finally {
                            if (transaction != null) {
                                // This results in a call to Connection#rollback, which
                                // is intercepted by handleRollback.
                                if (traceEnabled) {
                                    logger.trace("Calling Transaction.rollback: "
                                            + TwoPhaseCommitOperation.this);
                                }

                                // Set before rollback so the intercepted connection rollback is
                                // honoured; earlier stray rollbacks were ignored.
                                rollbackAllowedNow = true;
                                transaction.rollback();

                                if (traceEnabled) {
                                    logger.trace("Transaction.rollback complete: "
                                            + TwoPhaseCommitOperation.this);
                                }
                            }
                        }
                    } finally {
                        // Restore the previous SessionContext
                        methodContext.setSessionContext(sessionContext);
                    }
                } finally {
                    // Restore access enforcement
                    methodContext.setAccessEnforced(oldAccessEnforced);
                }
            } catch (final Throwable e) {
                // The first failure wins; a later distinct failure, such as one from rollback, is
                // attached as suppressed.
                if (throwable == null) {
                    throwable = e;
                } else if (throwable != e) {
                    // Add this exception as suppressed
                    throwable.addSuppressed(e);
                }

                // FAILED wakes whichever thread waits, in doOperation, commit or rollback, since
                // each loop exits once the state changes.
                synchronized (syncObject) {
                    state = State.FAILED;
                    syncObject.notifyAll();
                }

                // Other Throwables are swallowed here because they are reported to the caller
                // through throwable.
                if (e instanceof VirtualMachineError) {
                    throw (VirtualMachineError) e;
                }
            } finally {
                // Drop the MethodContext
                methodContext.unregister(throwable);
            }
        }

        /**
         * Wraps the specified Connection to override {@link Connection#commit commit},
         * {@link Connection#rollback rollback} (intercepted to perform the 2PC steps),
         * and {@link Connection#close close} (ignored, as the connection is kept for
         * the whole operation).
         * 
         * @param connection Connection to wrap.
         * @return Proxy Connection that implements the 2PC steps.
         */
        private Connection wrapConnection(final Connection connection) {
            // Create the connection proxy to intercept calls to commit and rollback
            final Class<?>[] interfaces = oracleConnectionClass != null
                    && oracleConnectionClass.isInstance(connection)
                            ? new Class<?>[] { Connection.class, oracleConnectionClass }
                            : new Class<?>[] { Connection.class };

            return (Connection) Proxy.newProxyInstance(classLoader, interfaces,
                    new InvocationHandler() {
                        @Override
                        public final Object invoke(final Object proxy,
                                final Method method, final Object[] args)
                                throws Throwable {
                            // Only no-argument commit, rollback and close are intercepted;
                            // overloads such as rollback(Savepoint) go to the real connection.
                            if ((args == null || args.length == 0)) {
                                switch (method.getName()) {
                                case "commit":
                                    handleCommit();
                                    return null;

                                case "rollback":
                                    handleRollback();
                                    return null;

                                case "close":
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(
                                                "Ignoring inappropriate connection close: "
                                                        + TwoPhaseCommitOperation.this,
                                                logger.isEnabledFor(Level.ALL)
                                                        ? new Exception("Stack trace")
                                                        : null);
                                    }
                                    // Close is ignored because the same connection serves the
                                    // whole operation and is later used by the commit or rollback
                                    // action.
                                    return null;

                                default:
                                    // Fall out
                                }
                            }

                            try {
                                return method.invoke(connection, args);
                            } catch (final InvocationTargetException e) {
                                // Unwraps reflection's wrapper so callers see the driver's own
                                // exception type.
                                throw e.getTargetException();
                            }
                        }
                    });
        }

        /**
         * 
         * Handles a connection commit.
         * 
         * <p>
         * 
         * If {@link TwoPhaseCommitOperation#commitAction} has completed successfully,
         * then {@link TwoPhaseCommitOperation#state} is set to
         * {@linkplain State#COMMITTED}.
         * 
         * @throws SQLException If a database error occurrs.
         */
        private void handleCommit() throws SQLException {
            final boolean traceEnabled = logger.isTraceEnabled();

            if (traceEnabled) {
                logger.trace("Starting handleCommit(): "
                        + TwoPhaseCommitOperation.this);
            }

            // Without this guard, an early commit from the operation would expose an unfinished
            // transaction to the caller.
            if (!commitAllowedNow) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Ignoring inappropriate commit: "
                            + TwoPhaseCommitOperation.this,
                            logger.isEnabledFor(Level.ALL)
                                    ? new Exception("Stack trace")
                                    : null);
                }
                return;
            }

            synchronized (syncObject) {
                // Signals doOperation that the work is done, then parks this worker until commit()
                // or rollback() changes the state.
                state = State.READY_FOR_COMMIT;
                syncObject.notifyAll();

                if (traceEnabled) {
                    logger.trace("Waiting for commit or rollback call: "
                            + TwoPhaseCommitOperation.this);
                }

                while (state == State.READY_FOR_COMMIT) {
                    try {
                        // The loop rechecks the state so spurious wakeups and interrupts do not
                        // release the worker early.
                        syncObject.wait();
                    } catch (final InterruptedException x) {
                        // Ignore, keep waiting for caller to notify us
                    }
                }
            }

            if (state == State.ROLLING_BACK) {
                // Unwinds out of Transaction.commit so run's finally block calls
                // Transaction.rollback, which lands in handleRollback.
                throw new RollbackException();
            }

            assertState(State.COMMITTING);

            if (traceEnabled) {
                logger.trace("Calling commit action: "
                        + TwoPhaseCommitOperation.this);
            }

            // Call the commit action
            callSQLCallable(commitAction);

            if (traceEnabled) {
                logger.trace("Commit action complete: "
                        + TwoPhaseCommitOperation.this);
            }

            synchronized (syncObject) {
                state = State.COMMITTED;
                syncObject.notifyAll();
            }
        }

        /**
         * Handles a connection rollback.
         * 
         * <p>
         * 
         * If {@link TwoPhaseCommitOperation#rollbackAction} has completed successfully,
         * then {@link TwoPhaseCommitOperation#state} is set to
         * {@linkplain State#ROLLED_BACK}.
         * 
         * @throws SQLException If a database error occurrs.
         */
        private void handleRollback() throws SQLException {
            final boolean traceEnabled = logger.isTraceEnabled();

            if (traceEnabled) {
                logger.trace("Starting handleRollback(): "
                        + TwoPhaseCommitOperation.this);
            }

            if (!rollbackAllowedNow) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Ignoring inappropriate rollback: "
                            + TwoPhaseCommitOperation.this,
                            logger.isEnabledFor(Level.ALL)
                                    ? new Exception("Stack trace")
                                    : null);
                }
                return;
            }

            // When the caller already chose rollback, the state is ROLLING_BACK and no second
            // handshake is needed; after a failure the rollback runs at once, without waiting.
            if (state != State.ROLLING_BACK && throwable == null) {
                synchronized (syncObject) {
                    // Signals doOperation that the work is held for a rollback decision.
                    state = State.READY_FOR_ROLLBACK;
                    syncObject.notifyAll();

                    if (traceEnabled) {
                        logger.trace("Waiting for rollback call: "
                                + TwoPhaseCommitOperation.this);
                    }

                    while (state == State.READY_FOR_ROLLBACK) {
                        try {
                            syncObject.wait();
                        } catch (final InterruptedException x) {
                            // Ignore, keep waiting for caller to notify us
                        }
                    }
                }
            }

            // Only a caller's rollback() can move the state on from READY_FOR_ROLLBACK; commit()
            // requires READY_FOR_COMMIT.
            if (throwable == null) {
                assertState(State.ROLLING_BACK);
            }

            if (traceEnabled) {
                logger.trace("Calling rollback action: "
                        + TwoPhaseCommitOperation.this);
            }

            // Call the rollback action
            callSQLCallable(rollbackAction);

            if (traceEnabled) {
                logger.trace("Rollback action complete: "
                        + TwoPhaseCommitOperation.this);
            }

            if (throwable == null) {
                synchronized (syncObject) {
                    state = State.ROLLED_BACK;
                    syncObject.notifyAll();
                }
            }
        }

        /**
         * Calls the specified callable, wrapping any Throwable that is neither a
         * SQLException, a RuntimeException nor an Error in a SQLException.
         * 
         * @param callable Callable to call.
         * @throws SQLException If the Callable throws a SQLException or another checked
         *                      Throwable.
         */
        private void callSQLCallable(final Callable<Void> callable)
                throws SQLException {
            try {
                callable.call();
            } catch (final SQLException | RuntimeException | Error e) {
                // Re-throw
                throw e;
            } catch (final Throwable e) {
                // Checked non-SQL Throwables are wrapped so this method can declare only
                // SQLException, as the proxied commit and rollback do.
                throw new SQLException(e);
            }
        }

        /**
         * POMHandler for the task's MethodContext, backed by the task's single
         * connection.
         */
        private final class PACPOMHandler implements POMHandlerIfc {
            private WTConnection wtConnection;
            private PersistentObjectManager pom;

            PACPOMHandler() {
                // Nothing to do
            }

            @Override
            public synchronized POMIfc getPom() throws Exception {
                if (pom == null) {
                    pom = new PersistentObjectManager();
                }

                return pom;
            }

            @Override
            public synchronized WTConnection getConnection() throws Exception {
                if (wtConnection == null) {
                    createWTConnection();
                }

                return wtConnection;
            }

            @Override
            public void freeConnection(final WTConnection conn) {
                // Nothing to do, as one connection is used for the entire
                // transaction
            }

            @Override
            public int getTotalConnections() {
                // Always one, as the handler hands out only the task's own connection.
                return 1;
            }

            /**
             * The default PDS and its data source are proxied so anything asking for a connection
             * gets the task's wrapped connection, while other calls go to the originals.
             */
            private void createWTConnection() throws PersistenceException {
                // Proxy the default PDS so that its data source hands out the task's
                // connection
                final PDSIfc pdsProxy = (PDSIfc) Proxy.newProxyInstance(classLoader,
                        new Class<?>[] { PDSIfc.class }, new InvocationHandler() {
                            private final PDSIfc originalPds = DataServicesRegistry
                                    .getDefault().getPdsFor("DEFAULT");

                            private final DataSource dataSource = (DataSource) //
                                    Proxy.newProxyInstance(classLoader,
                                            new Class<?>[] { DataSource.class },
                                            new InvocationHandler() {
                                                private final DataSource originalDataSource;

                                                {
                                                    originalDataSource = originalPds
                                                            .getDataSource();
                                                }
                                                @Override
                                                public final Object invoke(
                                                        final Object proxy,
                                                        final Method method,
                                                        final Object[] args)
                                                        throws Throwable {
                                                    if ((args == null
                                                            || args.length == 0)
                                                            && "getConnection"
                                                                    .equals(method
                                                                            .getName())) {
                                                        // The wrapped connection is returned, so closes,
                                                        // commits and rollbacks through it stay intercepted.
                                                        return connection;
                                                    }

                                                    try {
                                                        return method.invoke(
                                                                originalDataSource,
                                                                args);
                                                    } catch (final InvocationTargetException e) {
                                                        throw e.getTargetException();
                                                    }
                                                }
                                            });

                            @Override
                            public final Object invoke(final Object proxy,
                                    final Method method, final Object[] args)
                                    throws Throwable {
                                if ((args == null || args.length == 0)
                                        && "getDataSource"
                                                .equals(method.getName())) {
                                    return dataSource;
                                }

                                try {
                                    return method.invoke(originalPds, args);
                                } catch (final InvocationTargetException e) {
                                    throw e.getTargetException();
                                }
                            }
                        });

                wtConnection = new WTConnection(pdsProxy);
                wtConnection.setOwner(methodContextId != null ? methodContextId
                        : MethodContext.getContext().getId());
            }
        }
    }

    /**
     * Asserts that the {@linkplain TwoPhaseCommitOperation} is in the specified state.
     * 
     * @param state State to check against the current state.
     * @throws IllegalStateException If the states aren't equal (they are compared by
     *                               <code>==</code>).
     */
    private void assertState(final State state) {
        // States are enum constants, so identity comparison is exact.
        if (this.state != state) {
            throw new IllegalStateException("State was " + this.state
                    + "; expected " + state);
        }
    }

    /**
     * The states that this class' finite state machine could be in.
     */
    private enum State {
        /**
         * Starting state.
         * 
         * @see TwoPhaseCommitOperation#state
         */
        NOT_STARTED,

        /**
         * Running the main payload, and waiting just shy of telling the DB transaction
         * manager that we want to commit.
         */
        RUNNING,

        /**
         * Allowing the caller to commit.
         */
        READY_FOR_COMMIT,

        /**
         * When the caller tells us that he/she is ready to commit.
         */
        COMMITTING,

        /**
         * Success.
         */
        COMMITTED,

        /**
         * Allowing the caller to roll back.
         */
        READY_FOR_ROLLBACK,

        /**
         * When the caller tells us that he/she is ready to roll back (discard pending
         * changes).
         */
        ROLLING_BACK,

        /**
         * Success, but in a rolled-back sense.
         */
        ROLLED_BACK,

        /**
         * The task threw a Throwable. This is a terminating state.
         */
        FAILED
    }

    /**
     * Default commit action: commits the connection.
     */
    private static final class CommitAction implements Callable<Void> {
        private final Connection connection;

        CommitAction(final Connection connection) {
            this.connection = connection;
        }

        @Override
        public Void call() throws SQLException {
            // Runs on the raw connection, not the proxy, so this commit is real and not
            // intercepted again.
            connection.commit();
            return null;
        }
    }

    /**
     * Default rollback action: rolls back the connection.
     */
    private static final class RollbackAction implements Callable<Void> {
        private final Connection connection;

        RollbackAction(final Connection connection) {
            this.connection = connection;
        }

        @Override
        public Void call() throws SQLException {
            // Runs on the raw connection, so this rollback reaches the database.
            connection.rollback();
            return null;
        }
    }

    /**
     * Exception thrown when {@linkplain TwoPhaseCommitOperation.Task#handleCommit} should
     * roll back the current transaction.
     */
    private static final class RollbackException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        RollbackException() {
            // Nothing to do
        }
    }

    /**
     * Sequence number of this operation.
     */
    private final long number;

    /**
     * The task running the operation.
     */
    private final Task task;

    /**
     * The FSM for this class.
     */
    private volatile State state = State.NOT_STARTED;

    /**
     * Lock object used for waiting on and signalling state changes.
     */
    private final Object syncObject = new Object();

    /**
     * AccessLogDetail description.
     */
    private final String accessLogDetail;

    /**
     * Callable for <em>committing</em> the connection.
     */
    private final Callable<Void> commitAction;

    /**
     * Callable for <em>discarding</em> (e.g., rolling back) the connection.
     */
    private final Callable<Void> rollbackAction;

    /**
     * Any connection/operation-related exception.
     */
    private volatile Throwable throwable;

    /**
     * The Thread that runs this task.
     */
    private volatile Thread runnerThread;

    /**
     * The MethodContext for this task.
     */
    private volatile MethodContextId methodContextId;

    /**
     * Returns a <em>DB-unpooled</em> connection. Your code manages the connection;
     * therefore, you <strong>need</strong> to close it when you're done with your work.
     * 
     * @return A non-DB-pooled connection to Windchill's database.
     * @throws SQLException If a database error occurs.
     */
    public static Connection getUnpooledConnectionToWindchillDB() throws SQLException {
        // This connection comes outside the task's pooling; the caller owns it and must close it.
        return ((DataSource) DataServiceFactory.getDefault().get(DataSource.class)).getConnection();
    }

    /**
     * Creates the 2PC instance.
     * 
     * @param connection The connection to use.
     * @param task       The task to perform within the 2PC context.
     */
    public TwoPhaseCommitOperation(final Connection connection,
            final Callable<Void> task) {
        this(connection, task, (String) null);
    }

    /**
     * Creates the 2PC instance.
     * 
     * @param connection       The connection to use.
     * @param task             The task to perform within the 2PC context.
     * @param accessLogDetails Description for the access log detail.
     */
    public TwoPhaseCommitOperation(final Connection connection,
            final Callable<Void> task, final String accessLogDetails) {
        this(connection, task, accessLogDetails, null, null);
    }

    /**
     * This constructor allows the caller to override the commit and rollback operations.
     * 
     * @param connection       Connection to perform the 2PC operations on.
     * @param operation        The primary operation to perform.
     * @param accessLogDetail  Description for the access log detail.
     * @param commitCallable   Callable to run to commit the connection. If
     *                         <code>null</code>, then {@link Connection#commit} will be
     *                         called.
     * @param rollbackCallable Callable to run to roll back the connection. If
     *                         <code>null</code>, then {@link Connection#rollback} will
     *                         be called.
     */
    public TwoPhaseCommitOperation(final Connection connection,
            final Callable<Void> operation, final String accessLogDetail,
            final Callable<Void> commitCallable, final Callable<Void> rollbackCallable) {
        // Numbers start at 1 and are unique per JVM; used only to tell operations apart in logs.
        number = sequence.incrementAndGet();
        // The task wraps the connection here; the default actions below keep the raw one so they
        // can really commit or roll back.
        task = new Task(connection, operation);
        this.accessLogDetail = accessLogDetail;

        this.commitAction = commitCallable != null ? commitCallable
                : new CommitAction(connection);
        this.rollbackAction = rollbackCallable != null ? rollbackCallable
                : new RollbackAction(connection);
    }

    /**
     * Runs the operation on a worker thread and waits until it is ready for a commit or
     * rollback, or has failed.
     * 
     * <p>
     * 
     * If this method returns normally, the caller must follow up with a call to
     * {@link #commit()} or {@link #rollback()}. If it throws, the transaction has
     * already been rolled back.
     * 
     * @throws InvocationTargetException If the task threw a Throwable.
     */
    public void doOperation() throws InvocationTargetException {
        final boolean traceEnabled = logger.isTraceEnabled();

        if (traceEnabled) {
            logger.trace("Starting doOperation(): " + TwoPhaseCommitOperation.this);
        }

        // Set before submitting so the wait loop below cannot see NOT_STARTED and return at once.
        state = State.RUNNING;

        // Execute the Submitted Runnable Task
        final Future<?> future = executor.submit(task);

        // Wait for the Task to complete the Work
        synchronized (syncObject) {
            while (state == State.RUNNING) {
                try {
                    syncObject.wait();
                } catch (final InterruptedException x) {
                    // Cancel the task and keep waiting for its state to change
                    future.cancel(true);
                }
            }
        }

        if (traceEnabled) {
            logger.trace("Finishing doOperation(): " + TwoPhaseCommitOperation.this);
        }

        // On failure the transaction was already rolled back by the worker, and the state is
        // FAILED, so rollback() is a no-op.
        if (throwable != null) {
            throw new InvocationTargetException(throwable);
        }
    }

    /**
     * Issues a commit. See the
     * {@linkplain TwoPhaseCommitOperation#TwoPhaseCommitOperation(Connection, Callable)
     * constructor}.
     * 
     * @throws InvocationTargetException If a JDBC driver error occurrs or the commit
     *                                   callable throws some other Throwable.
     */
    public void commit() throws InvocationTargetException {
        final boolean traceEnabled = logger.isTraceEnabled();

        if (traceEnabled) {
            logger.trace("Starting commit(): " + TwoPhaseCommitOperation.this);
        }

        // Checked before taking the lock; concurrent commit and rollback calls on one instance are
        // not guarded against.
        assertState(State.READY_FOR_COMMIT);

        synchronized (syncObject) {
            // Wakes the worker parked in handleCommit; it proceeds to run the commit action.
            state = State.COMMITTING;
            syncObject.notifyAll();

            // Wait until the worker thread has finished committing
            while ((state == State.COMMITTING)) {
                try {
                    syncObject.wait();
                } catch (final InterruptedException x) {
                    // Keep waiting
                }
            }
        }

        if (traceEnabled) {
            logger.trace("Finishing commit(): " + TwoPhaseCommitOperation.this);
        }

        // Report any failure of the task
        if (throwable != null) {
            // Reports a commit-action failure, or any earlier failure, since the field is never
            // cleared.
            throw new InvocationTargetException(throwable);
        }
    }

    /**
     * Issues a rollback. See the
     * {@linkplain TwoPhaseCommitOperation#TwoPhaseCommitOperation(Connection, Callable)
     * constructor}.
     * 
     * @throws InvocationTargetException If a JDBC driver error occurs or the rollback
     *                                   callable throws some other Throwable.
     */
    public void rollback() throws InvocationTargetException {
        final boolean traceEnabled = logger.isTraceEnabled();

        if (traceEnabled) {
            logger.trace("Starting rollback(): " + TwoPhaseCommitOperation.this);
        }

        // FAILED means the worker already rolled back and exited; there is nothing to wake.
        if (state == State.FAILED) {
            if (traceEnabled) {
                logger.trace("Finishing rollback() [as no-op]: "
                        + TwoPhaseCommitOperation.this);
            }

            return;
        }

        // Only a pending commit or rollback can be rolled back
        if (state != State.READY_FOR_COMMIT
                && state != State.READY_FOR_ROLLBACK) {
            throw new IllegalStateException("State was " + state + "; expected "
                    + State.READY_FOR_COMMIT + " or " + State.READY_FOR_ROLLBACK);
        }

        synchronized (syncObject) {
            // Wakes the worker parked either in handleCommit, which throws RollbackException, or
            // in handleRollback.
            state = State.ROLLING_BACK;
            syncObject.notifyAll();

            // Wait until the worker thread has finished rolling back
            while ((state == State.ROLLING_BACK)) {
                try {
                    syncObject.wait();
                } catch (final InterruptedException x) {
                    // Keep waiting
                }
            }
        }

        if (traceEnabled) {
            logger.trace("Finishing rollback(): " + TwoPhaseCommitOperation.this);
        }

        // Report any failure of the task
        if (throwable != null) {
            throw new InvocationTargetException(throwable);
        }
    }

    /**
     * Used for logging -- not to be used to determine this task's state.
     * 
     * @return Name of this class, followed by state, access log detail, method context
     *         id, runner thread and the Throwable's description.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TwoPhaseCommitOperation #");

        sb.append(number);
        sb.append(" - ");
        sb.append("State: ");
        sb.append(state);

        if (accessLogDetail != null) {
            sb.append("; Access log detail: ");
            sb.append(accessLogDetail);
        }

        @SuppressWarnings("hiding")
        final MethodContextId methodContextId = TwoPhaseCommitOperation.this.methodContextId;

        if (methodContextId != null) {
            sb.append("; Method context id: ");
            sb.append(methodContextId);
        }

        @SuppressWarnings("hiding")
        final Thread runnerThread = TwoPhaseCommitOperation.this.runnerThread;

        if (runnerThread != null) {
            sb.append("; Runner thread: ");
            sb.append(runnerThread.getName());
            sb.append(" [id=");
            sb.append(runnerThread.getId());
            sb.append(']');
        }

        @SuppressWarnings("hiding")
        final Throwable throwable = TwoPhaseCommitOperation.this.throwable;

        if (throwable != null) {
            sb.append("; Throwable: ");
            sb.append(throwable);
        }

        return sb.toString();
    }
}
