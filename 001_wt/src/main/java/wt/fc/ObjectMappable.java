package wt.fc;

import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * An object whose attributes are mapped to datastore columns: it writes itself to a
 * PersistentStoreIfc and reads itself back from a PersistentRetrieveIfc.
 */
public interface ObjectMappable {

   /** The name of the class the object is mapped as; by default its own class. */
   public default String getConceptualClassname() {
      // Classes that are mapped under another name, such as Item, override this.
      return getClass().getName();
   }

   /**
    * Must write the columns that readExternal reads, under the same names.
    */
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException;

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException;
}
