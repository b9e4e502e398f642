package wt.fc;

import wt.util.WTException;

/**
 * Thrown when an object asked about plays no role in a link.
 */
public class ObjectNotForLinkException extends WTException {

   static final long serialVersionUID = 1;

   /**
    * The inserts fill in the message that the resource and key name.
    */
   public ObjectNotForLinkException(String resource, String key, Object[] inserts) {
      super(resource, key, inserts);
   }
}
