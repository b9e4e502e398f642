/*
 * Reuses prepared and callable statements per datastore connection. prepare takes a kept statement
 * out of that connection's cache by SQL and kind, or prepares a new one, and counts each hand-out.
 * free then either puts the statement back, evicting least recently used ones beyond the size
 * limit, or closes it. The two maps have no locking of their own, so several threads must go
 * through the synchronized wrapper. A statement leaves the cache while handed out, so it must be
 * freed before prepare can return it again.
 */
package wt.pom;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Statement manager that keeps, per datastore connection, up to wt.pom.statementCacheSize freed
 * statements by their SQL, dropping the least recently used. A statement is closed instead of
 * kept once it was used wt.pom.cachedStatementReuseLimit times. It is not thread-safe; see
 * {@link #toThreadSafe(StatementManager)} for a connection shared by several threads.
 */
public class BasicStatementManager implements StatementManager {

    /**
     * Logs statement reuse at trace level and failed closes at debug level.
     */
    private static final Logger LOGGER = LogR.getLogger(DBProperties.POM_STATEMENT_CACHE_LOGGER_NAME);

    /** Kept statements by connection, each by SQL key, in least recently used order. */
    private final Map<Connection, LinkedHashMap<String, PreparedStatement>> caches =
            new HashMap<Connection, LinkedHashMap<String, PreparedStatement>>();

    /** Number of uses of each statement handed out. */
    private final Map<PreparedStatement, Integer> uses = new IdentityHashMap<PreparedStatement, Integer>();

    /**
     * The prefix keeps the two kinds apart: "x" is stored as "C:x" when callable and "P:x"
     * otherwise, so a plain statement is never handed out for a call or the reverse.
     */
    private static String key(String sql, boolean callable) {
        return (callable ? "C:" : "P:") + sql;
    }

    private LinkedHashMap<String, PreparedStatement> getCache(Connection connection) {
        LinkedHashMap<String, PreparedStatement> cache = caches.get(connection);
        if (cache == null) {
            // With access order set to true, each put moves its entry to the end, so iteration
            // starts at the least recently used statement, which is what the eviction loop in free
            // drops.
            cache = new LinkedHashMap<String, PreparedStatement>(16, 0.75f, true);
            caches.put(connection, cache);
        }
        return cache;
    }

    @Override
    public void initializeConnection(WTConnection connection) throws SQLException {
        getCache(connection.getConnection());
    }

    @Override
    public PreparedStatement prepare(WTConnection connection, String sql, boolean callable) throws SQLException {
        Connection datastoreConnection = connection.getConnection();
        // The statement is removed rather than read, so two prepares of the same SQL on one
        // connection before a free get two different statements.
        PreparedStatement statement = getCache(datastoreConnection).remove(key(sql, callable));
        if (statement != null) {
            // Clears the bound values left from the statement's previous use.
            statement.clearParameters();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("prepare(): reuse sql=" + sql);
            }
        } else {
            statement = callable ? datastoreConnection.prepareCall(sql) : datastoreConnection.prepareStatement(sql);
        }
        Integer count = uses.get(statement);
        // The count starts at 1 on the first hand-out and grows on each reuse. The identity map
        // keys on the object itself, not on equals.
        uses.put(statement, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        return statement;
    }

    @Override
    public void free(String sql, PreparedStatement statement, boolean callable, boolean cache) throws SQLException {
        Integer count = uses.get(statement);
        // With a limit of 3, the third free sees a count of 3, and 3 < 3 fails, so the statement
        // is closed. A limit of 0 or less never closes, a cache size of 0 keeps nothing, and a
        // missing count is kept.
        boolean keep = cache && sql != null && DBProperties.STATEMENT_CACHE_SIZE > 0
                && (DBProperties.CACHED_STATEMENT_REUSE_LIMIT <= 0 || count == null
                    || count.intValue() < DBProperties.CACHED_STATEMENT_REUSE_LIMIT);
        if (!keep) {
            uses.remove(statement);
            // Unlike the close helper, an SQLException from this close reaches the caller.
            statement.close();
            return;
        }
        LinkedHashMap<String, PreparedStatement> statements = getCache(statement.getConnection());
        PreparedStatement previous = statements.put(key(sql, callable), statement);
        // A different statement kept under the same key is closed so it is not left open outside
        // the map; the identity check keeps a statement freed twice from closing itself.
        if (previous != null && previous != statement) {
            close(previous);
        }
        // For example, with a size of 2 and A, then B kept, freeing C drops and closes A.
        while (statements.size() > DBProperties.STATEMENT_CACHE_SIZE) {
            Iterator<PreparedStatement> eldest = statements.values().iterator();
            PreparedStatement dropped = eldest.next();
            eldest.remove();
            close(dropped);
        }
    }

    @Override
    public void freeConnection(WTConnection connection) {
        // Only kept statements are closed here. Statements still handed out are not in the map.
        LinkedHashMap<String, PreparedStatement> statements = caches.remove(connection.getConnection());
        if (statements != null) {
            for (PreparedStatement statement : statements.values()) {
                close(statement);
            }
        }
    }

    @Override
    public void clear() {
        for (LinkedHashMap<String, PreparedStatement> statements : caches.values()) {
            for (PreparedStatement statement : statements.values()) {
                close(statement);
            }
        }
        caches.clear();
        // Counts of statements still handed out are dropped too, so when such a statement is freed
        // it counts as unused and is kept.
        uses.clear();
    }

    /**
     * Errors are only logged, so one failing close does not stop the loops that call this.
     */
    private void close(PreparedStatement statement) {
        uses.remove(statement);
        try {
            statement.close();
        } catch (SQLException e) {
            LOGGER.debug("close(): " + e);
        }
    }

    /**
     * @return a manager that serializes the calls to the given one (the given one if it is already)
     */
    public static StatementManager toThreadSafe(StatementManager manager) {
        // The instanceof check stops a manager from being wrapped twice.
        return (manager instanceof ThreadSafeStatementManager) ? manager : new ThreadSafeStatementManager(manager);
    }

    /**
     * @return the manager wrapped by {@link #toThreadSafe(StatementManager)}, or the given one
     */
    public static StatementManager toNonThreadSafe(StatementManager manager) {
        return (manager instanceof ThreadSafeStatementManager) ? ((ThreadSafeStatementManager) manager).manager : manager;
    }

    /**
     * Every call locks this wrapper, so calls through one wrapper run one at a time. The wrapped
     * manager is not locked when it is called directly.
     */
    private static class ThreadSafeStatementManager implements StatementManager {

        private final StatementManager manager;

        ThreadSafeStatementManager(StatementManager manager) {
            this.manager = manager;
        }

        @Override
        public synchronized void initializeConnection(WTConnection connection) throws SQLException {
            manager.initializeConnection(connection);
        }

        @Override
        public synchronized PreparedStatement prepare(WTConnection connection, String sql, boolean callable) throws SQLException {
            return manager.prepare(connection, sql, callable);
        }

        @Override
        public synchronized void free(String sql, PreparedStatement statement, boolean callable, boolean cache) throws SQLException {
            manager.free(sql, statement, callable, cache);
        }

        @Override
        public synchronized void freeConnection(WTConnection connection) {
            manager.freeConnection(connection);
        }

        @Override
        public synchronized void clear() {
            manager.clear();
        }
    }
}
