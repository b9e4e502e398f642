package wt.fc;

import wt.util.WTException;

/**
 * Thrown when an attribute of an object holds a value that cannot be stored.
 */
public class InvalidAttributeException extends WTException {

   /**
    * Changing this value makes instances serialized under the current value unreadable.
    */
   static final long serialVersionUID = 1;

   public InvalidAttributeException(String message) {
      super(message);
   }

   /**
    * The resource and key name the message; the inserts fill it in.
    */
   public InvalidAttributeException(String resource, String key, Object[] inserts) {
      super(resource, key, inserts);
   }

   /**
    * Same as the constructor above, with the throwable kept as the cause.
    */
   public InvalidAttributeException(Throwable t, String resource, String key, Object[] inserts) {
      super(t, resource, key, inserts);
   }
}
