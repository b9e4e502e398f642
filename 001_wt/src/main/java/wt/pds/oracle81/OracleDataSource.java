/*
 * Supplies Oracle JDBC settings to the standard data source. It builds the connection URL from the
 * configured host, port and service, sets row prefetch on each connection it handles, and adds a
 * cached-buffer-size property derived from a configured memory limit. A shared instance is held in
 * a static field.
 */
package wt.pds.oracle81;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleConnection;

import wt.dataservice.DSProperties;
import wt.pds.StandardDataSource;
import wt.pom.DBProperties;

public class
OracleDataSource extends StandardDataSource
{
	private static OracleDataSource oracleDataSource = new OracleDataSource();
	
	public static OracleDataSource getOracleDataSource() {
		return oracleDataSource;
	}

    private static final char JDBC_SEPARATOR = ':';
    private static final char JDBC_SEPARATOR_SERVICE = '/';

    public
    OracleDataSource()
    {
    }

    public String
    getURL()
    {
        // With an empty port or service only the host follows '@'. Otherwise ":port" is added,
        // then "/service" when service names are configured or ":service" when they are not,
        // giving for example "@h:1521/orcl" or "@h:1521:orcl".
        StringBuilder builder = new StringBuilder();
        builder.append(DSProperties.JDBC_URL).append('@');
        builder.append(DSProperties.JDBC_HOST);
        if(!(DSProperties.JDBC_PORT.length() == 0 || DSProperties.JDBC_SERVICE.length() == 0)){
            builder.append(JDBC_SEPARATOR).append(DSProperties.JDBC_PORT);
            if (DBProperties.ORACLE_JDBC_CONNECTION_USE_SERVICE) {
                builder.append(JDBC_SEPARATOR_SERVICE).append(DSProperties.JDBC_SERVICE);
            } else {
                builder.append(JDBC_SEPARATOR).append(DSProperties.JDBC_SERVICE);
            }
        }
        return builder.toString();
    }

    protected void
    handleConnection( Connection conn )
        throws SQLException
    {
        // The superclass handling runs first. The prefetch cast that follows requires an Oracle
        // driver connection.
        super.handleConnection( conn );
        ((OracleConnection)conn).setDefaultRowPrefetch(DBProperties.ROW_PREFETCH);
    }

     protected Properties getConnectionPropertiesInfo(){
         Properties connectionProperties = super.getConnectionPropertiesInfo();
         if(DBProperties.ORACLE_JDBC_CONNECTION_MEMORY_LIMIT > 0){
             // Starts at 64 KiB and doubles once for each power of two from 2 to 512 that does not
             // exceed a third of the limit. For a limit of 30 the third is 10, so it doubles for
             // 2, 4 and 8 and stops at 16, giving 512 KiB. The cap is nine doublings, which is 32
             // MiB.
             int userCacheLimit = DBProperties.ORACLE_JDBC_CONNECTION_MEMORY_LIMIT/3;
             long maxCachedBufferSize = 64 * 1024;
             int factor = 1;
             while(factor < 512){
                 factor <<= 1;
                 if(userCacheLimit < factor)
                    break;
                 maxCachedBufferSize = maxCachedBufferSize << 1;
             }
             if( connectionProperties == null )
                 connectionProperties = new Properties();
             if(JDBC_LOGGER.isDebugEnabled())
                 JDBC_LOGGER.debug("getConnectionPropertiesInfo(): maxCachedBufferSize="+maxCachedBufferSize);
             connectionProperties.put("oracle.jdbc.maxCachedBufferSize",Long.toString(maxCachedBufferSize));
         }
         return connectionProperties;
     }
}
