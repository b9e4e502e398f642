package wt.fc;

/**
 * A datastore array of strings, read in queries as a one-column table.
 */
public class TableOfVarchar2 extends AbstractDatastoreArray {

   /**
    * Explicit, so serialized instances do not depend on the computed class hash.
    */
   static final long serialVersionUID = 1;
}
