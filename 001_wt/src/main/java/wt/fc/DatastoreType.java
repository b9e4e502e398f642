package wt.fc;

/**
 * A user-defined datastore type (a structure or an array); its values are bound as one
 * statement parameter.
 */
public interface DatastoreType {

   /** The values the type binds, in column (or element) order. */
   public Object[] getValues();
}
