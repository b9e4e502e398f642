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
            // A lookup that throws is treated like one that finds no service. A null object skips
            // the lookup, so both cases get the standard identity.
            identity = (DisplayIdentity) DefaultServices.getService(obj.getClass(), DisplayIdentity.class, null);
         }
         catch (RuntimeException e) {
            identity = null;
         }
      }
      if (identity == null)
         identity = new StandardDisplayIdentity();
      // The object, even a null one, is set on whichever identity is returned.
      identity.setObject(obj);
      return identity;
   }

   public static LocalizableMessage getDisplayIdentifier(Object obj) {
      return getDisplayIdentity(obj).getDisplayIdentifier();
   }

   /** The display identifiers of the objects of the collection. */
   public static LocalizableMessage[] getDisplayIdentities(wt.fc.collections.WTCollection objects) {
      java.util.Collection persistables = objects.persistableCollection();
      // One entry per persistable, in the collection's iteration order. An empty collection gives
      // an empty array.
      LocalizableMessage[] identities = new LocalizableMessage[persistables.size()];
      int i = 0;
      for (Object obj : persistables)
         identities[i++] = getDisplayIdentifier(obj);
      return identities;
   }
}
