package wt.fc;

import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Changes the identity of Identified objects. While a change is applied, the identifying setters
 * of the object may change it (isChangeable); otherwise only objects not stored yet may.
 */
public class IdentityHelper {

   /** The identity service. */
   public static final IdentityService service = ServiceFactory.getService(IdentityService.class);

   private static final ThreadLocal<Object> changing = new ThreadLocal<Object>();

   /**
    * @return true if the object is not stored yet, or its identity is being changed through
    * setIdentity on this thread
    */
   public static boolean isChangeable(Object obj) {
      // Compares with ==, so only the exact instance being changed counts, not another copy of the
      // same stored object.
      return !PersistenceHelper.isPersistent(obj) || changing.get() == obj;
   }

   /**
    * Applies the identifying attributes of the identification object to the object and, if it
    * is stored, updates it in the datastore.
    */
   public static Identified setIdentity(Identified obj, IdentificationObject identity) throws WTException {
      // The previous value is restored in finally, so nested calls on one thread get the outer
      // object back and an exception still ends the window.
      Object previous = changing.get();
      changing.set(obj);
      try {
         identity.setToObject(obj);
      }
      finally {
         changing.set(previous);
      }
      // The update runs after the window has closed.
      if (PersistenceHelper.isPersistent(obj))
         PersistenceServerHelper.manager.update(obj);
      return obj;
   }
}
