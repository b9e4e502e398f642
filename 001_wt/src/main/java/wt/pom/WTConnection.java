package wt.pom;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.fc.ObjectIdentifier;
import wt.fc.jmx.ConnectionInfo;
import wt.fc.jmx.ConnectionPoolMonitor;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodContextId;
import wt.pds.AbstractTempTableArrayBindOptimizationProcessor;
import wt.pds.PDSIfc;
import wt.util.TraceTimingHelper;
import wt.util.WTException;
import wt.util.WTStringUtilities;

/**
 * The WTConnection class is a facade that looks like a
 * <CODE>java.sql.Connection</CODE> but does special resource management that
 * enables connection sharing. Its interface does not exactly parallel the
 * JDBC interface.
 */
public class WTConnection {

    private PDSIfc pds;
    private Connection datastoreConnection;
    private TransactionMonitor transactionMonitor;
    private final AtomicInteger holdCount = new AtomicInteger(0);
    private ConnectionInfo info;
    long lastTouched;
    private long lastTransaction = System.currentTimeMillis();
    private StatementManager statementManager;
    private boolean shared;
    private Object storedProcedureLock = new Object();

    private static final String CLASSNAME = WTConnection.class.getName();
    private static final String DEFAULT_TRANSACTION_SELECTOR = "DEFAULT";

    private static final Logger LOGGER =
            LogR.getLogger("wt.pom.connection");
    private static final Logger STATEMENT_CACHE_LOGGER =
            LogR.getLogger("wt.pom.statementCache");
    private static final Logger SQL_LOGGER = LogR.getLogger("wt.pom.sql");

    // Set<MethodContextId> ownerSet
    private HashSet<MethodContextId> owners;
    
    private static final Datastore DATASTORE = DataServiceFactory.getDefault().getDatastore();
    
    // temp table names per threshold level and index, by column type

    private static final String[][] NUMBER_TEMP_TABLE_NAMES = new String[DBProperties.TEMP_TABLE_ARRAY_SIZE_NUMBER_OF_THRESHOLD][DBProperties.TEMP_TABLE_NUMBER_PER_THRESHOLD];
    private static final String[][] STRING_TEMP_TABLE_NAMES = new String[DBProperties.TEMP_TABLE_ARRAY_SIZE_NUMBER_OF_THRESHOLD][DBProperties.TEMP_TABLE_NUMBER_PER_THRESHOLD];
    private static final String[][] TIMESTAMP_TEMP_TABLE_NAMES = new String[DBProperties.TEMP_TABLE_ARRAY_SIZE_NUMBER_OF_THRESHOLD][DBProperties.TEMP_TABLE_NUMBER_PER_THRESHOLD];

    // true: is created and not occupied; false: is occupied; null: is not created
    private final Map<Integer, Boolean[]> NUMBER_TEMP_TABLES_CACHE = Collections.synchronizedMap(new HashMap<Integer, Boolean[]>());
    private final Map<Integer, Boolean[]> STRING_TEMP_TABLES_CACHE = Collections.synchronizedMap(new HashMap<Integer, Boolean[]>());
    private final Map<Integer, Boolean[]> TIMESTAMP_TEMP_TABLES_CACHE = Collections.synchronizedMap(new HashMap<Integer, Boolean[]>());
    private static final Integer[] TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES = new Integer[DBProperties.TEMP_TABLE_ARRAY_SIZE_NUMBER_OF_THRESHOLD];
    private static final HashMap<Integer, Integer> TEMP_TSABLE_THRESHOLD_LEVEL = new HashMap<>(DBProperties.TEMP_TABLE_ARRAY_SIZE_NUMBER_OF_THRESHOLD);

    /**
     * Remove all current owners.
     */
    synchronized void clearOwners() {
        LOGGER.trace("clearOwners()");
        owners = null;
    }

    /**
     * Add a new owner and clear all current owners.
     * @param owner The method context id to use.
     */
    synchronized void setOwner(MethodContextId owner) {

        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("setOwner(): owner=" + owner);
        }

