/*
 * Provides XA connections through one Oracle XA data source shared by all instances. The first
 * constructor call creates it with the thin driver, the configured host, port and service, and the
 * connection properties computed by the parent class. Each XA connection is wrapped in a holder,
 * and its underlying connection gets the parent's handling, including row prefetch.
 */
package wt.pds.oracle81;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import wt.dataservice.DSProperties;
import wt.pds.StandardDataSource;

public class OracleXADataSource
	extends OracleDataSource
	implements XADataSource
{
    private static final String DRIVER_TYPE = "thin";

    /**
     * Set lazily by the constructor while holding the class lock. It stays null if creation fails,
     * because that error is only logged.
     */
    private static XADataSource DATA_SOURCE = null;

    private static XADataSource
	createDataSource( Properties connectionProperties )
	    throws SQLException
	{
	    oracle.jdbc.xa.client.OracleXADataSource source =
		new oracle.jdbc.xa.client.OracleXADataSource ();

	    source.setDriverType( DRIVER_TYPE );
	    source.setServerName( DSProperties.JDBC_HOST );
	    // An empty or non-numeric port throws NumberFormatException, which the constructor does
	    // not catch because it catches only SQLException.
	    source.setPortNumber( Integer.parseInt(DSProperties.JDBC_PORT) );
	    source.setDatabaseName( DSProperties.JDBC_SERVICE );
	    source.setConnectionProperties(connectionProperties);

	    return source;
	}

    public
    OracleXADataSource()
    {
        if( DATA_SOURCE == null )
        {
            synchronized(OracleXADataSource.class)
            {
                if( DATA_SOURCE == null ) {
                    try {
                        DATA_SOURCE = createDataSource( this.getConnectionPropertiesInfo() );
                    }
                    catch (SQLException e){
                        JDBC_LOGGER.error("OracleXADataSource() cannot create datasource",e);
                    }
                }
            }
        }
    }

    public XAConnection
    getXAConnection()
        throws SQLException
    {
        return getXAConnection( DSProperties.DB_USER, DSProperties.DB_PASSWORD );
    }

    public XAConnection
    getXAConnection( String userName, String password )
        throws SQLException
    {
	XAConnection conn =
            new StandardDataSource.XAConnectionHolder(
		DATA_SOURCE.getXAConnection(userName, password) );
	// Applies the parent's connection handling to the physical connection behind the XA connection
	// before returning it.
	handleConnection(conn.getConnection());
	return conn;
    }
}
