package wt.identity;

import wt.services.ac.DefaultServices;
import wt.util.LocalizableMessage;

/**
 * Gives the display identity of an object: the DisplayIdentity registered for its class as a
 * default service (StandardDisplayIdentity when none is), set to the object.
 */
public class IdentityFactory {

   public static DisplayIdentity getDisplayIdentity(Object obj) {
      DisplayIdentity identity = null;
      if (obj != null) {
         try {
            identity = (DisplayIdentity) DefaultServices.getService(obj.getClass(), DisplayIdentity.class, null);
         }
         catch (RuntimeException e) {
            identity = null;
         }
      }
      if (identity == null)
         identity = new StandardDisplayIdentity();
      identity.setObject(obj);
      return identity;
   }

   public static LocalizableMessage getDisplayIdentifier(Object obj) {
      return getDisplayIdentity(obj).getDisplayIdentifier();
   }
}
