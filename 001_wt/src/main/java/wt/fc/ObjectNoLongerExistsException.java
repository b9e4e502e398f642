package wt.fc;

import wt.pom.PersistenceException;

/**
 * Thrown when an object is asked for that has been deleted from the datastore since it was read.
 */
public class ObjectNoLongerExistsException extends PersistenceException {

   static final long serialVersionUID = 1;

   /**
    * Keeps the exception that reported the missing object as the cause.
    */
   public ObjectNoLongerExistsException(Exception cause, String resource, String key, Object[] inserts) {
      super(cause, resource, key, inserts);
   }
}
