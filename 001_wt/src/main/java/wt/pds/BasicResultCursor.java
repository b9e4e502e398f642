/*
 * next drives the whole cursor. It opens statements lazily through openNext, reads rows from the
 * current result set, builds each row with the result builder and drops rows the access controller
 * rejects, moving to the next statement once one is drained. statementIndex, statement and
 * resultSet hold the state of the open statement. closeCurrent returns that statement to the
 * connection, and close resets the index to -1.
 */
package wt.pds;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import wt.pom.DBProperties;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The result cursor that runs the statements one after the other in the calling thread and reads
 * each result set to its end before running the next statement.
 */
public class BasicResultCursor extends AbstractResultCursor implements Cloneable {

    /**
     * The index starts at -1 because openNext pre-increments it, so the first statement run is
     * index 0.
     */
    private transient int statementIndex = -1;
    private transient PreparedStatement statement;
    private transient ResultSet resultSet;

    public BasicResultCursor() {
        super();
    }

    @Override
    public Object[] next() throws WTException {
        Object[] result = null;
        try {
            while (result == null) {
                // When openNext returns true, resultSet is not null.
                if (resultSet == null && !openNext()) {
                    return null;
                }
                if (!resultSet.next()) {
                    // A drained result set is closed before the next statement opens, so at most
                    // one statement is open at a time.
                    closeCurrent(false);
                    continue;
                }
                int limit = getQueryLimit();
                // The limit is checked before counting, so with a limit of 2 the third row throws
                // PartialResultException instead of being returned; -1 means no limit.
                if (limit != -1 && count >= limit) {
                    throw new PartialResultException(limit, null);
                }
                count++;
                incrementResultSetLength();
                result = getResultBuilder().build(resultSet, getStatementBuilder());
                // A row that is denied is still counted toward the limit, and the loop goes on to
                // read the next row.
                if (result != null && !getAccessController().checkAccess(result)) {
                    result = null;
                }
            }
        } catch (SQLException e) {
            closeCurrent(true);
            // The failing statement is freed as failed, and its SQL is attached to the exception.
            throw new DatastoreException(e, getStatementBuilder().getSqlStatements()[statementIndex]);
        }
        return result;
    }

    /** Runs the next statement; false when there is none left. */
    private boolean openNext() throws SQLException, PersistenceException {
        StatementBuilder statementBuilder = getStatementBuilder();
        while (++statementIndex < statementBuilder.getStatementCount()) {
            QueryInfo queryInfo = new QueryInfo();
            try {
                executeQuery(getConnection(), statementBuilder, statementIndex, queryInfo);
            } finally {
                // The fields are set in finally, so whatever executeQuery prepared before failing
                // stays where closeCurrent can free it.
                statement = queryInfo.statement;
                resultSet = queryInfo.resultSet;
            }
            clearCurrentResultSetLength();
            if (resultSet != null) {
                return true;
            }
            // A statement that gave no result set is freed, and the loop tries the next one.
            closeCurrent(false);
        }
        // end of data: the objects built are no longer shared between rows
        try {
            getResultBuilder().setObjectTable(null);
        } catch (WTPropertyVetoException e) {
            throw new PersistenceException(e);
        }
        return false;
    }

    private void closeCurrent(boolean failed) {
        // The statement is also treated as failed when DBProperties reports that count has reached
        // the statement cache's result-set limit, and freeStatement receives that flag.
        failed = failed || DBProperties.isStatementCacheResultSetLimit(count);
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            failed = true;
        } finally {
            if (statement != null) {
                String[] sql = getStatementBuilder().getSqlStatements();
                WTConnection connection = getConnection();
                // The bounds check guards the case where the index has already passed the last
                // statement.
                connection.freeStatement(statementIndex < sql.length ? sql[statementIndex] : "", statement, failed);
            }
            resultSet = null;
            statement = null;
        }
    }

    @Override
    public void close() {
        super.close();
        closeCurrent(false);
        statementIndex = -1;
    }

    @Override
    public boolean advance(int count) throws WTException {
        // If the rows run out, the loop stops early; for example, advance(3) with two rows left
        // reads both and returns false.
        while (count > 0) {
            if (next() == null) {
                break;
            }
            --count;
            // skipped rows do not use up the query limit
            this.count--;
        }
        return count == 0;
    }

    @Override
    public Object clone() {
        BasicResultCursor cursor = new BasicResultCursor();
        // The new cursor's private fields keep their initial values, so the clone starts with no
        // open statement.
        clone(cursor);
        return cursor;
    }
}
