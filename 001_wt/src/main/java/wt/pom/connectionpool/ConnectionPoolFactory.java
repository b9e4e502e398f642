package wt.pom.connectionpool;

import javax.sql.DataSource;

import wt.dataservice.DataServiceFactory;

/**
 * Gives the data source of the configured datastore (service.properties names it per datastore),
 * from which a tool opens its own connections.
 */
public class ConnectionPoolFactory {

   /**
    * Each call asks the default DataServiceFactory again; a result that is not a DataSource fails
    * the cast.
    */
   public static DataSource newDataSource() {
      return (DataSource) DataServiceFactory.getDefault().get(DataSource.class);
   }
}
