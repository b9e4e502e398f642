/*
 * Builds a DB2 JDBC URL from the configured datasource properties, adding service, port and
 * database only when each is non-empty, then a fixed set of driver options.
 */
package wt.pds.db2;

import wt.dataservice.DSProperties;
import wt.pds.StandardDataSource;

/**
 * Builds the DB2 JDBC URL including the driver options.
 */
public class DB2DataSource extends StandardDataSource {
	
	public String getURL() {
		StringBuilder url = new StringBuilder();
		
                url.append(DSProperties.JDBC_URL).append("//"); //$NON-NLS-1$
		url.append(DSProperties.JDBC_HOST);

		// Example: host "h", port "50000", database "d" and an empty service give the JDBC_URL
		// value followed by "//h:50000/d:" and the options.
		if (DSProperties.JDBC_SERVICE.length() > 0)
			url.append('\\').append(DSProperties.JDBC_SERVICE);
		if (DSProperties.JDBC_PORT.length() > 0) 
			url.append(':').append(DSProperties.JDBC_PORT);
		if (DSProperties.JDBC_DATABASE.length() > 0)
		    url.append("/").append(DSProperties.JDBC_DATABASE); //$NON-NLS-1$
		// A colon separates the location from the driver options, each of which ends with a
		// semicolon.
		url.append(":") //$NON-NLS-1$
		   .append("driverType=4;fullyMaterializeLobData=true;fullyMaterializeInputStreams=true;progressiveStreaming=2;progresssiveLocators=2;"); //$NON-NLS-1$
		return url.toString();
	}
}