        clearOwners();
        addOwner(owner);
    }

    /**
     * Add a new owner.
     * @param owner The method context id to use.
     */
    public synchronized void addOwner(MethodContextId owner) {

        if(owner != null) {
            if(owners == null) {
                owners = new HashSet<MethodContextId>();
            }
            owners.add(owner);
        }

        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("addOwner(): owner=" + owner + " ownerSet=" + owners);
        }
    }

    /**
     * Remove an owner if it exists.
     * @param owner The method context id to remove.
     */
    public synchronized void removeOwner(MethodContextId owner) {
        if(owners != null) {
            owners.remove(owner);
        }
    }

    /**
     * Determines if the current method owns this connection.
     * @param allowNoOwner true, when no current owner should be treated
     * as a valid owner.
     * @return allowNoOwner when no owner is set; otherwise true if the
     * current method context is an owner.
     */
    public synchronized boolean isValidOwner(boolean allowNoOwner) {
        boolean rc;
        MethodContextId id;

        // When no owner is recorded, the method context is never looked up and the result is
        // simply allowNoOwner.
        if(owners == null || owners.isEmpty()) {
            rc = allowNoOwner;
            id = null;
        } else {
            id = MethodContext.getContext().getId();
            rc = owners.contains(id);
        }

        if(!rc && LOGGER.isEnabledFor(Level.WARN)) {
            LOGGER.warn("checkOwner(): allowNoOwner=" + allowNoOwner + " id=" + id + " ownerSet=" + owners);
        }

        return rc;
    }

    /**
     * Check owner and throw exception if not a valid owner.
     */
    void checkOwner() {
        checkOwner(false);
    }

    /**
     * Check owner and throw exception if not a valid owner.
     */
    void checkOwner(boolean allowNoOwner) {
        if(!isValidOwner(allowNoOwner)) {
            throw new RuntimeException("Connection not owned by current method context");
        }
    }

    /**
     * Touch the connection to update the free time.
     */
    void touch() {
        lastTouched = System.currentTimeMillis();
    }

    /**
     * Returns the last time this connection was used.
     * @return The time.
     */
    long getLastTouched() {
        return lastTouched;
    }

    /**
     * Called when a transaction is complete (rollback or commit).
     */
    public void completeTransaction() {
        lastTransaction = System.currentTimeMillis();
    }

    /**
     * Determines the elapsed time since the last transaction.
     */
    long getTimeSinceLastTransaction() {
        return System.currentTimeMillis() - lastTransaction;
    }

    /**
     * Returns true if this connection instance is shared.
     *
     * @return true, if it is shared.
     */
    public boolean isShared() {
        return shared;
    }

    Object getStoredProcedureLock() {
        return storedProcedureLock;
    }

    /**
     * Sharing of the connection has begun, upgrade our statement cache
     * so it is thread-safe.
     * @param transactionMonitor The current TransactionMonitor.
     */
    public synchronized void makeThreadSafe(TransactionMonitor transactionMonitor) {
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("makeThreadSafe(): " + this);
        }

        this.transactionMonitor = transactionMonitor;
        // The statement manager is swapped for a thread-safe one because several method contexts
        // may now use this connection at the same time.
        statementManager = BasicStatementManager.toThreadSafe(statementManager);

        shared = true;
    }

    /**
     * Sharing of the connection has stopped, return the statement cache
     * to the normal, non-thread-safe version.
     */
    public synchronized void removeThreadSafe() {

        // must not be called while a transaction is active
        assert !_isTransactionActive();

        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("removeThreadSafe(): " + this);
        }

        transactionMonitor = null;
        statementManager = BasicStatementManager.toNonThreadSafe(statementManager);

        shared = false;
    }

    private WTConnection() {
        // cache the statement manager for this connection
        statementManager = (StatementManager)DataServiceFactory.getDefault().
                get(StatementManager.class);

        if (STATEMENT_CACHE_LOGGER.isDebugEnabled()) {
            STATEMENT_CACHE_LOGGER.debug("WTConnection(): statementManager=" +
                    statementManager.getClass().getName());
        }

    }

    /**
     * Creates a new connection from the data source of the given pds and
     * connects it.
     *
     * @param pds The Persistable Data source that "contains" the pool
     *            of connections.
     * @exception ConnectionException An error occurred connecting.
     */
    public WTConnection(PDSIfc pds)
    throws ConnectionException {

        this();
        this.pds = pds;

        // The stage counter tracks how far construction got. If connect fails, the JDBC connection
        // obtained here is closed before the exception propagates, so a half-built instance never
        // holds a database connection.
        int stage = 0;
        try {
            datastoreConnection = pds.getDataSource().getConnection();;
            stage = 1;
        } catch (SQLException e) {
            throw new ConnectionException(e);
        }

        try {
            connect(true);
            stage = 2;
        } finally {
            if (stage < 2 /*initialization failed*/) {
                LOGGER.error("WTConnection() initialization failed.");

                if (datastoreConnection != null) {
                    LOGGER.error("WTConnection() closing partially initialized connection.");
                    try {
                        datastoreConnection.close();
                    } catch (SQLException e) {
                        LOGGER.error("WTConnection() exception closing connection", e);
                    }
                }
            }
        }
        touch();
    }

    /**
     * Creates a new connection wrapping an existing database connection
     * and connects it.
     *
     * @param pds The Persistable Data source that "contains" the pool
     *            of connections.
     * @param datastoreConnection The existing database connection.
     * @param transactionMonitor The existing transaction monitor.
     * @exception ConnectionException An error occurred connecting.
     */
    public WTConnection(PDSIfc pds, Connection datastoreConnection,
            TransactionMonitor transactionMonitor)
    throws ConnectionException {

        this();
        this.pds = pds;
        this.datastoreConnection = datastoreConnection;
        this.transactionMonitor = transactionMonitor;

        connect(true);
        touch();
    }

    /**
     * Initializes the connection: sets the owner (on the first call),
     * records the session id, registers the connection with the JMX
     * connection monitor, invokes the pds initializeConnection method and
     * initializes the statement manager for this connection.
     *
     * @param initial true, when this called first time from the constructor
     */
    private void connect(boolean initial)
    throws ConnectionException {

        LOGGER.trace("connect() enter");

        try {

            if (initial) {
                // Set owner
                setOwner(MethodContext.getContext().getId());
            }

            // Set session id
            Object sessionId = pds.getSessionId(this);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("connect(): initial=" + initial + " sessionId=" + sessionId);
            }

            if (info == null) {
                info = new ConnectionInfo();
            }
            if (sessionId != null) {
                info.addSessionId(sessionId);
            }

            // Register with the connection monitor
            ConnectionPoolMonitor.getInstance().addConnection(info);

            // Initialize the data model.
            pds.initializeConnection(this);

            // Commit the changes
            datastoreConnection.commit();

            statementManager.initializeConnection(this);
        } catch(WTException we) {
            throw new ConnectionException(we);
        } catch(Exception e) {
            throw new ConnectionException(e);
        } finally {
            // The owners are always cleared, even on success, so a fresh connection starts with no
            // owner. Callers such as reconnect add the owner afterwards.
            clearOwners();
        }

        LOGGER.trace("exit  connect()");
    }


    /**
     * Disconnects the connection from the datastore.
     */
    public void disconnect()
    throws ConnectionException {

        LOGGER.trace("Enter disconnect");

        // An unowned connection is allowed here so that pool cleanup can disconnect connections
        // that have no current owner.
        checkOwner(true);
        
        // Free all temporary tables so they can be reused.
        freeTempTables();
        

        Exception exception = null;

        // Some sort of cleanup from the Persistable Data Source...
        try {
            pds.closeConnection(this);
        } catch(WTException e) {
            // Nothing we can do here.  Just save the exception,
            // but cleanup as much as possible...
            exception = e;
        }

        // If we're still in a transaction for this connection then rollback
        // whatever we left pending.

        if(_isTransactionActive()) {
        	try {
                if( !datastoreConnection.isClosed() ) {
                    LOGGER.info("disconnect rolling back transaction");
                    datastoreConnection.rollback();
                } else {
                    LOGGER.info("disconnect skip rollback - datastoreConnection is closed");
                }
            } catch(SQLException e) {
                // Nothing we can do here.  Just save the exception,
                // but cleanup as much as possible...
                LOGGER.warn("disconnect exception rolling back transaction: ", e);
                if(exception == null) {
                    exception = e;
                }
            }
        }

        statementManager.clear();

        if(datastoreConnection != null) {
            try {
                LOGGER.info("disconnect closing connection");
                datastoreConnection.close();
            } catch(SQLException e) {
                // Nothing we can do here.  Just save the exception,
                // but cleanup as much as possible...
                LOGGER.warn("disconnect exception closing connection: ", e);
                if(exception == null) {
                    exception = e;
                }
            }

            // Unregister the connection with the JMX connection monitor
            ConnectionPoolMonitor.getInstance().removeConnection(info);
        }

        // Throw our exception, once we have completely cleaned up.
        if(exception != null) {
            throw new ConnectionException(exception);
        }

        LOGGER.trace("Exit  disconnect");
    }

    /**
     * Returns the PDSIfc associated with the connection.
     *
     * @return the PDSIfc associated with the connection.
     */
    public PDSIfc getPds() {
        return pds;
    }

    /**
     * Disconnects from the datastore, and then reconnects.
     *
     * @exception PersistenceException An error occurred in the initialize connection
     *        method or while reconnecting.
     */
    public void reconnect()
    throws PersistenceException {

        checkOwner();
        
        // Free all temporary tables so they can be reused.
        freeTempTables();

        synchronized (this) {
            // Rollback any data that might already be in this transaction.  We
            // will suppress any exceptions experienced during the rollback and
            // proceed with the reconnect.

            if(isTransactionActive()) {
                try {
                    if( !datastoreConnection.isClosed() ) {
                        LOGGER.info("reconnect rolling back transaction");
                        datastoreConnection.rollback();
                    } else {
                        LOGGER.info("reconnect skip rollback - datastoreConnection is closed");
                    }
                } catch(SQLException e) {
                    LOGGER.warn("reconnect exception rolling back transaction: ", e);
                }
    
                // Dropping the monitor keeps disconnect from rolling back a second time on the
                // same connection.
                transactionMonitor = null;
            }

            try {
                // disconnect clears the statement cache and closes the old JDBC connection before
                // a new one is taken from the data source.
                disconnect();
            } catch(ConnectionException e) {
                // Nothing we can do here, just try to reconnect.
            }
    
            try {
                datastoreConnection = pds.getDataSource().getConnection();
            } catch(SQLException sqlEx) {
                throw new ConnectionException(sqlEx);
            }
    
            connect(false);
        }

        // The owner must be added after connect() has cleared the owners so
        // that the current method context is a valid owner.
        
        addOwner(MethodContext.getContext().getId());
    }

    /**
     * Returns the underlying JDBC connection.
     */
    public Connection getConnection() {
        checkOwner();
        
        logStackTrace("getConnection", true);
        
        return datastoreConnection;
    }
    
    
    static void logStackTrace( String methodName, boolean isDebug) {

        if (LOGGER.isDebugEnabled()) {
            Throwable throwable = new Throwable();
            StackTraceElement[] callStackData = throwable.getStackTrace();
            int callStackDataLength = (callStackData == null) ? 0 :
                                                    callStackData.length;
            // Index 0 is this method and index 1 is its direct caller (getConnection, hold or
            // release), so index 2 is the code that called that public method.
            String className = (callStackDataLength > 2) ?
                                  callStackData[2].getClassName() : null;
            if (className != null) {
                boolean shouldLog = true;
                // log only if call is outside persistence packages
                final String[] packages = {"wt.pom", "wt.pds", "wt.fc.jmx"};
                for (int i = 0; i<packages.length; i++) {
                    if (className.startsWith(packages[i])) {
                        LOGGER.trace(methodName +
                                     "() called from persistence package: " +
                                     className);
                        shouldLog = false;
                        break;
                    }
                }
                if (shouldLog) {
                    String message = methodName + "() called";
                    if (isDebug) {
                        LOGGER.debug(message, throwable);
                    }
                    else {
                        LOGGER.trace(message, throwable);
                    }
                }
            }
            else {
                LOGGER.trace(methodName + "() called with no stack info");
            }
        }
    }

    /**
     * Creates a new TransactionManager.
     * @return The created TransactionManager.
     */
    public static TransactionManager newTransactionManager() {
        return (TransactionManager) DataServiceFactory.getDefault().get(
            TransactionManager.class, DEFAULT_TRANSACTION_SELECTOR);
    }

    /**
     * Returns an existing TransactionMonitor, or creates a new one
     * if it doesn't yet exist.
     *
     * @return The transaction monitor.
     */
    public TransactionMonitor getTransactionMonitor() {

        checkOwner();

        // The monitor is created lazily, so _isTransactionActive reports false until the first
        // call to this method.
        if(transactionMonitor == null) {
            // Create a new transaction manager for this transaction monitor.
            TransactionManager transactionManager = newTransactionManager();

            transactionMonitor = new BasicTransactionMonitor(transactionManager);
        }

        return transactionMonitor;
    }

    /**
     * Returns the ConnectionInfo associated with this connection.
     * @return The ConnectionInfo.
     */
    public ConnectionInfo getInfo() {
        return info;
    }

    /**
     * Determines if there is an active transaction for the connection.
     */
    public boolean isTransactionActive() {
        checkOwner();
        return _isTransactionActive();
    }

    /**
     * Determines if the connection is active or not.  Active means it is held
     * or is in the middle of a transaction.
     *
     * @return true if the connection is active or false otherwise.
     */
    public boolean isActive() {
        int get = holdCount.get();
        // isTransactionActive calls checkOwner, so isActive throws when it is called from a
        // context that does not own the connection.
        boolean transactionActive = isTransactionActive();

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("isActive(): holdCount=" + get + " transaction=" + transactionActive);
        }

        return get > 0 || transactionActive;
    }

    /**
     * Frees all statements from the cache.
     * @param force When true, the statement cache is cleared before the
     * connection is freed.
     */
    void freeStatementCache(boolean force) {
        checkOwner(true);

        if(force) {
            statementManager.clear();
        }

        statementManager.freeConnection(this);
    }

    /**
     * Informs the connection that the caller would like to hang on to it and will
     * only release it explicitly with a call to release.
     */
    public void hold() {
        logStackTrace("hold", false);
        holdCount.getAndIncrement();
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("Holding connection:                " + this);
        }
    }

    /**
     * Signals that the caller will no longer be holding onto the connection.
     */
    public void release() {
        logStackTrace("release", false);
        // Extra release calls are clamped to zero so a stray release cannot make the hold count
        // negative and hide a later hold.
        if(holdCount.decrementAndGet() < 0) {
            holdCount.set(0);
            LOGGER.warn("Mismatch in hold/release calls");
        }
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("Releasing connection:              " + this);
        }
    }

     public void releaseAll() {
         logStackTrace("releaseAll", false);
         holdCount.set(0);
     }

    /**
     * Returns a string representation of this connection including
     * the session id associated with it.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getName()).append("{id=").
            append(System.identityHashCode(this)).
            append(",sessionId=").append(info == null ? "null" : (Object) info.getCurrentSessionId()).
            append(",activeCount=").append(holdCount).
            append("}");

        return sb.toString();
    }

    // Public methods related to statement caching

    public PreparedStatement prepareStatement(String sql)
        throws SQLException
    {
        // A value of -1 leaves the driver's fetch size unchanged.
        return prepareStatement(sql, -1 /* use default fetch size */ );
    }

    public PreparedStatement prepareStatement(String sql, int fetchSize)
        throws SQLException
    {
        checkOwner();

        PreparedStatement statement =
                statementManager.prepare(this, sql, false);

        // Every prepared statement counts as a hold, which keeps isActive true until freeStatement
        // decrements the count again. Each prepare must therefore be paired with exactly one
        // freeStatement.
        holdCount.getAndIncrement();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Using statement from connection:   " + this);
        }

        if (statement != null) {
            if (fetchSize != -1/*use default fetch size*/) {
                statement.setFetchSize(fetchSize);
            }
        }

        return statement;
    }

    public CallableStatement prepareCall(String sql)
        throws SQLException
    {
        checkOwner();

        CallableStatement statement = (CallableStatement)
                statementManager.prepare(this, sql, true);

        holdCount.getAndIncrement();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Using statement from connection:   " + this);
        }

        return statement;
    }

    public void freeStatement(String sql, PreparedStatement statement,
            boolean
            isStoredProcedure) {
        freeStatement(sql, statement, isStoredProcedure, true);
    }

    public void freeStatement(String sql, PreparedStatement statement,
            boolean
            isStoredProcedure, boolean cache) {

        // A caller that does not own the connection gets an early return. The finally block still
        // runs, so the hold count is decremented and the statement is handed back to the manager
        // as uncached and not a stored procedure. The flags are reset first so that the finally
        // block sees those values.
        try {
            checkOwner();
        }
        catch (Exception ex) {
            isStoredProcedure = false;
            cache = false;
            return;
        }
        finally
        {
            if (statement != null) {
                holdCount.decrementAndGet();
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Freeing statement from connection: " + this);
                }
                try
                {
                    statementManager.free(sql, statement, isStoredProcedure,
                            cache);
                }
                catch (SQLException ex1)
                {
                }
            }

        }
    }

    public void notifyCreate(Class clazz) throws WTException {
        EmptyTableManager.getEmptyTableManager().removeClassName(clazz.getName());
    }

    public void notifyUpdate(Class clazz) throws PersistenceException {
        PersistentObjectManager.getTransactionManager().
            removeEntriesFromCache(clazz.getName());
    }

    public void notifyDelete(Class clazz) throws PersistenceException {
        PersistentObjectManager.getTransactionManager().
            removeEntriesFromCache(clazz.getName());
    }

    public void notifyUpdate(Class clazz, long[] ids)
        throws PersistenceException
    {
        // A null ids array throws a NullPointerException, and an empty array does nothing.
        for (int i = 0; i < ids.length; i++) {
            PersistentObjectManager.getTransactionManager().removeEntryFromCache(
                new ObjectIdentifier(clazz, ids[i]));
        }
    }

    public void notifyDelete(Class clazz, long[] ids)
        throws PersistenceException
    {
        for(int i = 0; i < ids.length; i++) {
            PersistentObjectManager.getTransactionManager().removeEntryFromCache(
                new ObjectIdentifier(clazz, ids[i]));
        }
    }

    /**
     * Internal method to check if the transaction is active or not.
     */
    private synchronized boolean _isTransactionActive() {
        return transactionMonitor == null ?
                false : transactionMonitor.isTransactionActive();
    }

    static {
        // Each configured threshold value i becomes level i. For example, "100, 1000" gives level
        // 0 for 100 and level 1 for 1000. The name arrays are sized by
        // TEMP_TABLE_ARRAY_SIZE_NUMBER_OF_THRESHOLD, so listing more values than that throws
        // ArrayIndexOutOfBoundsException while the class is loading.
        String[] thresoldValues = WTStringUtilities.toArray(DBProperties.TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES, ",");
        int size = thresoldValues == null ? 0 : thresoldValues.length;
        for(int i = 0; i < size; i++) {
            int v = Integer.parseInt(thresoldValues[i].trim());
            TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES[i] = v;
            TEMP_TSABLE_THRESHOLD_LEVEL.put(v, i);
            for(int j = 0; j < DBProperties.TEMP_TABLE_NUMBER_PER_THRESHOLD; j++) {
                //NUMBER temp table names
                NUMBER_TEMP_TABLE_NAMES[i][j] = new StringBuilder().append(AbstractTempTableArrayBindOptimizationProcessor.TEMP_TABLE_NAME_PREFIX).append("_").append("NUMBER").append("_").append(j).append("_").append(TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES[i]).toString();
                //STRING temp table names
                STRING_TEMP_TABLE_NAMES[i][j] = new StringBuilder().append(AbstractTempTableArrayBindOptimizationProcessor.TEMP_TABLE_NAME_PREFIX).append("_").append("STRING").append("_").append(j).append("_").append(TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES[i]).toString();
                //TIMESTAMP temp table names
                TIMESTAMP_TEMP_TABLE_NAMES[i][j] = new StringBuilder().append(AbstractTempTableArrayBindOptimizationProcessor.TEMP_TABLE_NAME_PREFIX).append("_").append("TIMESTAMP").append("_").append(j).append("_").append(TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES[i]).toString();
            }
        }
    }

    /**
     * Returns the name of a free temp table of the given type and threshold,
     * creating the table if needed.
     *
     * @param sqlType The type of the temp table to open.
     * @param thresholdValue The threshold level of the temp table to open
     * corresponding to DBProperties.TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES.
     * @return The name of the table, or null if none is available.
     */
    public String getPooledTempTableName(int sqlType, int thresholdValue)
    throws SQLException, WTException {
        final String uniqueName;
            // Each column type keeps its own per-threshold slot array under that cache's own lock,
            // so two callers can never claim the same slot. The first slot that is either free
            // (TRUE) or never created (null) wins and is marked FALSE (occupied) before the lock
            // is released. When all slots are FALSE the loop finds nothing and null is returned.
            if (sqlType == java.sql.Types.VARCHAR) {
                int type = java.sql.Types.VARCHAR;
                synchronized(STRING_TEMP_TABLES_CACHE) {
                    Boolean[] values = STRING_TEMP_TABLES_CACHE.get(thresholdValue);
                    if(values == null) {
                        values = new Boolean[DBProperties.TEMP_TABLE_NUMBER_PER_THRESHOLD];
                        STRING_TEMP_TABLES_CACHE.put(thresholdValue, values);
                    }
                    int length = DBProperties.TEMP_TABLE_NUMBER_PER_THRESHOLD;
                    String name = null;
                    for(int i = 0; i < length; i++) {
                        if(values[i] != null && values[i]) {
                            // The threshold must be one of the configured values, because
                            // TEMP_TSABLE_THRESHOLD_LEVEL.get returns null for any other value and
                            // unboxing that null throws a NullPointerException.
                            name = STRING_TEMP_TABLE_NAMES[TEMP_TSABLE_THRESHOLD_LEVEL.get(thresholdValue)][i];
                            values[i] = Boolean.FALSE;
                            break;
                        } else if(values[i] == null) {
                            name = STRING_TEMP_TABLE_NAMES[TEMP_TSABLE_THRESHOLD_LEVEL.get(thresholdValue)][i];
                            // The table is created while the cache lock is held, so a concurrent
                            // caller cannot create the same name twice. If the create fails, the
                            // slot stays null and the next caller retries the create.
                            createTempTable(name, type);
                            values[i] = Boolean.FALSE;
                            break;
                        }
                    }
                    uniqueName = name;
                }
            } else if (sqlType == java.sql.Types.BIGINT) {
                int type = java.sql.Types.BIGINT;
                synchronized(NUMBER_TEMP_TABLES_CACHE) {
                    Boolean[] values = NUMBER_TEMP_TABLES_CACHE.get(thresholdValue);
                    if(values == null) {
                        values = new Boolean[DBProperties.TEMP_TABLE_NUMBER_PER_THRESHOLD];
                        NUMBER_TEMP_TABLES_CACHE.put(thresholdValue, values);
                    }
                    int length = DBProperties.TEMP_TABLE_NUMBER_PER_THRESHOLD;
                    String name = null;
                    for(int i = 0; i < length; i++) {
                        if(values[i] != null && values[i]) {
                            name = NUMBER_TEMP_TABLE_NAMES[TEMP_TSABLE_THRESHOLD_LEVEL.get(thresholdValue)][i];
                            values[i] = Boolean.FALSE;
                            break;
                        } else if(values[i] == null) {
                            name = NUMBER_TEMP_TABLE_NAMES[TEMP_TSABLE_THRESHOLD_LEVEL.get(thresholdValue)][i];
                            createTempTable(name, type);
                            values[i] = Boolean.FALSE;
                            break;
                        }
                    }
                    uniqueName = name;
                }
            } else if (sqlType == java.sql.Types.TIMESTAMP) {
                synchronized(TIMESTAMP_TEMP_TABLES_CACHE) {
                    int type = java.sql.Types.TIMESTAMP;
                    Boolean[] values = TIMESTAMP_TEMP_TABLES_CACHE.get(thresholdValue);
                    if(values == null) {
                        values = new Boolean[DBProperties.TEMP_TABLE_NUMBER_PER_THRESHOLD];
                        TIMESTAMP_TEMP_TABLES_CACHE.put(thresholdValue, values);
                    }
                    int length = DBProperties.TEMP_TABLE_NUMBER_PER_THRESHOLD;
                    String name = null;
                    for(int i = 0; i < length; i++) {
                        if(values[i] != null && values[i]) {
                            name = TIMESTAMP_TEMP_TABLE_NAMES[TEMP_TSABLE_THRESHOLD_LEVEL.get(thresholdValue)][i];
                            values[i] = Boolean.FALSE;
                            break;
                        } else if(values[i] == null) {
                            name = TIMESTAMP_TEMP_TABLE_NAMES[TEMP_TSABLE_THRESHOLD_LEVEL.get(thresholdValue)][i];
                            createTempTable(name, type);
                            values[i] = Boolean.FALSE;
                            break;
                        }
                    }
                    uniqueName = name;
                }
            } else {
                uniqueName = null;
            }
        return uniqueName == null ? null : uniqueName;
    }

    public void createTempTable(String tableName, int type)
    throws SQLException, WTException {
        try (Statement statement = datastoreConnection.createStatement()) {
            StringBuffer sb = new StringBuffer();
            DATASTORE.buildCreateTemporaryTableDDL(
                    tableName, new String[]{AbstractTempTableArrayBindOptimizationProcessor.TEMP_TABLE_COLUMN_NAME}, new int[]{type}, null, DBProperties.IN_CLAUSE_BIND_OPTIMIZATION_TEMP_TABLE_USE_PRIMARY_KEY ? AbstractTempTableArrayBindOptimizationProcessor.TEMP_TABLE_COLUMN_NAME : null, sb);
            String stmt = sb.toString();
            if (SQL_LOGGER.isInfoEnabled()) {
                SQL_LOGGER.info("Create Statement=" + stmt);
            }
            if (DBProperties.TRACE_TIMING_ENABLED) {
                TraceTimingHelper.addBeginEntry(CLASSNAME, "DB CREATE", stmt);
            }
            try {
                statement.executeUpdate(stmt);
            }
            finally
            {
                if (DBProperties.TRACE_TIMING_ENABLED) {
                    TraceTimingHelper.addEndEntry(CLASSNAME, "DB CREATE", null);
                }
            }
        }
    }

    public void releaseTempTable(String tableFullName) {
        // This relies on the name layout built in the static block, prefix_TYPE_index_threshold.
        // For example, with a threshold of 100, slot 2 of the NUMBER tables is
        // "<prefix>_NUMBER_2_100", so info[1] is NUMBER, info[2] is 2 and info[3] is 100. If the
        // prefix itself contained "_", every position would shift.
        String[] info = WTStringUtilities.toArray(tableFullName, "_");
        Boolean[] values = null;
        switch (info[1]) {
            case "NUMBER":
                values = NUMBER_TEMP_TABLES_CACHE.get(Integer.parseInt(info[3]));
                break;
            case "STRING":
                values = STRING_TEMP_TABLES_CACHE.get(Integer.parseInt(info[3]));
                break;
            case "TIMESTAMP":
                values = TIMESTAMP_TEMP_TABLES_CACHE.get(Integer.parseInt(info[3]));
                break;
        }
        // The entry is null when freeTempTables cleared the caches after the name was handed out.
        // The release is then dropped, and the slot is treated as not created the next time it is
        // requested.
        if(values != null) {
            values[Integer.parseInt(info[2])] = Boolean.TRUE;
        }
    }
    
    public void reinitializeTempTable(String tableFullName) {
        String[] info = WTStringUtilities.toArray(tableFullName, "_");
        Boolean[] values = null;
        switch (info[1]) {
            case "NUMBER":
                values = NUMBER_TEMP_TABLES_CACHE.get(Integer.parseInt(info[3]));
                // Setting the slot to null rather than TRUE makes the next getPooledTempTableName
                // call create the table again. If the cache was cleared first, values is null and
                // this line throws a NullPointerException.
                values[Integer.parseInt(info[2])] = null;
                break;
            case "STRING":
                values = STRING_TEMP_TABLES_CACHE.get(Integer.parseInt(info[3]));
                values[Integer.parseInt(info[2])] = null;
                break;
            case "TIMESTAMP":
                values = TIMESTAMP_TEMP_TABLES_CACHE.get(Integer.parseInt(info[3]));
                values[Integer.parseInt(info[2])] = null;
                break;
        }
    }

    /**
     * Clearing the caches marks every table as not created, so each name will be created again on
     * first use after a reconnect.
     */
    public void freeTempTables() {
        STRING_TEMP_TABLES_CACHE.clear();
        NUMBER_TEMP_TABLES_CACHE.clear();
        TIMESTAMP_TEMP_TABLES_CACHE.clear();
    }
    
    protected void startTransaction() throws PersistenceException {}

    protected void commitTransaction()
        throws PersistenceException {
        
        if (DBProperties.TRACE_TIMING_ENABLED) {
            TraceTimingHelper.addBeginEntry(CLASSNAME, "DB COMMIT", null);
        }
        try {
            try {
                datastoreConnection.commit();
            }
            finally {
                if (DBProperties.TRACE_TIMING_ENABLED) {
                    TraceTimingHelper.addEndEntry(CLASSNAME, "DB COMMIT", null);
                }
            }
        } catch ( SQLException s ) {
            // handleException converts the SQL error into the exception that is thrown.
            // completeTransaction is skipped, so the time of the last transaction is not updated.
            throw getPds().handleException(this, s);
        }
        completeTransaction();
    }
    /**
     * The flag is set only while handleException runs for a failed rollback. Any rollback it
     * triggers on this connection therefore returns at once instead of failing again, and the flag
     * is reset in the finally block.
     */
    private boolean rollbackException = false; //avoid cascade rollback exception which can occur in the event of connection loss

    protected void rollbackTransaction()
        throws PersistenceException {
        if( rollbackException ) {
            LOGGER.info("rollbackTransaction() skipping rollback due to previouse rollback exception");
            return;
        }

        try {
            if (DBProperties.TRACE_TIMING_ENABLED) {
                TraceTimingHelper.addBeginEntry(CLASSNAME, "DB ROLLBACK", null);
            }
            try {
                datastoreConnection.rollback();
            } finally {
                if (DBProperties.TRACE_TIMING_ENABLED) {
                    TraceTimingHelper.addEndEntry(CLASSNAME, "DB ROLLBACK", null);
                }
            }
        } catch ( SQLException s ) {
            rollbackException = true;
            try
            {
                throw getPds().handleException(this, s);
            }
            finally
            {
                rollbackException = false;
            }
        }
    }
    
}
