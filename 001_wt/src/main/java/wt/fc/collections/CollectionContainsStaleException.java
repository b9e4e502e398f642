package wt.fc.collections;

import wt.pom.PersistenceException;

/**
 * Thrown when a collection is updated and one of its objects was changed in the datastore since
 * it was read.
 */
public class CollectionContainsStaleException extends PersistenceException {

   static final long serialVersionUID = 1;

   public CollectionContainsStaleException(Exception cause, String resource, String key, Object[] inserts) {
      // The resource and key pick the message text, which the inserts fill in.
      super(cause, resource, key, inserts);
   }
}
