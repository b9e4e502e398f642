package wt.pds.postgreSQL;

import java.sql.Connection;
import java.sql.SQLException;

import wt.pom.TransactionManager;

/**
 * The transaction manager of a PostgreSQL datastore. PostgreSQL refuses to set the isolation level
 * of a connection inside a transaction, even to the level it has, and a connection is in one after
 * any statement run outside a transaction; so the level is set only when it changes.
 */
public class PostgreSQLTransactionManager extends TransactionManager {

    public PostgreSQLTransactionManager() {
    }

    protected void setTransactionIsolation(Connection con, int mode) throws SQLException {
        // Reading the level first avoids PostgreSQL's error when a transaction is already open at
        // that level; an actual change inside a transaction still fails.
        if (con.getTransactionIsolation() != mode) {
            super.setTransactionIsolation(con, mode);
        }
    }
}
