package wt.fc.delete;

import wt.fc.PersistInfo;
import wt.fc.Persistable;

/**
 * Static helpers on objects marked for delete (stored, but to be removed).
 */
public class DeleteHelper {

   public static final DeleteManager manager = wt.services.ServiceFactory.getService(DeleteManager.class);

   /** @return true if the object is a persistable whose delete mark is set */
   public static boolean isMarkedForDelete(Object obj) {
      if (!(obj instanceof Persistable))
         return false;
      PersistInfo info = ((Persistable) obj).getPersistInfo();
      // A missing PersistInfo counts as not marked. Any nonzero mark counts as marked, not only 1.
      return info != null && info.getMarkForDelete() != 0L;
   }
}
