/*
 * Loads database and persistence tuning settings into public static constants. The static
 * initializer does this once, and the rest of the persistence layer reads the constants directly.
 * For each key it reads through getProperty or getServerProperty with a default, and many defaults
 * depend on the datastore type the data service factory reports. It then derives dependent values
 * from earlier ones, probes the JDBC driver version, raises a few logger levels and logs every
 * setting. getProperty resolves values prefixed with "encrypted." through a lazily created key
 * store, and the static helpers turn the loaded thresholds into fetch-size, cardinality,
 * query-limit and chunking decisions.
 */
package wt.pom;

import com.ptc.windchill.keystore.WTKeyStore;

import java.io.IOException;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.dataservice.DB2;
import wt.dataservice.DSProperties;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.Oracle;
import wt.dataservice.PostgreSQL;
import wt.dataservice.SQLServer;
import wt.log4j.LogR;
import wt.method.MethodServerWaiter;
import wt.method.RemoteMethodServer;
import wt.util.WTAppServerPropertyHelper;
import wt.util.WTProperties;

/**
 * Extends the general property reader, so its typed getProperty overloads sit alongside the
 * overrides here. Instances come only from the private constructors, through getDBProperties or
 * the static initializer.
 */
public class DBProperties extends WTProperties {
    public static final String SERVICE_NAME = "";
    public static final String DB_SCHEMA_USER;
    public static final String POM_CONNECTION_LOGGER_NAME = "wt.pom.connection";
    public static final String POM_TRANSACTION_LOGGER_NAME = "wt.pom.transaction";
    public static final String POM_JDBC_LOGGER_NAME = "wt.pom.jdbc";
    public static final String POM_SQL_LOGGER_NAME = "wt.pom.sql";
    public static final String POM_MAPPING_LOGGER_NAME = "wt.pom.mapping";
    public static final String POM_JOIN_MAPPING_LOGGER_NAME = "wt.pom.joinMapping";
    public static final String POM_BLOB_LOGGER_NAME = "wt.pom.blob";
    public static final String POM_STATEMENT_CACHE_LOGGER_NAME = "wt.pom.statementCache";
    public static final String POM_STATEMENT_CACHE_SUMMARY_LOGGER_NAME = "wt.pom.statementCache.summary";
    public static final String POM_REFRESH_CACHE_LOGGER_NAME = "wt.pom.refreshCache";
    public static final String POM_PROPERTIES_LOGGER_NAME = "wt.pom.properties";
    public static final String POM_ACCESS_CONTROL_LOGGER_NAME = "wt.pom.accessControl";
    public static final String PDS_BIND_LOGGER_NAME = "wt.pds.bind";
    public static final String PDS_CONCURRENT_LOGGER_NAME = "wt.pds.concurrent";
    public static final String PDS_CONCURRENT_STATISTICS_LOGGER_NAME = "wt.pds.concurrent.statistics";
    public static final String PDS_EXCEPTION_LOGGER_NAME = "wt.pds.exception";
    public static final String PDS_LOGGER_NAME = "wt.pds.general";
    public static final String PDS_QUERY_CANCEL_LOGGER_NAME = "wt.pds.queryCancel";
    public static final String PDS_QUERY_CONTEXT_LOGGER_NAME = "wt.pds.queryContext";
    public static final String PDS_META_LOGGER_NAME = "wt.pds.meta";
    public static final String PDS_STATEMENT_PARAMETER_LOGGER_NAME = "wt.pds.statementParameter";
    public static final String QUERY_LOGGER_NAME = "wt.query";
    public static final String POM_PAGING_LOGGER_NAME = "wt.pom.paging";
    public static boolean upgradeSchemaMode = false;
    /**
     * Shared instance returned by the public getDBProperties. It is null until that method
     * succeeds, and the static initializer's fallback also consults it.
     */
    private static DBProperties dbProperties = null;
    public static final boolean LOG_JDBC_STATEMENTS;
    public static final String LOG_FILE_JDBC;
    public static final String LOG_FILTER_JDBC;
    public static final int FEEDBACK_INTERVAL;
    public static final int INTERRUPT_INTERVAL;
    public static final int DEFAULT_CHUNK_SIZE;
    /**
     * Row-count limit used by isStatementCacheResultSetLimit; any negative value, including the
     * default -1, switches that check off.
     */
    private static final int CACHED_STATEMENT_RS_LIMIT;
    public static final int NAVIGATE_DEPTH_THRESHOLD;
    public static final int NAVIGATE_DEPTH_UNION_LIMIT;
    public static final int QUERY_DEPTH_THRESHOLD;
    public static final int DEPTH_THRESHOLD_IN_CLAUSE_SIZE_LIMIT;
    public static final int LOB_CHUNK_SIZE;
    public static final String JDBC_DRIVER;
    public static final int JDBC_DRIVER_MAJOR_VERSION;
    public static final int JDBC_DRIVER_MINOR_VERSION;
    public static final String JDBC_URL;
    public static final String JDBC_HOST;
    public static final String JDBC_PORT;
    public static final String JDBC_SERVICE;
    public static final String JDBC_DATABASE;
    public static final int MAX_DB_CONNECTIONS;
    public static final int MIN_DB_CONNECTIONS;
    public static final int DB_CONNECTION_HARD_LIMIT;
    public static final int DB_CONNECTION_SOFT_LIMIT_WAIT_TIME;
    public static final int DB_CONNECTION_WAIT_TIME;
    public static final String RECOVERABLE_CONNECTION_CODES;
    public static final String LOST_CONNECTION_CODES;
    public static final int MAX_IDLE_STMT_CACHES;
    public static final int CONN_CLOSER_THRESHOLD;
    public static final int CONN_CLOSER_IDLE_TIMEOUT;
    public static final int CONN_MONITOR_SLEEP_INTERVAL;
    public static final String DB_USER;
    public static final String DB_PASSWORD;
    public static final String DB_CONNECTION_PROPERTIES_NAME_LIST;
    public static final String DB_CONNECTION_PROPERTIES_VALUE_LIST;
    public static final int DB_CONNECTION_RETRY_COUNT;
    public static final int ROW_PREFETCH;
    public static final int STATEMENT_CACHE_SIZE;
    public static final int CACHED_STATEMENT_REUSE_LIMIT;
    public static final int STARTUP_QUERY_LIMIT;
    /**
     * Volatile and not final, unlike the other limits, so it can be reassigned at runtime with the
     * new value visible to every thread. getQueryLimit reads it once per call, and the default is
     * -1.
     */
    public static volatile int QUERY_LIMIT;
    public static final boolean USE_BIND;
    public static final int OBJECT_REFERENCE_QUERY_SIZE;
    public static final int OBJECT_REFERENCE_QUERY_CHUNK_SIZE;
    public static final boolean OBJECT_REFERENCE_QUERY_ARRAY_TABLE_ENABLED;
    public static final String INFLATE_HINT;
    public static final int IN_CLAUSE_FIXED_SIZE;
    public static final int IN_CLAUSE_SIZE_LIMIT;
    public static final int IN_CLAUSE_BIND_LIMIT;
    public static final boolean IN_CLAUSE_USE_BIND_OPTIMIZATION;
    /**
     * Fixed cardinality override for getArrayCardinalityHintValue; a negative value, the default
     * -1, means the caller's actual count is used instead.
     */
    private static final int IN_CLAUSE_BIND_OPTIMIZATION_CARDINALITY;
    public static final boolean IN_CLAUSE_BIND_OPTIMIZATION_TEMP_TABLE_USE_PRIMARY_KEY;
    /**
     * Rounding step for cardinality hints, 100 by default.
     */
    private static final int CARDINALITY_VALUE_FIXED_SIZE;
    public static final int IN_CLAUSE_BIND_OPTIMIZATION_THRESHOLD;
    public static final int QUERY_BIND_LIMIT;
    public static final int TEMP_TABLE_NUMBER_PER_THRESHOLD;
    public static final int TEMP_TABLE_ARRAY_SIZE_NUMBER_OF_THRESHOLD;
    public static final String TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES;
    public static final int TEMP_TABLE_ARRAY_INSERT_CHUNK_SIZE;
    public static final boolean INFLATE_SINGLE_TABLE_MODE;
    public static final int CLOSE_BATCH_PREPAREDSTATEMNT_THRESHOLD;
    public static final boolean IN_LIST_OPTIMIZATION_WARNING_ENABLED;
    public static final String TRANSACTION_MODE;
    public static final int PAGING_QUEUE_INVOKE_TIME;
    public static final int PAGING_SESSION_CLEANUP_TIME;
    public static final int PAGING_SESSION_LIMIT;
    public static final int STATEMENT_CACHE_SUMMARY_INTERVAL;
    public static final int PAGE_THRESHOLD;
    public static final int PAGE_INSERT_CHUNKSIZE;
    public static final int PAGING_FETCH_LIMIT;
    public static final int PAGING_FETCH_SLEEP_INTERVAL;
    public static final int PAGING_CLOSE_SLEEP_INTERVAL;
    public static final int PAGING_SNAPSHOT_QUERY_LIMIT;
    public static final boolean PAGING_RULE_HINT_ENABLED;
    public static final boolean FREE_CONNECTION_IMMEDIATE;
    public static final String ORACLE_DRIVER;
    public static final boolean HANDLE_620_LOCALIZED_VALUES;
    public static final boolean BLOB_REWRITE_ENABLED;
    /**
     * Not final, unlike most settings here, so it can still be reassigned after the static
     * initializer sets it.
     */
    public static boolean ENABLE_NLS_SORT;
    public static final int CONSTANT_ARRAY_TABLE_LIMIT;
    public static boolean TRACE_TIMING_ENABLED;
    public static boolean COMPUTED_COLUMNS_ENABLED;
    public static boolean SELECT_FOR_UPDATE_ENABLED;
    public static boolean IMPLICIT_TRANSACTIONS;
    public static long IMPLICIT_TRANSACTIONS_ROLLBACK_TIME;
    public static final boolean REFRESH_CACHE_ENABLED;
    public static final int REFRESH_CACHE_SUMMARY_INTERVAL;
    public static final int REFRESH_CACHE_SIZE;
    public static final String EXPAND_ALL_ROLES_EXCLUDED_SOURCE_CLASS_NAMES;
    public static final String EXPAND_ALL_ROLES_EXCLUDED_LINK_ROLES;
    public static final int REF_INTEGRITY_OWNER_QUERY_CHUNK_THRESHOLD;
    public static final int REF_INTEGRITY_OWNER_QUERY_ROLE_CHUNK_SIZE;
    public static final int REF_INTEGRITY_OWNER_QUERY_OBJECT_CHUNK_SIZE;
    public static final int REF_INTEGRITY_REMOVE_OIDS_OBJECT_CHUNK_SIZE;
    public static final int BATCH_SPEC_TABLE_EXPRESSION_THRESHOLD;
    public static final boolean BATCH_SPEC_USE_TABLE_TYPE;
    public static final boolean BATCH_SPEC_USE_COLUMN_LIST;
    public static final boolean BATCH_RETRY_ENABLE;
    public static final int BATCH_SPEC_DELETE_CLASS_CHUNK_SIZE;
    public static final int BATCH_SPEC_DELETE_CHUNK_SIZE;
    public static final boolean BATCH_SPEC_DELETE_DISPATCH_EVENTS;
    public static final int INSERT_BATCH_CHUNK_SIZE;
    public static final int UPDATE_BATCH_CHUNK_SIZE;
    public static boolean ENABLE_SQL99_OUTERJOIN_SYNTAX;
    public static final int MAX_QUERY_RETRY_COUNT;
    public static boolean ORACLE_DISABLE_ALWAYS_SEMI_JOIN;
    public static long ORACLE_BLOB_INLINE_WRITE_THRESHOLD;
    public static boolean ORACLE_BLOB_EXPLICT_OPEN_ENABLE;
    public static int ORACLE_JDBC_CONNECTION_MEMORY_LIMIT;
    public static boolean ORACLE_JDBC_CONNECTION_USE_SERVICE;
    public static int ORACLE_NLSSORT_TRUNCATE_LENGTH;
    /**
     * Cardinalities at or below this count pass through getArrayCardinalityHintValue without
     * rounding.
     */
    private static final int CARDINALITY_VALUE_ACTUAL_THRESHOLD = 10;
    public static final int EMPTY_TABLE_QUERY_CLASS_CHUNK_SIZE;
    public static final String EMPTY_TABLE_QUERY_EXCLUDED_SOURCE_CLASS_NAMES;
    public static final int RESULT_SET_THREAD_POOL_SIZE;
    public static final int RESULT_SET_THREAD_POOL_QUEUE_SIZE;
    public static final boolean RESULT_SET_THREAD_POOL_IMPLICIT_ENABLED;
    public static final boolean PDS_DECODE_BYPASS_USER_LOADER;
    public static final String EXTERNAL_TABLE_VALID_SCHEMA_NAMES;
    public static final boolean PDS_HANDLE_BYTE_AS_SHORT;
    public static final boolean PDS_TRUNCATE_DATE;
    public static final boolean COMBINE_OR_SUBSELECT_EXPRESSIONS;
    public static final boolean USE_EXPLICIT_TIMEZONE_FOR_JDBC;
    /**
     * Key store shared by every instance, created the first time getProperty meets an encrypted
     * value. It stays null if loading fails, so the next encrypted lookup tries again.
     */
    public static WTKeyStore keyStore;
    /**
     * Ascending breakpoints parsed from wt.pom.fetchSizes, or null when that value is blank;
     * getFetchSize depends on the ascending order.
     */
    private static final int[] FETCH_SIZES;

