/*
 * Supplies PostgreSQL XA connections by delegating to one driver-provided PGXADataSource shared by
 * every instance of this class. The first constructor call builds that source from the
 * DSProperties host, port and database, and later instances reuse it. Each connection it hands out
 * is wrapped in a StandardDataSource.XAConnectionHolder, and its underlying Connection is passed
 * to handleConnection before it is returned.
 */
package wt.pds.postgreSQL;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import org.postgresql.xa.PGXADataSource;

import wt.dataservice.DSProperties;
import wt.pds.StandardDataSource;

/**
 * Implementation of <code>javax.sql.XADataSource</code> for use with the PostgreSQL JDBC driver.
 */
public class PostgreSQLXADataSource extends PostgreSQLDataSource implements XADataSource {
    /** PostgreSQL supplied implementation of <code>XADataSource</code> **/
    private static XADataSource DATA_SOURCE = null;


    private static XADataSource createDataSource() throws SQLException {
        PGXADataSource dataSource = new PGXADataSource();
        dataSource.setServerName(DSProperties.JDBC_HOST);
        // The port is set only when the property is non-null and non-empty; a non-numeric value
        // makes parseInt throw NumberFormatException, which the constructor's SQLException catch
        // does not handle.
        if (DSProperties.JDBC_PORT != null && !DSProperties.JDBC_PORT.isEmpty()) {
            dataSource.setPortNumber(Integer.parseInt(DSProperties.JDBC_PORT));
        }
        dataSource.setDatabaseName(DSProperties.JDBC_DATABASE);
        return dataSource;
    }

    /**
     * Constructs a <code>PostgreSQLXADataSource</code> instance.
     */
    public PostgreSQLXADataSource() {
        if (DATA_SOURCE == null) {
            synchronized (PostgreSQLXADataSource.class) {
                // The second null check under the class lock stops two threads that both saw null
                // from each building a source; if creation fails, the error is logged, the field
                // stays null, and the next construction tries again.
                if (DATA_SOURCE == null) {
                    try {
                        DATA_SOURCE = createDataSource();
                    } catch (SQLException e) {
                        JDBC_LOGGER.error("PostgreSQLXADataSource() cannot create datasource", e);
                    }
                }
            }
        }
    }

    @Override
    public XAConnection getXAConnection() throws SQLException {
        // Uses the configured database user and password.
        return getXAConnection(DSProperties.DB_USER, DSProperties.DB_PASSWORD);
    }

    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException {
        // The driver connection is wrapped first, and the wrapper's Connection is then passed to
        // handleConnection.
        XAConnection connection = new StandardDataSource.XAConnectionHolder(DATA_SOURCE.getXAConnection(user, password));
        handleConnection(connection.getConnection());
        return connection;
    }
}
