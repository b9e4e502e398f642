package wt.fc;

/**
 * A datastore array of object identifiers (OidObject elements), read in queries as a table.
 */
public class OidObjectList extends AbstractDatastoreArray {

   /**
    * Fixed serialization id; changing it makes streams written with the current value unreadable.
    */
   static final long serialVersionUID = 1;
}