    /**
     * Wraps an empty property set, so every lookup returns its default; the static initializer
     * falls back to this when loading the real properties throws.
     */
    private DBProperties() {
        super(new Properties());
    }

    /**
     * Wraps an already loaded property set without copying or filtering it.
     */
    private DBProperties(Properties props) {
        super(props);
    }

    /**
     * Creates the shared instance from the server property set on the first call and returns the
     * same object afterwards. It is synchronized so that concurrent first calls build only one
     * instance. If loading throws IOException, the field stays null and a later call tries again.
     */
    public static synchronized DBProperties getDBProperties() throws IOException {
        if (dbProperties == null)
            dbProperties = getDBProperties(true);
        return dbProperties;
    }

    /**
     * Builds a fresh instance that is not cached. serverProp is passed unchanged to
     * DSProperties.getProperties.
     */
    private static DBProperties getDBProperties(boolean serverProp) throws IOException {
        return new DBProperties(DSProperties.getProperties(serverProp));
    }

    /**
     * Reads the key only inside the method server, where RemoteMethodServer.ServerFlag is true.
     * Any other process gets the caller's default without the properties being consulted, so
     * client-side values of server-only settings are the defaults written in the static
     * initializer. This String version goes through the override below, so encrypted values are
     * resolved.
     */
    public String getServerProperty(String key, String defaultValue) {
        return RemoteMethodServer.ServerFlag ? getProperty(key, defaultValue) : defaultValue;
    }

    /**
     * Boolean form of the same server-only rule: outside the method server the supplied default is
     * returned.
     */
    public boolean getServerProperty(String key, boolean defaultValue) {
        return RemoteMethodServer.ServerFlag ? getProperty(key, defaultValue) : defaultValue;
    }

    /**
     * Integer form of the same server-only rule: outside the method server the supplied default is
     * returned.
     */
    public int getServerProperty(String key, int defaultValue) {
        return RemoteMethodServer.ServerFlag ? getProperty(key, defaultValue) : defaultValue;
    }

