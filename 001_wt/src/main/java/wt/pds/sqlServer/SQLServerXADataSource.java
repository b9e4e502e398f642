/*
 * Supplies SQL Server XA connections through one Microsoft JDBC XA data source shared by all
 * instances. The first constructor builds it from the configured host, port and database. Each
 * getXAConnection call wraps a connection from it in a holder and passes the underlying connection
 * to the inherited handleConnection first.
 */
package wt.pds.sqlServer;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import wt.dataservice.DSProperties;
import wt.pds.StandardDataSource;

/**
 * <B>SQLServerXADataSource</B> holds the XADataSource implementation for <code>SQLServer</code>.
 * @see         SQLServerDataSource
 */

public class SQLServerXADataSource extends SQLServerDataSource implements XADataSource {

	/* Actual XADataSource implementation */
	private static XADataSource DATA_SOURCE = null;

	/**
	 * Creates the data source.
	 * @param connectionProperties Connection properties.
	 */
	private static XADataSource createDataSource(Properties connectionProperties) throws SQLException {
		com.microsoft.sqlserver.jdbc.SQLServerXADataSource result = new com.microsoft.sqlserver.jdbc.SQLServerXADataSource();
		result.setServerName(DSProperties.JDBC_HOST);
		// An empty port leaves the driver's default port in place; a non-numeric one makes
		// parseInt throw NumberFormatException.
		if(DSProperties.JDBC_PORT.length() > 0)
			result.setPortNumber(Integer.parseInt(DSProperties.JDBC_PORT));
		result.setDatabaseName(DSProperties.JDBC_DATABASE);
		return result;
	}

	/**
	 * Constructs an <code>SQLServerXADataSource</code>.
	 */
	public SQLServerXADataSource() {
		// Double-checked locking lets only the first constructor build the shared source; a
		// failure is only logged, leaving the field null so a later construction tries again.
		if (DATA_SOURCE == null) {
			synchronized (SQLServerXADataSource.class) {
				if (DATA_SOURCE == null) {
					try {
						DATA_SOURCE = createDataSource(getConnectionPropertiesInfo());
					} catch (java.sql.SQLException e) {
						JDBC_LOGGER.error("SQLServerXADataSource() cannot create datasource", e);
					}
				}
			}
		}
	}

	/**
	 * <B>Forwards the method calls on to the underlying XADataSource implementation.</B>
	 */

	public XAConnection getXAConnection() throws SQLException {
		// Uses the configured database user and password.
		return getXAConnection(DSProperties.DB_USER, DSProperties.DB_PASSWORD);
	}

	public XAConnection getXAConnection(String username, String password) throws SQLException {
		XAConnection result = new StandardDataSource.XAConnectionHolder(DATA_SOURCE.getXAConnection(username, password));
		handleConnection(result.getConnection());
		return result;
	}

}
