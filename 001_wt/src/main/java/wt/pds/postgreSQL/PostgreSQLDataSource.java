package wt.pds.postgreSQL;

import wt.dataservice.DSProperties;
import wt.pds.StandardDataSource;

/**
 * Single shared data source whose JDBC URL is built from the DSProperties settings.
 */
public class PostgreSQLDataSource extends StandardDataSource {

    private static final PostgreSQLDataSource DATASOURCE = new PostgreSQLDataSource();

    public static PostgreSQLDataSource getDataSource() {
        return DATASOURCE;
    }

    @Override
    public String getURL() {
        // The port segment is omitted when the port is empty, giving URL//host/database.
        return DSProperties.JDBC_URL + "//" + DSProperties.JDBC_HOST +
                (DSProperties.JDBC_PORT.length() > 0 ?
                 ":" + DSProperties.JDBC_PORT : "") +
                "/" + DSProperties.JDBC_DATABASE;
    }
}
