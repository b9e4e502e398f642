package wt.fc;

import wt.util.WTException;

/**
 * Thrown when a role name is not one of a link's roles.
 */
public class InvalidRoleException extends WTException {

   /**
    * Changing this value makes serialized instances unreadable.
    */
   static final long serialVersionUID = 1;

   public InvalidRoleException(String resource, String key, Object[] inserts) {
      super(resource, key, inserts);
   }
}
