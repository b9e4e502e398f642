package wt.pom;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import wt.fc.jmx.ConnectionPoolMonitor;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.POMHandlerIfc;
import wt.pds.SQLDatabasePds;
import wt.util.TraceTimingHelper;
import wt.util.WrappedSocket;

/**
 * Connection pool backed by blocking queues.  Keeps a minimum number of
 * open pooled connections, holds up to the soft limit of extra connections
 * in a second queue, and creates unpooled connections up to the hard limit
 * when no other connection can be obtained.
 */
public class BlockingQueueConnectionPool implements POMHandlerIfc {

    public static final String CLASSNAME = BlockingQueueConnectionPool.class.getName();

    private PersistentObjectManager pom = null;
    private volatile int totalCount = 0;
    private volatile int unpooledCount = 0;

    //thread-safe
    private volatile ArrayBlockingQueue<WTConnection> pooledConnections = null;
    private volatile ArrayBlockingQueue<WTConnection> softConnections = null;

    private static final Object TOTAL_COUNT_LOCK = new Object();
    private static final Object UNPOOLED_COUNT_LOCK = new Object();
    private static final Logger log = LogR.getLogger("wt.pom.connection");

    /**
     * interface method from POMHandlerIfc, creates the persistent object manager on first use.
     */
    public synchronized POMIfc getPom() throws POMInitException {
        if (pom == null) {
            pom = new PersistentObjectManager();
        }
        return pom;
    }


