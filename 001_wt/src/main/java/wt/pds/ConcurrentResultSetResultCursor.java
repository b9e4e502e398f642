/*
 * Serves query rows to a caller while a background task reads them from one or more JDBC result
 * sets. The first next() runs every statement from the statement builder, then hands a Processor
 * to a ConcurrentResultCursorWorker on the executor. The Processor reads the result sets in order
 * on the worker's thread, turns each row into a RowInfo through the result builder, and closes
 * each result set and frees its statement once it is exhausted. next() takes RowInfo objects from
 * the worker, applies access control and skips rejected rows. close() releases whatever result
 * sets and statements remain and reports accumulated fetch time. The resultSets, statements and
 * fetchDuration fields are shared by the caller's thread and the worker's thread.
 */
package wt.pds;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.jmx.DatastoreMonitor;
import wt.fc.profiling.SQLProfilingKey;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.ConcurrentResultCursorWorker.ResultCursorProcessor;
import wt.pds.ResultSetThreadPoolManager.RowInfo;
import wt.pom.DBProperties;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.tools.profiler.ProfilerServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ConcurrentResultSetResultCursor extends AbstractResultCursor implements Cloneable {

    private static final String CLASSNAME = ConcurrentResultSetResultCursor.class.getName();
    private static final Logger LOGGER = LogR.getLogger("wt.pds.concurrent");

    // Used to provide concurrent access between the thread in this class AND
    // the thread servicing this query request.
    private transient BlockingQueue<RowInfo> queue = null;
    // Used by concurrent access threads
    private transient ConcurrentResultCursorWorker worker = null;

    /**
     * Receives the worker on the first next(); clone() passes it on to the copy.
     */
    private transient Executor executor = null;

    // PreparedStatement(s) that correspond to each resultSet
    private transient PreparedStatement statements[] = null;
    /**
     * Parallel arrays indexed by statement position: entry i holds the result set, statement and
     * bind-parameter text of statement i. The Processor nulls entries as it finishes them, and
     * close() frees those still set.
     */
    private transient ResultSet resultSets[] = null;
    private transient String bindParameterDisplays[] = null;
    /**
     * Nanoseconds spent in ResultSet.next() calls while timing tracing is on; summed by the
     * Processor, then reported and reset by close().
     */
    private transient long fetchDuration = 0;

    public ConcurrentResultSetResultCursor() {
        super();
    }

    public ConcurrentResultSetResultCursor(Executor executor) {
        super();

        this.executor = executor;
    }

    @Override
    public Object[] next() throws WTException {
        final String METHOD = "next()";

        // The first call, or the first after the finally block below has cleared the worker,
        // executes the queries and starts the background worker; other calls only consume rows.
        if (worker == null) {
            buildResultSets();

            queue = ResultSetThreadPoolManager.buildQueue();

            ResultCursorProcessor processor = new Processor();
            worker = new ConcurrentResultCursorWorker(processor, queue);

            // From here the Processor reads rows on the executor's thread, so the result set and
            // statement arrays must already be filled by buildResultSets().
            executor.execute(worker);
        }

        Object[] result = null;
        try {
            // Loops until a row passes access control. A rejected row yields null, so another is
            // taken, and every row taken counts toward count and the query limit. Example: with a
            // limit of 2 and the first two rows rejected, the third pass throws
            // PartialResultException before fetching.
            do {
                int limit = getQueryLimit();
                if (limit != -1 && count >= limit)
                    throw new PartialResultException(limit, null);

                // A null RowInfo is taken as the end of the rows.
                RowInfo rowInfo = worker.getNextRow();

                if (LOGGER.isTraceEnabled())
                    LOGGER.trace(METHOD + ": count=" + count + " rowInfo=" + rowInfo);

                if (rowInfo == null)
                    return result;

                count++;

                if (result != null) {
                    // The Result Set row limit depends on the number of calls to next()
                    // and not the number of deserialized objects.
                    incrementResultSetLength();
                }

                result = processAccessControl(rowInfo);
            } while (result == null);
        } finally {
            // Runs whenever no row is returned, whether at the end of the rows or because of an
            // exception, dropping the worker and clearing the result builder's object table.
            if (result == null) {
                worker = null;

                try {
                    getResultBuilder().setObjectTable(null);
                } catch (wt.util.WTPropertyVetoException e) {
                    throw new PersistenceException(e);
                }
            }
        }
        return result;
    }

    // Close the resultCursor and the resource associated with it.
    @Override
    public void close() {
        super.close();

        worker = null;
        queue = null;

        // The failed flag is passed to freeStatement for each remaining statement. It starts from
        // whether DBProperties.isStatementCacheResultSetLimit accepts the row count, and once a
        // close throws SQLException it stays true for that statement and every later one.
        boolean failed = DBProperties.isStatementCacheResultSetLimit(count);
        WTConnection conn = getConnection();
        int numResultSet = (resultSets == null) ? 0 : resultSets.length;

        StatementBuilder statementBuilder = getStatementBuilder();
        String[] statements = (statementBuilder == null) ? null : statementBuilder.getSqlStatements();

        // Entries the Processor already closed and freed are null and are skipped here. A
        // statement past the end of the builder's SQL list is freed under an empty SQL string.
        for (int i = 0; i < numResultSet; i++) {
            try {
                if (resultSets[i] != null)
                    resultSets[i].close();
            } catch (SQLException ex) {
                failed = true;
            }
            finally {
                if (this.statements[i] != null)
                    conn.freeStatement(i >= statements.length ? "": statements[i], this.statements[i], failed);
            }
        }
        resultSets = null;
        this.statements = null;

        // Reports the summed fetch time once and zeroes it, so a repeated close() adds nothing
        // more.
        if (DBProperties.TRACE_TIMING_ENABLED && fetchDuration > 0) {
            DatastoreMonitor.incrementJdbcElapsedTime(fetchDuration, (conn == null) ? null : conn.getInfo());
            fetchDuration = 0;
        }
    }

    @Override
    public boolean advance(int count) throws WTException {
        // Skips rows by calling next(), and each row skipped takes one back off count. Returns
        // true only when every requested row was consumed. Example: advance(3) with two rows left
        // ends with count at 1 and returns false, advance(0) returns true, and a negative count
        // returns false.
        if (count >= 0) {
            while (count > 0) {
                Object[] obj = next();
                if (obj == null)
                    break;
                --count;
                this.count--;
            }
        }
        return (count == 0) ? true : false;
    }

    private void buildResultSets() throws WTException {
        StatementBuilder statementBuilder = getStatementBuilder();
        int numStatements = statementBuilder.getStatementCount();

        // With no statements the arrays stay null, and the Processor then returns no rows.
        if (numStatements > 0) {
            resultSets = new ResultSet[numStatements];
            statements = new PreparedStatement[numStatements];
            bindParameterDisplays = new String[numStatements];
        }

        WTConnection conn = getConnection();

        for (int count = 0; count < numStatements; count++) {

            QueryInfo queryInfo = new QueryInfo();

            try {
                executeQuery(conn, statementBuilder, count, queryInfo);
            } catch (SQLException sqle) {
                // Wraps the failure with the SQL text and bind parameters of the statement that
                // failed.
                throw new DatastoreException(
                        sqle,
                        statementBuilder.getSqlStatements()[count] + "; Bind Parameters=" + statementBuilder.getStatementBindParameters(count));
            } finally {
                // Stored in finally so a statement or result set opened before a failure is still
                // recorded and can be released by close().
                statements[count] = queryInfo.statement;
                resultSets[count] = queryInfo.resultSet;
                bindParameterDisplays[count] = queryInfo.bindParameterDisplay;
            }
        }
    }

    @Override
    public Object clone() {
        // The clone starts its worker on the same executor.
        ConcurrentResultSetResultCursor rc = new ConcurrentResultSetResultCursor(executor);
        clone(rc);

        return rc;
    }

    // Apply the access control to all of the persistable objects, if allowed.
    private Object[] processAccessControl(RowInfo info) throws WTException {
        Object[] result = null;
        AccessControllerProcessor acProcessor = getResultBuilder().getAccessControllerProcessor();
        int itemCount = info.getItemCount();
        List accessControllerItemBuilders = info.getAccessControlItemBuilders();
        List regularItemBuilders = info.getItemBuilders();
        boolean allPersistables = info.isAllPersistable();
        // The input array is typed Persistable[] when the row says every item is persistable,
        // otherwise Object[]. The processor receives it together with both builder lists and the
        // row's built data.
        Object[] inputObjects = allPersistables ? new Persistable[itemCount]
                                                : new Object[itemCount];

        result = acProcessor.processResults(inputObjects, accessControllerItemBuilders, regularItemBuilders, info.getData());
        // A row that fails checkAccess becomes null, which makes next() take another row.
        if (result != null && !getAccessController().checkAccess(result)) {
            result = null;
        }

        return result;
    }

    //--------------------------------------------------------------
    // Support class Processor
    //--------------------------------------------------------------

    public class Processor implements ResultCursorProcessor {
        /**
         * Position of the result set being read. It only grows, so each result set is read to its
         * end once, in statement order.
         */
        private int resultSetIndex = 0;
        /**
         * Rows built by this Processor, separate from the cursor's count and compared against the
         * same query limit, so the worker stops reading once limit rows are produced.
         */
        private int count = 0;

        /**
         * Captured when next() creates the Processor on the caller's thread, so profiling reports
         * sent from the worker's thread carry the caller's method context and stack.
         */
        private MethodContext parentMethodContext = MethodContext.getContext();
        private StackTraceElement[] parentStackTrace = new Throwable().getStackTrace();

        @Override
        public RowInfo getRow() throws WTException {
            final String METHOD = "getRow()";

            RowInfo rowInfo = null;

            int limit = getQueryLimit();
            // With the limit reached no result set is touched and null is returned.
            if (limit == -1 || count < limit) {
                StatementBuilder sb = getStatementBuilder();
                WTConnection conn = getConnection();

                // Moves across result sets until one yields a row. When a result set is exhausted,
                // it is closed, its statement freed and both entries nulled before the next index
                // is tried. Example: with two result sets where the first is empty, one call
                // closes the first and returns the second's first row.
                while (resultSets != null && resultSetIndex < resultSets.length) {
                    boolean hasNext = false;

                    try {
                        long startTimeNano = 0;
                        long startTimeMilli = 0;
                        // Nano time feeds fetchDuration, while milliseconds feed the profiler's
                        // elapsed time, which is cast to int.
                        if (DBProperties.TRACE_TIMING_ENABLED) {
                            startTimeMilli = System.currentTimeMillis();
                            startTimeNano = System.nanoTime();
                        }

                        hasNext = resultSets[resultSetIndex].next();

                        if (DBProperties.TRACE_TIMING_ENABLED) {
                            long endTimeNanoDelta = System.nanoTime() - startTimeNano;
                            long endTimeMilli = System.currentTimeMillis();

                            fetchDuration += endTimeNanoDelta;

                            // Report the fetch if SQL profiling is enabled
                            SQLProfilingKey profilingKey = SQLProfilingKey.getInstance();
                            if (profilingKey != null && profilingKey.isEnabled()) {
                                StringBuilder opType = new StringBuilder();
                                opType.append("DB FETCH: ");
                                opType.append(sb.getSqlStatements()[resultSetIndex]);

                                int elapsedTimeMilli = (int)(endTimeMilli - startTimeMilli);

                                ProfilerServerHelper.service.reportOpData(
                                        profilingKey,
                                        opType.toString(),
                                        elapsedTimeMilli,
                                        bindParameterDisplays[resultSetIndex],
                                        Thread.currentThread().getName(),
                                        parentMethodContext,
                                        parentStackTrace);
                            }
                        }

                    } catch (SQLException sqle) {
                        throw new DatastoreException(
                                sqle,
                                sb.getSqlStatements()[resultSetIndex]
                                + "; Bind Parameters="
                                + bindParameterDisplays[resultSetIndex]);
                    }

                    if (hasNext) {
                        rowInfo = build(resultSets[resultSetIndex], sb);
                        count++;
                        break;
                    }

                    boolean failed = false;
                    try {
                        if (resultSets[resultSetIndex] != null) {
                            resultSets[resultSetIndex].close();
                            resultSets[resultSetIndex] = null;
                        }
                    } catch (SQLException sqe) {
                        // Set a flag if a failure occurred so that the statement doesn't
                        // get added back to the statement cache.
                        failed = true;
                    } finally {
                        // Freed in finally so the statement is released even when closing its
                        // result set failed. Nulling it keeps close() from freeing it again.
                        if (statements[resultSetIndex] != null) {
                            conn.freeStatement(sb.getSqlStatements()[resultSetIndex], statements[resultSetIndex], failed);
                            statements[resultSetIndex] = null;
                        }
                    }

                    resultSetIndex++;
                }
            }
            if (LOGGER.isTraceEnabled())
                LOGGER.trace(METHOD + ": resultSetIndex=" + resultSetIndex + " count=" + count + " row=" + rowInfo);

            return rowInfo;
        }
    }

    /**
     * The result builder is first pointed at the current row. Then every access-control builder
     * fills the next slot of data, followed by each regular builder whose item count is above
     * zero. Example: two access-control builders and regular builders with item counts 1, 0 and 3
     * fill data[0] and data[1], then data[2] and data[3], skipping the empty one.
     */
    private RowInfo build(ResultSet rs, StatementBuilder sb) throws WTException {
        ResultBuilder rb = getResultBuilder();

        rb.createItemResultSets(rs, sb);

        Object[] data = new Object[rb.getAccessControlItemBuilderCount() + rb.getNonAccessControlItemCount()];
        int idx = 0;
        List accessControlItemBuilders = rb.getAccessControlItemBuilders();
        List itemBuilders = rb.getItemBuilders();

        if (accessControlItemBuilders != null) {
            Iterator iter = accessControlItemBuilders.iterator();
            while (iter.hasNext()) {
                ItemBuilder ib = (ItemBuilder)iter.next();

                data[idx+0] = ib.build();

                idx++;
            }
        }

        if (itemBuilders != null) {
            Iterator iter = itemBuilders.iterator();
            while (iter.hasNext()) {
                ItemBuilder ib = (ItemBuilder)iter.next();

                if (ib.getItemCount() > 0) {
                    data[idx+0] = ib.build();

                    idx++;
                }
            }
        }

        // The builder lists travel with the row so next() can pass them to the access controller
        // processor.
        RowInfo row = new RowInfo(data, accessControlItemBuilders, itemBuilders, rb.isAllPersistable());

        return row;
    }
}