    /**
     * Reads the value with the inherited reader. If the result starts with "encrypted.", it is
     * replaced by the key store's entry for that whole string. If the store cannot be loaded or
     * has no entry, the prefixed text is returned unchanged. Null results and values without the
     * prefix come back exactly as read.
     */
    public String getProperty(String key, String defaultValue) {
        Logger local = LogR.getLogger("wt.pom.properties");
        String value = super.getProperty(key, defaultValue);
        // indexOf returning 0 means the prefix sits at the very start; the prefix appearing later
        // in the value does not count.
        if (value != null && value.indexOf("encrypted.") == 0) {
            local.trace(
                    "Checking the KeyStore for the property value");
            // The store is built from the wt.home entry of the local properties. A load failure is
            // logged at error level and leaves keyStore null rather than throwing to the caller.
            if (keyStore == null)
                try {
                    keyStore = new WTKeyStore(getLocalProperties().getProperty("wt.home"));
                } catch (IOException e) {
                    local.error(
                            "Could not load keystore", e);
                }
            if (keyStore != null) {
                // The lookup key is the full prefixed string, not the text after the prefix.
                String tmpValue = keyStore.get(value);
                // A missing entry keeps the original encrypted text as the returned value.
                if (tmpValue != null)
                    value = tmpValue;
            }
        }
        return value;
    }

    /**
     * Splits a comma-separated value into trimmed entries and adds them to the caller's set,
     * changing that set rather than returning a new one. A null value adds nothing. An empty
     * string adds one empty entry, because split returns a single empty token. The unsplit value
     * is logged at info level first.
     */
    public void getPropertyAsSet(String key, String defaultValue, Set<String> set) {
        String list = getProperty(key, defaultValue);
        LogR.getLogger("wt.pom.properties").info(key + "=" + list);
        if (list != null) {
            String[] tokens = list.split(",");
            for (int i = 0; i < tokens.length; i++)
                set.add(tokens[i].trim());
        }
    }

