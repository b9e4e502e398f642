package wt.pom;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Prepares the statements of a connection and may keep freed ones for reuse with the same SQL.
 */
public interface StatementManager {

    /** Called once a new datastore connection is open. */
    public void initializeConnection(WTConnection connection) throws SQLException;

    /**
     * @param callable true for a stored procedure call
     * @return a statement for the SQL, new or kept from an earlier use
     */
    public PreparedStatement prepare(WTConnection connection, String sql, boolean callable) throws SQLException;

    /**
     * Takes back a statement the caller is done with.
     *
     * @param cache false to close the statement instead of keeping it
     */
    public void free(String sql, PreparedStatement statement, boolean callable, boolean cache) throws SQLException;

    /** Closes the statements kept for the connection. */
    public void freeConnection(WTConnection connection);

    /** Closes all kept statements. */
    public void clear();
}