    /**
     * interface method from POMHandlerIfc, get a connection.
     * Gets a connection from the pool, or makes a new one if
     * there are not enough existing connections.
     */
    public WTConnection getConnection() throws PersistenceException {
        if (SQLDatabasePds.isShutDown()) {
            throw new ConnectionException();
        }
        WTConnection connection = null;

        if (DBProperties.TRACE_TIMING_ENABLED) {
            TraceTimingHelper.addBeginEntry(CLASSNAME, "getConnection", null);
        }

        // Cheap unsynchronized check on the volatile field; initialize repeats it under the lock
        // so the pool is built only once.
        if (pooledConnections == null) {
            this.initialize();
        }

        try {
            // retry until a connection is obtained
            while (connection == null) {
                connection = this.getConnectionSoft();  //waits on the pool up to the configured wait time

                // Hard connections are counted in unpooledCount, not totalCount, so they never
                // count against MAX_DB_CONNECTIONS.
                if (connection == null && unpooledCount < DBProperties.DB_CONNECTION_HARD_LIMIT) {
                    connection = this.getConnectionSoft();  //waits on the pool up to the configured wait time
                    if (connection == null) {
                        synchronized (UNPOOLED_COUNT_LOCK) {
                            // Rechecked under the lock because another thread may have taken the
                            // last hard slot since the unlocked test.
                            if (unpooledCount < DBProperties.DB_CONNECTION_HARD_LIMIT) {
                                connection = pom.connect();
                                unpooledCount++;
                                if (log.isInfoEnabled()) {
                                    log.info("getConnection() new hard connection: " + unpooledCount);
                                }
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new DatastoreException(e);
        }

        // Marks the connection as owned by the current method context; freeConnection checks this
        // owner before releasing.
        connection.setOwner(MethodContext.getContext().getId());
        connection.touch();
        ConnectionPoolMonitor.getInstance().connectionObtained(connection);

        if (DBProperties.TRACE_TIMING_ENABLED) {
            TraceTimingHelper.addEndEntry(CLASSNAME, "getConnection", connection.getInfo());
        }

        if (log.isDebugEnabled()) {
            log.debug("BlockingQueueConnectionPool.getConnection(): connection=" + connection);
        }

        return connection;
    }


    /**
     * interface method from POMHandlerIfc, free a connection.
     * Returns the connection to the pool, or disconnects it when the pool is full.
     */
    public void freeConnection(WTConnection connection) {
        if (log.isDebugEnabled()) {
            log.debug("BlockingQueueConnectionPool.freeConnection(): connection=" + connection);
        }

        ConnectionPoolMonitor.getInstance().connectionFreed(connection);

        // Ownership is checked before any rollback or reconnect work on the connection.
        connection.checkOwner(true);

        try {
            // A connection goes back to the pool only with its transaction rolled back and its
            // socket open.
            if (connection.isTransactionActive()) {
                connection.getTransactionMonitor().rollbackTransaction();
            }
            if (connection.getConnection().isClosed()) {
                log.warn("freeConnection() connection is closed - calling reconnect.");
                connection.reconnect();
            }
        } catch (Exception e) {
            log.warn("freeConnection()", e);

            // If rollback or reconnect fails, the connection is discarded and stops counting
            // toward totalCount.
            try {
                connection.disconnect();
            } catch (Exception e1) {
                log.trace("freeConnection()", e1);
            }
            connection = null;

            synchronized (TOTAL_COUNT_LOCK) {
                totalCount--;
            }
        }

        if (connection != null) {
            // Passes true once the pooled queue already holds at least MAX_IDLE_STMT_CACHES idle
            // connections.
            connection.freeStatementCache(pooledConnections.size() >= DBProperties.MAX_IDLE_STMT_CACHES);
            connection.clearOwners();
            connection.touch();

            // The pooled queue is tried first, then the soft queue; offer never blocks and returns
            // false when the queue is full.
            boolean pooled = pooledConnections.offer(connection);

            if (pooled) {
                if (log.isDebugEnabled()) {
                    log.debug("freeConnection() returned to pool");
                }
            } else {
                pooled = softConnections != null && softConnections.offer(connection);
                if (pooled) {
                    if (log.isDebugEnabled()) {
                        log.debug("freeConnection() returned to soft pool");
                    }
                }
            }

            if (!pooled) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    log.trace("freeConnection()", e);
                }
                connection = null;

                synchronized (UNPOOLED_COUNT_LOCK) {
                    // Kept from going below zero.
                    if (unpooledCount > 0) {
                        unpooledCount--;
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug("freeConnection() pool is full: unpooledCount=" + unpooledCount);
                }
            }
        }

        // reduce the soft pool towards the expected size
        synchronized (TOTAL_COUNT_LOCK) {
            // Only soft-queue connections are closed here, and only while they are idle. The
            // target is the largest of MIN_DB_CONNECTIONS, the socket count and the active method
            // count. Example: MIN 5, sockets 3, active 8, total 12 gives a target of 8, so up to 4
            // soft connections are closed. softConnections is never null here, because totalCount
            // exceeds MIN_DB_CONNECTIONS only when MAX_DB_CONNECTIONS is larger.
            if (totalCount > DBProperties.MIN_DB_CONNECTIONS) {
                int expectedMax = Math.max(DBProperties.MIN_DB_CONNECTIONS, WrappedSocket.getNumSockets());
                if (totalCount > expectedMax) {
                    expectedMax = Math.max(expectedMax, MethodContext.getActiveCount());
                    while (totalCount > expectedMax) {
                        WTConnection possibleCon = softConnections.poll();
                        if (possibleCon == null) {
                            // Stops early when no idle soft connection is left; busy ones are
                            // trimmed on later frees.
                            break;
                        }
                        try {
                            possibleCon.clearOwners();
                            possibleCon.disconnect();
                        } catch (Exception e1) {
                            log.trace("freeConnection()", e1);
                        }
                        totalCount--;
                    }
                }
            }
        }
    }


    /**
     * interface method from POMHandlerIfc,
     * returns the total number of connections (pooled + allocated).
     */
    public int getTotalConnections() {
        return totalCount;
    }


    /* ------------------------------------------------------------------------------
     * Methods below this point are private to the connection pool
     * implementation.  They handle how connections are obtained
     * and released, how many connections are kept open and created,
     * the minimums and maximums that can be in the pool, all
     * the internal workings of the connection pool.
     * ------------------------------------------------------------------------------
     */

    /**
     * Sets up the connection pool when first retrieving a connection.
     */

    private void initialize() throws PersistenceException {
        synchronized (this) {
            // Second check under the lock so that concurrent first callers build the pool only
            // once.
            if (pooledConnections == null) {

                getPom();   //Ensure that connection stuff is created

                ArrayList connections = new ArrayList(DBProperties.MIN_DB_CONNECTIONS); //local only, so not blocking queue
                for (int c = 0; c < DBProperties.MIN_DB_CONNECTIONS; c++) {
                    WTConnection current = this.pom.connect();
                    if (log.isInfoEnabled()) {
                        log.info("initialize() new connection: " + c);
                    }
                    connections.add(current);
                }
                // Fair queue: threads blocked in poll are served in arrival order. Capacity equals
                // MIN_DB_CONNECTIONS, so it starts full.
                pooledConnections = new ArrayBlockingQueue(DBProperties.MIN_DB_CONNECTIONS, true, connections);  //blocking queue

                if (DBProperties.MAX_DB_CONNECTIONS > DBProperties.MIN_DB_CONNECTIONS) {
                    // The soft queue exists only when MAX_DB_CONNECTIONS is greater than
                    // MIN_DB_CONNECTIONS. Its capacity is the difference, so both queues together
                    // hold at most MAX_DB_CONNECTIONS.
                    softConnections = new ArrayBlockingQueue(DBProperties.MAX_DB_CONNECTIONS - DBProperties.MIN_DB_CONNECTIONS, true);  //blocking queue
                }

                // Set only after both queues exist.
                totalCount = DBProperties.MIN_DB_CONNECTIONS;
            }
        }
    }


    /**
     * Gets an open database connection, maybe one from a connection pool,
     * or creates one if that is not possible.  Will not include hard connections
     * in the decision of whether more connections are created.  Returns null
     * when the soft limit has been reached.
     */
    private WTConnection getConnectionSoft() throws PersistenceException, InterruptedException {
        WTConnection connection = null;

        // Only this poll waits, up to DB_CONNECTION_WAIT_TIME milliseconds; the soft queue poll
        // below returns at once.
        connection = pooledConnections.poll(DBProperties.DB_CONNECTION_WAIT_TIME, TimeUnit.MILLISECONDS);
        if (connection == null) {
            if (softConnections != null) {
                connection = softConnections.poll();
            }
            if (connection == null) {
                synchronized (TOTAL_COUNT_LOCK) {
                    // The count is tested and incremented under one lock, so totalCount never
                    // exceeds MAX_DB_CONNECTIONS. The logged total is the value before the
                    // increment.
                    if (totalCount < DBProperties.MAX_DB_CONNECTIONS) {
                        connection = pom.connect();
                        if (log.isInfoEnabled()) {
                            log.info("getConnectionSoft() new connection: total=" + totalCount);
                        }
                        totalCount++;
                    }
                }
            } else if (log.isInfoEnabled()) {
                log.info("getConnectionSoft() soft connection");
            }
        } else if (log.isInfoEnabled()) {
            log.info("getConnectionSoft() pooled connection");
        }
        return connection;
    }
}
