package wt.locks;

import wt.util.WTException;

/**
 * Thrown when an object cannot be locked or unlocked.
 */
public class LockException extends WTException {

   static final long serialVersionUID = 1;

   /**
    * The inserts fill the message's {0}, {1}… placeholders in order.
    */
   public LockException(String resource, String key, Object[] inserts) {
      super(resource, key, inserts);
   }

   public LockException(Throwable t, String resource, String key, Object[] inserts) {
      super(t, resource, key, inserts);
   }
}
