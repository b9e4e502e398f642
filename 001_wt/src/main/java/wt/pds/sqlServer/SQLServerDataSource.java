/*
 * Builds the SQL Server JDBC URL for StandardDataSource from DSProperties, with one shared
 * instance held in a static field.
 */
package wt.pds.sqlServer;

import wt.dataservice.DSProperties;
import wt.pds.StandardDataSource;

/**
 * Implementation of <code>javax.sql.DataSource</code> for use with the SQL Server JDBC driver.
 */
public class SQLServerDataSource extends StandardDataSource
{
	private static SQLServerDataSource sqlServerDataSource = new SQLServerDataSource();
	
	public SQLServerDataSource() {
		
	}
		
	public static SQLServerDataSource getSqlServerDataSource() {
		return (sqlServerDataSource);
	}

	@Override
	public String getURL() {
		// For example, host "db1", an empty service, port "1433" and database "wc" give JDBC_URL +
		// "//db1:1433;databaseName=wc". Each optional part is added only when it is non-empty, and
		// length() needs every property to be non-null.
		StringBuilder sb = new StringBuilder();
		sb.append(DSProperties.JDBC_URL).append("//");	// i.e. jdbc:sqlserver://
		sb.append(DSProperties.JDBC_HOST);
		if(DSProperties.JDBC_SERVICE.length() > 0)
			sb.append('\\').append(DSProperties.JDBC_SERVICE);	//i.e. jdbc:sqlserver://machine\servicename
		if(DSProperties.JDBC_PORT.length() > 0)
			sb.append(':').append(DSProperties.JDBC_PORT);		//i.e. jdbc:sqlserver://machine:port
		if(DSProperties.JDBC_DATABASE.length() > 0)
			sb.append(';').append("databaseName").append('=').append(DSProperties.JDBC_DATABASE);	//i.e. jdbc:sqlserver://machine:port;databaseName=sid
		return sb.toString();
	}
}