    /**
     * Parses a comma-separated list of integers and returns it sorted ascending; null or blank
     * input gives null, not an empty array. Tokens are trimmed, and trailing empty tokens are
     * dropped by split, so "1,2," gives [1, 2]. An empty token between commas, or any non-integer,
     * makes Integer.parseInt throw NumberFormatException. Example: "2000, 100,500" becomes [100,
     * 500, 2000].
     */
    public int[] getPropertyAsOrdererdIntegers(String key, String value) {
        int[] integers = null;
        String val = getProperty(key, value);
        if (val != null && val.trim().length() > 0) {
            String[] tokens = val.split(",");
            int size = tokens.length;
            ArrayList<Integer> inum = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                int j = Integer.parseInt(tokens[i].trim());
                inum.add(Integer.valueOf(j));
            }
            // Sorting here lets getFetchSize assume ascending breakpoints whatever order the
            // property lists them in.
            Collections.sort(inum);
            // The result length equals the token count, so duplicates are kept side by side after
            // sorting.
            integers = new int[size];
            for (int i = 0; i < size; i++)
                integers[i] = inum.get(i).intValue();
        }
        return integers;
    }

    /**
     * True only when a limit of zero or more is set and the count is strictly greater. With limit
     * 50, 51 rows gives true and 50 gives false; the default -1 always gives false.
     */
    public static boolean isStatementCacheResultSetLimit(int resultCount) {
        return (CACHED_STATEMENT_RS_LIMIT >= 0 && resultCount > CACHED_STATEMENT_RS_LIMIT);
    }

    /**
     * Compares the product of objects and roles with the threshold; a negative threshold disables
     * the check. With the SQL Server no-bind default of 2000, 100 objects times 25 roles is 2500
     * and returns true, while 100 times 20 is exactly 2000 and returns false.
     */
    public static boolean isReferentialIntegrityOwnerQueryChunkThreshold(int objectCount, int roleCount) {
        return (REF_INTEGRITY_OWNER_QUERY_CHUNK_THRESHOLD >= 0 && objectCount * roleCount > REF_INTEGRITY_OWNER_QUERY_CHUNK_THRESHOLD);
    }

    public static int getArrayCardinalityHintValue(int actualCardinalityValue, String type) {
        // The configured value wins whenever it is zero or more; otherwise the caller's actual
        // count is used.
        int cardinality = (IN_CLAUSE_BIND_OPTIMIZATION_CARDINALITY >= 0) ? IN_CLAUSE_BIND_OPTIMIZATION_CARDINALITY : actualCardinalityValue;
        // Values above 10 are rounded up to the next multiple of CARDINALITY_VALUE_FIXED_SIZE.
        // With the default step of 100, 7 stays 7 and 250 becomes 300. An exact 300 becomes 400,
        // because integer division plus one always moves past the current multiple. Zero and
        // negatives pass through unchanged.
        if (cardinality > 0 && cardinality > CARDINALITY_VALUE_ACTUAL_THRESHOLD)
            cardinality = (cardinality / CARDINALITY_VALUE_FIXED_SIZE + 1) * CARDINALITY_VALUE_FIXED_SIZE;
        return cardinality;
    }

    /**
     * Returns QUERY_LIMIT, except inside a method server that has not yet reported ready, where
     * STARTUP_QUERY_LIMIT applies instead. Outside the server the readiness check is skipped
     * entirely, and both limits default to -1.
     */
    public static int getQueryLimit() {
        int queryLimit = QUERY_LIMIT;
        if (RemoteMethodServer.ServerFlag && !MethodServerWaiter.isMethodServerReady())
            queryLimit = STARTUP_QUERY_LIMIT;
        return queryLimit;
    }

    /**
     * Maps an expected row count to the largest breakpoint strictly below it. It returns -1 when
     * no breakpoints are set or searchRows does not exceed the first one. With the default
     * breakpoints 100, 500 and 2000: 80 gives -1, 300 gives 100, 500 gives 100, 1500 gives 500 and
     * 5000 gives 2000.
     */
    public static int getFetchSize(int searchRows) {
        int n = (FETCH_SIZES == null) ? 0 : FETCH_SIZES.length;
        int returnSize = -1;
        // The guard makes any row count at or below the smallest breakpoint return -1, and it
        // keeps the FETCH_SIZES[0] read away from a null or empty array.
        if (n > 0 && searchRows > FETCH_SIZES[0]) {
            int i = 1;
            while (i < n) {
                // The first breakpoint at or above searchRows ends the scan, and the one before it
                // is chosen.
                if (searchRows <= FETCH_SIZES[i]) {
                    returnSize = FETCH_SIZES[i - 1];
                    break;
                }
                i++;
            }
            // Reaching the end means searchRows exceeds every breakpoint, so the largest one is
            // used.
            if (i == n)
                returnSize = FETCH_SIZES[i - 1];
        }
        return returnSize;
    }

    /**
     * Writes each resolved setting to the wt.pom.properties logger at info level, one key per
     * line, then the datastore type, its cluster flag and the probed driver version. It reads the
     * static constants, so it must run only after all of them are assigned, which is why the
     * initializer calls it last.
     */
    private static void logProperties() {
        Logger local = LogR.getLogger("wt.pom.properties");
        local.info("wt.pom.maxDbConnections=                 " + MAX_DB_CONNECTIONS);
        local.info("wt.pom.minDbConnections=                 " + MIN_DB_CONNECTIONS);
        local.info("wt.pom.dbConnectionsHardLimit=           " + DB_CONNECTION_HARD_LIMIT);
        local.info("wt.pom.dbConnectionsSoftLimitWaitTime=   " + DB_CONNECTION_SOFT_LIMIT_WAIT_TIME);
        local.info("wt.pom.dbConnectionsWaitTime=            " + DB_CONNECTION_WAIT_TIME);
        local.info("wt.pom.connectionCloserThreshold=        " + CONN_CLOSER_THRESHOLD);
        local.info("wt.pom.connectionCloserIdleTimeout=      " + CONN_CLOSER_IDLE_TIMEOUT);
        local.info("wt.pom.connectionMonitorSleepInterval=   " + CONN_MONITOR_SLEEP_INTERVAL);
        local.info("wt.pom.lostConnectionCodes=              " + LOST_CONNECTION_CODES);
        local.info("wt.pom.recoverableConnectionCodes=       " + RECOVERABLE_CONNECTION_CODES);
        local.info("wt.pom.freeConnectionImmediate=          " + FREE_CONNECTION_IMMEDIATE);
        local.info("wt.pom.maxIdleStatementCaches=           " + MAX_IDLE_STMT_CACHES);
        local.info("wt.pom.jdbc.driver=                      " + JDBC_DRIVER);
        local.info("wt.pom.jdbc.url=                         " + JDBC_URL);
        local.info("wt.pom.jdbc.host=                        " + JDBC_HOST);
        local.info("wt.pom.jdbc.port=                        " + JDBC_PORT);
        local.info("wt.pom.jdbc.service=                     " + JDBC_SERVICE);
        local.info("wt.pom.jdbc.database=                    " + JDBC_DATABASE);
        local.info("wt.pom.dbUser=                           " + DB_USER);
        local.info("wt.pom.dbSchemaUser=                     " + DSProperties.DB_SCHEMA_USER);
        local.info("wt.pom.dbConnectionPropertiesNameList=   " + DB_CONNECTION_PROPERTIES_NAME_LIST);
        local.info("wt.pom.dbConnectionPropertiesValueList=  " + DB_CONNECTION_PROPERTIES_VALUE_LIST);
        local.info("wt.pom.dbConnectionRetryCount=           " + DB_CONNECTION_RETRY_COUNT);
        local.info("wt.pom.userDefinedFunctionsFileName=     " + DSProperties.USER_DEFINED_FUNCTIONS_FILE_NAME);
        local.info("wt.pom.rowPrefetchCount=                 " + ROW_PREFETCH);
        local.info("wt.pom.fetchSizes=                       " + ((FETCH_SIZES == null) ? "" : Arrays.toString(FETCH_SIZES)));
        local.info("wt.pom.statementCacheSize=               " + STATEMENT_CACHE_SIZE);
        local.info("wt.pom.cachedStatementReuseLimit=        " + CACHED_STATEMENT_REUSE_LIMIT);
        local.info("wt.pom.feedbackInterval=                 " + FEEDBACK_INTERVAL);
        local.info("wt.pom.interruptInterval=                " + INTERRUPT_INTERVAL);
        local.info("wt.pom.cachedStatementRSLimit=           " + CACHED_STATEMENT_RS_LIMIT);
        local.info("wt.pom.implicitTransactions=             " + IMPLICIT_TRANSACTIONS);
        // Stored in milliseconds, so it is divided by 1000 to show the configured seconds again.
        local.info("wt.pom.implicitTransactionsRollbackTime= " + IMPLICIT_TRANSACTIONS_ROLLBACK_TIME / 1000L);
        local.info("wt.pom.navigateDepthThreshold=           " + NAVIGATE_DEPTH_THRESHOLD);
        local.info("wt.pom.navigateDepthUnionLimit=          " + NAVIGATE_DEPTH_UNION_LIMIT);
        local.info("wt.pom.queryDepthThreshold=              " + QUERY_DEPTH_THRESHOLD);
        local.info("wt.pom.queryDepthInClauseSizeLimit=      " + DEPTH_THRESHOLD_IN_CLAUSE_SIZE_LIMIT);
        local.info("wt.pom.lobChunkSize=                     " + LOB_CHUNK_SIZE);
        local.info("wt.pom.log.JDBCStatements=               " + LOG_JDBC_STATEMENTS);
        local.info("wt.pom.log.fileJDBC=                     " + LOG_FILE_JDBC);
        local.info("wt.pom.log.filterJDBC=                   " + LOG_FILTER_JDBC);
        local.info("wt.pom.chunk.defaultSize=                " + DEFAULT_CHUNK_SIZE);
        local.info("wt.pom.objectReferenceQuerySize=         " + OBJECT_REFERENCE_QUERY_SIZE);
        local.info("wt.pom.objectReferenceQueryChunkSize=    " + OBJECT_REFERENCE_QUERY_CHUNK_SIZE);
        local.info("wt.pom.objectReferenceQueryArrayTableEnabled= " + OBJECT_REFERENCE_QUERY_ARRAY_TABLE_ENABLED);
        local.info("wt.pom.inflateHint=                      " + INFLATE_HINT);
        local.info("wt.pom.inflateSingleTableMode=           " + INFLATE_SINGLE_TABLE_MODE);
        local.info("wt.pom.useBind=                          " + USE_BIND);
        local.info("wt.pom.inClauseFixedSize=                " + IN_CLAUSE_FIXED_SIZE);
        local.info("wt.pom.inClauseSizeLimit=                " + IN_CLAUSE_SIZE_LIMIT);
        local.info("wt.pom.inClauseBindLimit=                " + IN_CLAUSE_BIND_LIMIT);
        local.info("wt.pom.inClauseUseBindOptimization=      " + IN_CLAUSE_USE_BIND_OPTIMIZATION);
        local.info("wt.pom.inClauseBindOptimizationThreshold=" + IN_CLAUSE_BIND_OPTIMIZATION_THRESHOLD);
        local.info("wt.pom.inClauseBindOptimizationTempTableUsePrimaryKey=" + IN_CLAUSE_BIND_OPTIMIZATION_TEMP_TABLE_USE_PRIMARY_KEY);
        local.info("wt.pom.inClauseBindOptimizationCardinality=" + IN_CLAUSE_BIND_OPTIMIZATION_CARDINALITY);
        local.info("wt.pom.cardinalityValueFixedSize=        " + CARDINALITY_VALUE_FIXED_SIZE);
        local.info("wt.pom.queryBindLimit=                   " + QUERY_BIND_LIMIT);
        local.info("wt.pom.tempTableNumberPerThreshold=      " + TEMP_TABLE_NUMBER_PER_THRESHOLD);
        local.info("wt.pom.tempTableArraySizeNumberOfThreshold=" + TEMP_TABLE_ARRAY_SIZE_NUMBER_OF_THRESHOLD);
        local.info("wt.pom.tempTableArraySizeThresholdValues=" + TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES);
        local.info("wt.pom.tempTable.insertChunkSize=" + TEMP_TABLE_ARRAY_INSERT_CHUNK_SIZE);
        local.info("wt.pom.startupQueryLimit=                " + STARTUP_QUERY_LIMIT);
        local.info("wt.pom.queryLimit=                       " + QUERY_LIMIT);
        local.info("wt.pom.paging.queueInvokeTime=           " + PAGING_QUEUE_INVOKE_TIME);
        local.info("wt.pom.paging.sessionCleanupTime=        " + PAGING_SESSION_CLEANUP_TIME);
        local.info("wt.pom.paging.threshold=                 " + PAGE_THRESHOLD);
        local.info("wt.pom.paging.insertChunkSize=           " + PAGE_INSERT_CHUNKSIZE);
        local.info("wt.pom.paging.fetchLimit=                " + PAGING_FETCH_LIMIT);
        local.info("wt.pom.paging.fetchSleepInterval=        " + PAGING_FETCH_SLEEP_INTERVAL);
        local.info("wt.pom.paging.closeSleepInterval=        " + PAGING_CLOSE_SLEEP_INTERVAL);
        local.info("wt.pom.paging.snapshotQueryLimit=        " + PAGING_SNAPSHOT_QUERY_LIMIT);
        local.info("wt.pom.paging.pagingSessionLimit=        " + PAGING_SESSION_LIMIT);
        local.info("wt.pom.statementCache.summaryInterval=   " + STATEMENT_CACHE_SUMMARY_INTERVAL);
        local.info("wt.pom.enableNLSSort=                    " + ENABLE_NLS_SORT);
        local.info("wt.pom.constantArrayTableLimit=          " + CONSTANT_ARRAY_TABLE_LIMIT);
        local.info("wt.pom.traceTiming.enable=               " + TRACE_TIMING_ENABLED);
        local.info("wt.pom.blobRead.handle620LV=             " + HANDLE_620_LOCALIZED_VALUES);
        local.info("wt.pom.blobRead.handleOldLV=             " + HANDLE_620_LOCALIZED_VALUES);
        local.info("wt.pom.blobRewrite.enabled=              " + BLOB_REWRITE_ENABLED);
        local.info("wt.pom.selectForUpdateEnabled=           " + SELECT_FOR_UPDATE_ENABLED);
        local.info("wt.pom.refreshCache.enabled=             " + REFRESH_CACHE_ENABLED);
        local.info("wt.pom.refreshCache.summeryInterval=     " + REFRESH_CACHE_SUMMARY_INTERVAL);
        local.info("wt.pom.refreshCache.size=                " + REFRESH_CACHE_SIZE);
        local.info("wt.pom.enableSQL99OuterjoinSyntax=       " + ENABLE_SQL99_OUTERJOIN_SYNTAX);
        local.info("wt.pom.enableInListOptimizationWarning=  " + IN_LIST_OPTIMIZATION_WARNING_ENABLED);
        local.info("wt.pom.refIntegrity.ownerQuery.chunkThreshold=" + REF_INTEGRITY_OWNER_QUERY_CHUNK_THRESHOLD);
        local.info("wt.pom.refIntegrity.ownerQuery.roleChunkSize=" + REF_INTEGRITY_OWNER_QUERY_ROLE_CHUNK_SIZE);
        local.info("wt.pom.refIntegrity.ownerQuery.objectChunkSize=" + REF_INTEGRITY_OWNER_QUERY_OBJECT_CHUNK_SIZE);
        local.info("wt.pom.refIntegrity.removeOids.objectChunkSize=" + REF_INTEGRITY_REMOVE_OIDS_OBJECT_CHUNK_SIZE);
        local.info("wt.pom.batch.spec.tableExpressionThreshold=" + BATCH_SPEC_TABLE_EXPRESSION_THRESHOLD);
        local.info("wt.pom.batch.spec.useTableType=          " + BATCH_SPEC_USE_TABLE_TYPE);
        local.info("wt.pom.batch.spec.useColumnList=         " + BATCH_SPEC_USE_COLUMN_LIST);
        local.info("wt.pom.batch.spec.delete.classChunkSize= " + BATCH_SPEC_DELETE_CLASS_CHUNK_SIZE);
        local.info("wt.pom.batch.spec.delete.chunkSize=      " + BATCH_SPEC_DELETE_CHUNK_SIZE);
        local.info("wt.pom.batch.spec.delete.dispatchEvents= " + BATCH_SPEC_DELETE_DISPATCH_EVENTS);
        local.info("wt.pom.batch.retry.enable=               " + BATCH_RETRY_ENABLE);
        local.info("wt.pom.batch.closePreparedStatement.threshold=" + CLOSE_BATCH_PREPAREDSTATEMNT_THRESHOLD);
        local.info("wt.pom.batch.insert.chunkSize=           " + INSERT_BATCH_CHUNK_SIZE);
        local.info("wt.pom.batch.update.chunkSize=           " + UPDATE_BATCH_CHUNK_SIZE);
        local.info("wt.pom.combineOrSubSelectExpressions=    " + COMBINE_OR_SUBSELECT_EXPRESSIONS);
        local.info("wt.pom.emptyTableQueryClassChunkSize =   " + EMPTY_TABLE_QUERY_CLASS_CHUNK_SIZE);
        local.info("wt.pom.emptyTableQuery.excludedSourceClassNames =   " + EMPTY_TABLE_QUERY_EXCLUDED_SOURCE_CLASS_NAMES);
        local.info("wt.pom.maxQueryRetryCount=               " + MAX_QUERY_RETRY_COUNT);
        local.info("wt.pom.pdsDecoderBypassUserLoader =      " + PDS_DECODE_BYPASS_USER_LOADER);
        local.info("wt.pom.oracle.blobExplictOpen.enable=    " + ORACLE_BLOB_EXPLICT_OPEN_ENABLE);
        local.info("wt.pom.oracle.blobInlineWriteThreshold=  " + ORACLE_BLOB_INLINE_WRITE_THRESHOLD);
        local.info("wt.pom.oracle.disableAlwaysSemiJoin=     " + ORACLE_DISABLE_ALWAYS_SEMI_JOIN);
        local.info("wt.pom.oracle.jdbcConnectionMemoryLimit= " + ORACLE_JDBC_CONNECTION_MEMORY_LIMIT);
        local.info("wt.pom.oracle.jdbcConnectionUseService=  " + ORACLE_JDBC_CONNECTION_USE_SERVICE);
        local.info("wt.pom.oracle.nlssort.truncateLength=    " + ORACLE_NLSSORT_TRUNCATE_LENGTH);
        local.info("wt.pom.resultSetThreadPool.size =        " + RESULT_SET_THREAD_POOL_SIZE);
        local.info("wt.pom.resultSetThreadPool.queueSize =   " + RESULT_SET_THREAD_POOL_QUEUE_SIZE);
        local.info("wt.pom.resultSetThreadPool.implicitEnabled=" + RESULT_SET_THREAD_POOL_IMPLICIT_ENABLED);
        local.info("wt.pom.externalTableValidSchemaNames =   " + EXTERNAL_TABLE_VALID_SCHEMA_NAMES);
        local.info("wt.pom.pdsHandleByteAsShort =            " + PDS_HANDLE_BYTE_AS_SHORT);
        local.info("wt.pom.pdsTruncateDate =                 " + PDS_TRUNCATE_DATE);
        local.info("wt.pom.useExplicitTimezoneForJDBC =      " + USE_EXPLICIT_TIMEZONE_FOR_JDBC);
        local.info("Windchill DataStore: " + DSProperties.DATASTORE);
        if (DSProperties.DB_CLUSTER) {
            local.info("Windchill DataStore is cluster ");
        } else {
            local.info("Windchill DataStore is not cluster ");
        }
        local.info("JDBC Driver Version: major=" + JDBC_DRIVER_MAJOR_VERSION + " minor=" + JDBC_DRIVER_MINOR_VERSION);
    }

    static {
        // Set to 1 only inside the method server on an application-server deployment; it later
        // becomes the default for USE_EXPLICIT_TIMEZONE_FOR_JDBC.
        int appServFlag = 0;
        DBProperties p = null;
        // Any Throwable while loading is caught, so class initialization still reaches every
        // assignment below and each final constant gets a value.
        try {
            p = getDBProperties(RemoteMethodServer.ServerFlag);
            if (RemoteMethodServer.ServerFlag)
                appServFlag = WTAppServerPropertyHelper.isAppServerDeployment() ? 1 : 0;
        } catch (Throwable exception) {
            // dbProperties is normally still null here, so the empty-property instance is used and
            // every setting below takes its default.
            p = (dbProperties == null) ? new DBProperties() : dbProperties;
        }
        // The datastore type drives many of the defaults below, through instanceof checks and
        // through its own getPropertyDefault values.
        Datastore ds = DataServiceFactory.getDefault().getDatastore();
        LOG_JDBC_STATEMENTS = p.getServerProperty("wt.pom.log.JDBCStatements", false);
        LOG_FILE_JDBC = p.getServerProperty("wt.pom.log.fileJDBC", null);
        LOG_FILTER_JDBC = p.getServerProperty("wt.pom.log.filterJDBC", null);
        // Read first because several later values fall back to it when they are configured as 0.
        DEFAULT_CHUNK_SIZE = p.getProperty("wt.pom.chunk.defaultSize", 300);
        IN_CLAUSE_FIXED_SIZE = p.getProperty("wt.pom.inClauseFixedSize", 5);
        IN_CLAUSE_SIZE_LIMIT = p.getProperty("wt.pom.inClauseSizeLimit", 1000);
        // The bind limit defaults to one more than the chunk size, capped at 300. A chunk size of
        // 300 gives min(301, 300) = 300, 100 gives 101, and zero or less keeps 300.
        int defaultInClauseBindLimit = 300;
        if (DEFAULT_CHUNK_SIZE > 0)
            defaultInClauseBindLimit = Math.min(DEFAULT_CHUNK_SIZE + 1, defaultInClauseBindLimit);
        IN_CLAUSE_BIND_LIMIT = p.getProperty("wt.pom.inClauseBindLimit", defaultInClauseBindLimit);
        // Defaults to off for DB2 and on for every other datastore. It must be assigned before
        // defaultNoBind is computed further down.
        IN_CLAUSE_USE_BIND_OPTIMIZATION = p.getProperty("wt.pom.inClauseUseBindOptimization", !(ds instanceof DB2));
        IN_CLAUSE_BIND_OPTIMIZATION_CARDINALITY = p.getProperty("wt.pom.inClauseBindOptimizationCardinality", -1);
        IN_CLAUSE_BIND_OPTIMIZATION_TEMP_TABLE_USE_PRIMARY_KEY = p.getProperty("wt.pom.inClauseBindOptimizationTempTableUsePrimaryKey", true);
        // The default is 50 for SQL Server and 250 for every other datastore.
        IN_CLAUSE_BIND_OPTIMIZATION_THRESHOLD = p.getProperty("wt.pom.inClauseBindOptimizationThreshold", (ds instanceof SQLServer) ? 50 : 250);
        CARDINALITY_VALUE_FIXED_SIZE = p.getProperty("wt.pom.cardinalityValueFixedSize", 100);
        // Defaults are 2100 for SQL Server, 65536 for Oracle, 34464 for PostgreSQL, and -1 for any
        // other datastore.
        QUERY_BIND_LIMIT = p.getProperty("wt.pom.queryBindLimit", (ds instanceof SQLServer) ? 2100 : (
                (ds instanceof Oracle) ? 65536 : (
                (ds instanceof PostgreSQL) ? 34464 : -1)));
        TEMP_TABLE_NUMBER_PER_THRESHOLD = p.getServerProperty("wt.pom.tempTableNumberPerThreshold", 5);
        TEMP_TABLE_ARRAY_SIZE_NUMBER_OF_THRESHOLD = p.getServerProperty("wt.pom.tempTableArraySizeNumberOfThreshold", 3);
        // The thresholds stay one unparsed string here. The default lists three values, matching
        // the default count of 3 on the line above.
        TEMP_TABLE_ARRAY_SIZE_THRESHOLD_VALUES = p.getServerProperty("wt.pom.tempTableArraySizeThresholdValues", "200,1000, 2000");
        TEMP_TABLE_ARRAY_INSERT_CHUNK_SIZE = p.getServerProperty("wt.pom.tempTable.insertChunkSize", 50000);
        FEEDBACK_INTERVAL = p.getServerProperty("wt.pom.feedbackInterval", 500);
        INTERRUPT_INTERVAL = p.getServerProperty("wt.pom.interruptInterval", 50);
        CACHED_STATEMENT_RS_LIMIT = p.getServerProperty("wt.pom.cachedStatementRSLimit", -1);
        NAVIGATE_DEPTH_THRESHOLD = p.getServerProperty("wt.pom.navigateDepthThreshold", 4);
        NAVIGATE_DEPTH_UNION_LIMIT = p.getServerProperty("wt.pom.navigateDepthUnionLimit", 10);
        QUERY_DEPTH_THRESHOLD = p.getServerProperty("wt.pom.queryDepthThreshold", 3);
        int depthInClauseSizeLimit = p.getServerProperty("wt.pom.queryDepthInClauseSizeLimit", 0);
        // A configured 0 means reuse DEFAULT_CHUNK_SIZE, so the defaults give 300.
        DEPTH_THRESHOLD_IN_CLAUSE_SIZE_LIMIT = (depthInClauseSizeLimit == 0) ? DEFAULT_CHUNK_SIZE : depthInClauseSizeLimit;
        LOB_CHUNK_SIZE = p.getServerProperty("wt.pom.lobChunkSize", 32000);
        MAX_DB_CONNECTIONS = p.getServerProperty("wt.pom.maxDbConnections", 5);
        MIN_DB_CONNECTIONS = p.getServerProperty("wt.pom.minDbConnections", 5);
        DB_CONNECTION_HARD_LIMIT = p.getServerProperty("wt.pom.dbConnectionsHardLimit", 0);
        DB_CONNECTION_SOFT_LIMIT_WAIT_TIME = p.getServerProperty("wt.pom.dbConnectionsSoftLimitWaitTime", 500);
        DB_CONNECTION_WAIT_TIME = p.getServerProperty("wt.pom.dbConnectionsWaitTime", 0);
        FREE_CONNECTION_IMMEDIATE = p.getServerProperty("wt.pom.freeConnectionImmediate", false);
        MAX_IDLE_STMT_CACHES = p.getServerProperty("wt.pom.maxIdleStatementCaches", 0);
        TRANSACTION_MODE = p.getServerProperty("wt.pom.transactionMode", null);
        // The datastore supplies the default for this key, falling back to false, and an explicit
        // property overrides it.
        IMPLICIT_TRANSACTIONS = p.getServerProperty("wt.pom.implicitTransactions", ds.getPropertyDefault("wt.pom.implicitTransactions", false));
        // Configured in seconds and stored in milliseconds, so the default 600 becomes 600000.
        IMPLICIT_TRANSACTIONS_ROLLBACK_TIME = 1000L * p.getServerProperty("wt.pom.implicitTransactionsRollbackTime", 600);
        LOST_CONNECTION_CODES = p.getServerProperty("wt.pom.lostConnectionCodes", ds.getPropertyDefault("wt.pom.lostConnectionCodes", ""));
        // Configured codes come first, followed by the datastore's own. The comma is added only
        // when both are non-empty, so "A,B" and "C" give "A,B,C". If one side is empty, the other
        // is used alone.
        String codes = p.getServerProperty("wt.pom.recoverableConnectionCodes", "").trim();
        String dsCodes = ds.getPropertyDefault("wt.pom.recoverableConnectionCodes", "").trim();
        StringBuilder recoverCodes = new StringBuilder();
        recoverCodes.append(codes);
        if (dsCodes.length() > 0) {
            if (codes.length() > 0)
                recoverCodes.append(',');
            recoverCodes.append(dsCodes);
        }
        RECOVERABLE_CONNECTION_CODES = recoverCodes.toString();
        CONN_CLOSER_THRESHOLD = p.getServerProperty("wt.pom.connectionCloserThreshold", 0);
        CONN_CLOSER_IDLE_TIMEOUT = p.getServerProperty("wt.pom.connectionCloserIdleTimeout", 0);
        CONN_MONITOR_SLEEP_INTERVAL = p.getServerProperty("wt.pom.connectionMonitorSleepInterval", 10);
        // Connection details are copied from DSProperties only inside the method server. Elsewhere
        // the strings are empty and the user, password and schema user are null. ORACLE_DRIVER is
        // also empty unless the datastore is Oracle.
        JDBC_DRIVER = RemoteMethodServer.ServerFlag ? DSProperties.JDBC_DRIVER : "";
        ORACLE_DRIVER = (RemoteMethodServer.ServerFlag && ds instanceof Oracle) ? DSProperties.JDBC_DRIVER : "";
        JDBC_URL = RemoteMethodServer.ServerFlag ? DSProperties.JDBC_URL : "";
        JDBC_HOST = RemoteMethodServer.ServerFlag ? DSProperties.JDBC_HOST : "";
        JDBC_PORT = RemoteMethodServer.ServerFlag ? DSProperties.JDBC_PORT : "";
        JDBC_SERVICE = RemoteMethodServer.ServerFlag ? DSProperties.JDBC_SERVICE : "";
        JDBC_DATABASE = RemoteMethodServer.ServerFlag ? DSProperties.JDBC_DATABASE : "";
        DB_USER = RemoteMethodServer.ServerFlag ? DSProperties.DB_USER : null;
        DB_PASSWORD = RemoteMethodServer.ServerFlag ? DSProperties.DB_PASSWORD : null;
        DB_SCHEMA_USER = RemoteMethodServer.ServerFlag ? DSProperties.DB_SCHEMA_USER : null;
        DB_CONNECTION_PROPERTIES_NAME_LIST = RemoteMethodServer.ServerFlag ? DSProperties.DB_CONNECTION_PROPERTIES_NAME_LIST : "";
        DB_CONNECTION_PROPERTIES_VALUE_LIST = RemoteMethodServer.ServerFlag ? DSProperties.DB_CONNECTION_PROPERTIES_VALUE_LIST : "";
        DB_CONNECTION_RETRY_COUNT = p.getServerProperty("wt.pom.dbConnectionRetryCount", 80);
        ROW_PREFETCH = p.getServerProperty("wt.pom.rowPrefetchCount", 20);
        STATEMENT_CACHE_SIZE = p.getServerProperty("wt.pom.statementCacheSize", 25);
        CACHED_STATEMENT_REUSE_LIMIT = p.getServerProperty("wt.pom.cachedStatementReuseLimit", 25);
        STATEMENT_CACHE_SUMMARY_INTERVAL = p.getServerProperty("wt.pom.statementCache.summaryInterval", 0);
        // Uses getProperty rather than the server-only form, so clients read this too. A
        // non-integer entry throws here and fails class initialization.
        FETCH_SIZES = p.getPropertyAsOrdererdIntegers("wt.pom.fetchSizes", "100,500,2000");
        PAGING_QUEUE_INVOKE_TIME = p.getServerProperty("wt.pom.paging.queueInvokeTime", 600);
        int sessionCleanupTime = p.getServerProperty("wt.pom.paging.sessionCleanupTime", 1800);
        // A negative cleanup time is clamped to 0.
        PAGING_SESSION_CLEANUP_TIME = (sessionCleanupTime < 0) ? 0 : sessionCleanupTime;
        // Read with getProperty rather than getServerProperty, so client processes also see a
        // configured value; the same holds for each plain getProperty read in this block.
        PAGE_THRESHOLD = p.getProperty("wt.pom.paging.threshold", -1);
        PAGE_INSERT_CHUNKSIZE = p.getServerProperty("wt.pom.paging.insertChunkSize", 250);
        int fetchLimit = p.getServerProperty("wt.pom.paging.fetchLimit", 15);
        // A negative fetch limit is clamped to 0.
        PAGING_FETCH_LIMIT = (fetchLimit < 0) ? 0 : fetchLimit;
        PAGING_FETCH_SLEEP_INTERVAL = p.getServerProperty("wt.pom.paging.fetchSleepInterval", 1000);
        PAGING_CLOSE_SLEEP_INTERVAL = p.getServerProperty("wt.pom.paging.closeSleepInterval", 600);
        PAGING_SNAPSHOT_QUERY_LIMIT = p.getServerProperty("wt.pom.paging.snapshotQueryLimit", -1);
        PAGING_SESSION_LIMIT = p.getServerProperty("wt.pom.paging.pagingSessionLimit", 1);
        PAGING_RULE_HINT_ENABLED = p.getServerProperty("wt.pom.paging.pagingRuleHintEnabled", false);
        STARTUP_QUERY_LIMIT = p.getProperty("wt.pom.startupQueryLimit", -1);
        QUERY_LIMIT = p.getProperty("wt.pom.queryLimit", -1);
        USE_BIND = p.getProperty("wt.pom.useBind", true);
        OBJECT_REFERENCE_QUERY_SIZE = p.getServerProperty("wt.pom.objectReferenceQuerySize", 254);
        int objectReferenceQueryChunkSize = p.getServerProperty("wt.pom.objectReferenceQueryChunkSize", 500);
        // A configured 0 means reuse DEFAULT_CHUNK_SIZE.
        OBJECT_REFERENCE_QUERY_CHUNK_SIZE = (objectReferenceQueryChunkSize == 0) ? DEFAULT_CHUNK_SIZE : objectReferenceQueryChunkSize;
        OBJECT_REFERENCE_QUERY_ARRAY_TABLE_ENABLED = p.getServerProperty("wt.pom.objectReferenceQueryArrayTableEnabled", (ds instanceof Oracle));
        INFLATE_HINT = p.getServerProperty("wt.pom.inflateHint", "RULE");
        INFLATE_SINGLE_TABLE_MODE = p.getServerProperty("wt.pom.inflateSingleTableMode", true);
        ENABLE_NLS_SORT = p.getServerProperty("wt.pom.enableNLSSort", (ds instanceof Oracle));
        CONSTANT_ARRAY_TABLE_LIMIT = p.getProperty("wt.pom.constantArrayTableLimit", 4000);
        TRACE_TIMING_ENABLED = p.getServerProperty("wt.pom.traceTiming.enable", true);
        COMPUTED_COLUMNS_ENABLED = p.getProperty("wt.pom.computedColumnsEnabled", true);
        SELECT_FOR_UPDATE_ENABLED = p.getProperty("wt.pom.selectForUpdateEnabled", false);
        REFRESH_CACHE_ENABLED = p.getProperty("wt.pom.refreshCache.enabled", true);
        REFRESH_CACHE_SUMMARY_INTERVAL = p.getProperty("wt.pom.refreshCache.summaryInterval", 0);
        REFRESH_CACHE_SIZE = p.getProperty("wt.pom.refreshCache.size", 100);
        EXPAND_ALL_ROLES_EXCLUDED_SOURCE_CLASS_NAMES = p.getServerProperty("wt.pom.expandAllRoles.excludedSourceClassNames", "");
        EXPAND_ALL_ROLES_EXCLUDED_LINK_ROLES = p.getServerProperty("wt.pom.expandAllRoles.excludedLinkRoleNames", "");
        // Only Oracle consults the property, defaulting to false; every other datastore is fixed
        // to true.
        ENABLE_SQL99_OUTERJOIN_SYNTAX = (ds instanceof Oracle) ? p.getServerProperty("wt.pom.enableSQL99OuterjoinSyntax", false) : true;
        IN_LIST_OPTIMIZATION_WARNING_ENABLED = p.getProperty("wt.pom.enableInListOptimizationWarning", false);
        // True only for SQL Server with bind optimization off. It switches the three owner-query
        // defaults below from -1 to 2000, 20 and 100.
        boolean defaultNoBind = (ds instanceof SQLServer && !IN_CLAUSE_USE_BIND_OPTIMIZATION);
        REF_INTEGRITY_OWNER_QUERY_CHUNK_THRESHOLD = p.getServerProperty("wt.pom.refIntegrity.ownerQuery.chunkThreshold", defaultNoBind ? 2000 : -1);
        REF_INTEGRITY_OWNER_QUERY_ROLE_CHUNK_SIZE = p.getServerProperty("wt.pom.refIntegrity.ownerQuery.roleChunkSize", defaultNoBind ? 20 : -1);
        int ownerQueryObjectChunkSize = p.getServerProperty("wt.pom.refIntegrity.ownerQuery.objectChunkSize", defaultNoBind ? 100 : -1);
        // A configured 0 means reuse DEFAULT_CHUNK_SIZE; other values, including -1, are kept as
        // read.
        REF_INTEGRITY_OWNER_QUERY_OBJECT_CHUNK_SIZE = (ownerQueryObjectChunkSize == 0) ? DEFAULT_CHUNK_SIZE : ownerQueryObjectChunkSize;
        REF_INTEGRITY_REMOVE_OIDS_OBJECT_CHUNK_SIZE = p.getServerProperty("wt.pom.refIntegrity.removeOids.objectChunkSize", -1);
        BATCH_SPEC_TABLE_EXPRESSION_THRESHOLD = p.getServerProperty("wt.pom.batch.spec.tableExpressionThreshold", (ds instanceof Oracle) ? 5 : -1);
        BATCH_SPEC_USE_TABLE_TYPE = p.getServerProperty("wt.pom.batch.spec.useTableType", true);
        BATCH_SPEC_USE_COLUMN_LIST = p.getServerProperty("wt.pom.batch.spec.useColumnList", true);
        BATCH_SPEC_DELETE_CLASS_CHUNK_SIZE = p.getServerProperty("wt.pom.batch.spec.delete.classChunkSize", 2000);
        BATCH_SPEC_DELETE_CHUNK_SIZE = p.getServerProperty("wt.pom.batch.spec.delete.chunkSize", 5000);
        BATCH_SPEC_DELETE_DISPATCH_EVENTS = p.getServerProperty("wt.pom.batch.spec.delete.dispatchEvents", false);
        // SQL Server is fixed to false whatever the property says; other datastores read it with a
        // default of true.
        BATCH_RETRY_ENABLE = (ds instanceof SQLServer) ? false : p.getServerProperty("wt.pom.batch.retry.enable", true);
        CLOSE_BATCH_PREPAREDSTATEMNT_THRESHOLD = p.getServerProperty("wt.pom.batch.closePreparedStatement.threshold", -1);
        INSERT_BATCH_CHUNK_SIZE = p.getServerProperty("wt.pom.batch.insert.chunkSize", 100000);
        UPDATE_BATCH_CHUNK_SIZE = p.getServerProperty("wt.pom.batch.update.chunkSize", 100000);
        MAX_QUERY_RETRY_COUNT = p.getServerProperty("wt.pom.maxQueryRetryCount", 5);
        ORACLE_DISABLE_ALWAYS_SEMI_JOIN = p.getServerProperty("wt.pom.oracle.disableAlwaysSemiJoin", true);
        ORACLE_BLOB_EXPLICT_OPEN_ENABLE = p.getServerProperty("wt.pom.oracle.blobExplictOpen.enable", false);
        ORACLE_BLOB_INLINE_WRITE_THRESHOLD = p.getServerProperty("wt.pom.oracle.blobInlineWriteThreshold", -1);
        ORACLE_JDBC_CONNECTION_MEMORY_LIMIT = p.getServerProperty("wt.pom.oracle.jdbcConnectionMemoryLimit", 48);
        // A clustered datastore forces true; otherwise the property is read with a default of
        // true.
        ORACLE_JDBC_CONNECTION_USE_SERVICE = DSProperties.DB_CLUSTER ? true : p.getServerProperty("wt.pom.oracle.jdbcConnectionUseService", true);
        ORACLE_NLSSORT_TRUNCATE_LENGTH = p.getServerProperty("wt.pom.oracle.nlssort.truncateLength", 600);
        EMPTY_TABLE_QUERY_CLASS_CHUNK_SIZE = p.getServerProperty("wt.pom.emptyTableQueryClassChunkSize", 400);
        EMPTY_TABLE_QUERY_EXCLUDED_SOURCE_CLASS_NAMES = p.getServerProperty("wt.pom.emptyTableQuery.excludedSourceClassNames", "");
        // Defaults to half the maximum connection count by integer division, so the default 5
        // gives 2. MAX_DB_CONNECTIONS must be assigned before this line.
        RESULT_SET_THREAD_POOL_SIZE = p.getServerProperty("wt.pom.resultSetThreadPool.size", MAX_DB_CONNECTIONS / 2);
        RESULT_SET_THREAD_POOL_QUEUE_SIZE = p.getServerProperty("wt.pom.resultSetThreadPool.queueSize", -1);
        RESULT_SET_THREAD_POOL_IMPLICIT_ENABLED = p.getServerProperty("wt.pom.resultSetThreadPool.implicitEnabled", false);
        PDS_DECODE_BYPASS_USER_LOADER = p.getServerProperty("wt.pom.pdsDecoderBypassUserLoader", true);
        EXTERNAL_TABLE_VALID_SCHEMA_NAMES = p.getServerProperty("wt.pom.externalTableValidSchemaNames", null);
        PDS_HANDLE_BYTE_AS_SHORT = p.getServerProperty("wt.pom.pdsHandleByteAsShort", (ds instanceof SQLServer));
        PDS_TRUNCATE_DATE = p.getServerProperty("wt.pom.pdsTruncateDate", (ds instanceof Oracle));
        COMBINE_OR_SUBSELECT_EXPRESSIONS = p.getServerProperty("wt.pom.combineOrSubSelectExpressions", true);
        USE_EXPLICIT_TIMEZONE_FOR_JDBC = p.getServerProperty("wt.pom.useExplicitTimezoneForJDBC", (appServFlag != 0));
        // Either of the two keys being true switches this on.
        boolean handleLV = p.getServerProperty("wt.pom.blobRead.handle620LV", false)
                || p.getServerProperty("wt.pom.blobRead.handleOldLV", false);
        try {
            // A JVM system property of the same name, when present, overrides the result.
            // Boolean.getBoolean is true only for "true" in any letter case, so any other value
            // turns it off. A SecurityException leaves the value from the properties.
            if (System.getProperty("wt.pom.blobRead.handleOldLV") != null)
                handleLV = Boolean.getBoolean("wt.pom.blobRead.handleOldLV");
        } catch (SecurityException securityException) {}
        HANDLE_620_LOCALIZED_VALUES = handleLV;
        boolean blobRewriteEnabled = p.getServerProperty("wt.pom.blobRewrite.enabled", false);
        try {
            // The same system-property override as above, applied to blob rewriting.
            if (System.getProperty("wt.pom.blobRewrite.enabled") != null)
                blobRewriteEnabled = Boolean.getBoolean("wt.pom.blobRewrite.enabled");
        } catch (SecurityException securityException) {}
        BLOB_REWRITE_ENABLED = blobRewriteEnabled;
        int majorVersion = -1;
        int minorVersion = -1;
        // The driver version is probed only in the method server, by loading the JDBC_DRIVER class
        // and instantiating it. If the class is not a java.sql.Driver, or one of the caught
        // exceptions occurs, both numbers stay -1.
        if (RemoteMethodServer.ServerFlag)
            try {
                Class<?> jdbcClass = Class.forName(JDBC_DRIVER);
                if (Driver.class.isAssignableFrom(jdbcClass)) {
                    Driver driver = (Driver) jdbcClass.newInstance();
                    majorVersion = driver.getMajorVersion();
                    minorVersion = driver.getMinorVersion();
                }
            } catch (ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
            } catch (InstantiationException ie) {
                ie.printStackTrace();
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
            }
        JDBC_DRIVER_MAJOR_VERSION = majorVersion;
        JDBC_DRIVER_MINOR_VERSION = minorVersion;
        // Logger levels are only raised, never lowered, because each is set only when not already
        // enabled for the target level. The two summary loggers go to info only when their
        // intervals are positive, so those summaries are emitted. The JDBC logger is raised to at
        // least warn.
        if (RemoteMethodServer.ServerFlag) {
            Logger local = null;
            if (REFRESH_CACHE_SUMMARY_INTERVAL > 0) {
                local = LogR.getLogger("wt.pom.refreshCache");
                if (!local.isEnabledFor(Level.INFO))
                    local.setLevel(Level.INFO);
            }
            if (STATEMENT_CACHE_SUMMARY_INTERVAL > 0) {
                local = LogR.getLogger("wt.pom.statementCache.summary");
                if (!local.isEnabledFor(Level.INFO))
                    local.setLevel(Level.INFO);
            }
            local = LogR.getLogger("wt.pom.jdbc");
            if (!local.isEnabledFor(Level.WARN))
                local.setLevel(Level.WARN);
        }
        // Runs last because it reads every constant assigned above.
        logProperties();
    }
}
