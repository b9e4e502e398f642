package wt.pds;

import java.sql.SQLException;

import wt.pom.DBProperties;
import wt.pom.DatastoreException;
import wt.pom.WTConnection;
import wt.util.WTException;

/**
 * Takes the temporary table from the pool of the connection, one per value type and size
 * threshold, so that the tables are created once per connection and reused.
 */
public class PooledTempTableArrayBindOptimizationProcessor extends AbstractTempTableArrayBindOptimizationProcessor {

    @Override
    public String getTempTable(int sqlType, int threshold, QueryContext context) throws WTException {
        WTConnection connection = context.getConnection();
        try {
            // A failed lookup on the connection is passed on as DatastoreException.
            return connection.getPooledTempTableName(sqlType, threshold);
        } catch (SQLException e) {
            throw new DatastoreException(e);
        }
    }

    @Override
    public boolean requiresUniqueValues() {
        // With a primary key on the temporary table, duplicate values would break the insert, so
        // they must be removed first.
        return DBProperties.IN_CLAUSE_BIND_OPTIMIZATION_TEMP_TABLE_USE_PRIMARY_KEY;
    }
}
