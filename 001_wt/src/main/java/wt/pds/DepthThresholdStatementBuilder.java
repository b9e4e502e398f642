package wt.pds;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.pom.DatastoreException;
import wt.pom.WTConnection;
import wt.query.OrderByClause;
import wt.util.WTException;

/**
 * The filter of a query over many classes (one sub-query per class table, at or above the depth
 * threshold): each sub-query is first run for one row, and only the sub-queries that find rows are
 * kept, so that the query itself reads only the tables that hold results.
 */
public class DepthThresholdStatementBuilder implements StatementFilter {

    private static final Logger LOGGER = LogR.getLogger("wt.pds.general");

    private final QuerySpecStatementBuilder builder;

    public DepthThresholdStatementBuilder(QuerySpecStatementBuilder builder) {
        this.builder = builder;
    }

    public int execute(Vector[] tables, WTConnection connection, AttributeMapInfo attributeMapInfo) throws WTException {
        // The result builder is cloned, so setting the attribute map below changes the clone and
        // not the builder the query spec keeps.
        ResultBuilder resultBuilder = (ResultBuilder) builder.getQuerySpec().getResultBuilder().clone();
        try {
            resultBuilder.setAttributeMapInfo(attributeMapInfo); // the item builders select the columns it maps
        } catch (wt.util.WTPropertyVetoException e) {
            throw new WTException(e);
        }
        Vector aliases = builder.getFromClause().getAliases();
        // Kept sub-queries move to the front of the array in their order. Entries from "kept"
        // onward keep stale values and must be ignored by the caller.
        int kept = 0;
        for (int i = 0; i < tables.length; i++) {
            // Bind parameters are reset before each build, so one sub-query's parameters are not
            // added to the previous one's.
            builder.resetBindParameterVectors();
            // The order by clause is left out: only whether any row exists is tested.
            String sql = builder.buildSQLStatement(tables[i], aliases, resultBuilder, builder.isDistinct(),
                    builder.getWhereClause(), (OrderByClause) null, builder.getGroupByClause(), builder.getHavingClause(), 0,
                    false);
            // A sub-query that yields no SQL is kept without being tested.
            if (sql == null || hasRows(connection, sql, builder.getStatementBindParameters(0))) {
                tables[kept++] = tables[i];
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("execute(): sub-queries=" + tables.length + " kept=" + kept);
        }
        return kept;
    }

    private static boolean hasRows(WTConnection connection, String sql, Vector bindParameters) throws WTException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        boolean failed = true;
        try {
            statement = connection.prepareStatement(sql);
            // Only existence matters, so the database is asked for at most one row.
            statement.setMaxRows(1);
            BindParameterUtil.bindStatementParameters(connection, statement, 1, bindParameters, 1);
            resultSet = statement.executeQuery();
            boolean found = resultSet.next();
            // failed stays true if any step above throws, so freeStatement learns the statement is
            // unusable.
            failed = false;
            return found;
        } catch (SQLException e) {
            throw new DatastoreException(e, sql + "; Bind Parameters=" + bindParameters);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    // the statement may be cached: it must not keep the limit
                    statement.setMaxRows(0);
                }
            } catch (SQLException e) {
                // A failure to close the result set or to clear the row limit also marks the
                // statement as failed.
                failed = true;
            }
            if (statement != null) {
                connection.freeStatement(sql, statement, failed);
            }
        }
    }
}
