package wt.fc.delete;

import wt.pds.AccessController;
import wt.pds.AccessControllerAdapter;
import wt.pom.PersistenceException;

/**
 * An access controller that keeps objects marked for delete out of query results.
 */
public class MarkForDeleteAccessController extends AccessControllerAdapter {

   public static final AccessController MARK_FOR_DELETE_ACCESS_CONTROLLER = new MarkForDeleteAccessController();

   /** Whether the current thread reads objects marked for delete too. */
   private static final ThreadLocal<Boolean> BYPASS = new ThreadLocal<Boolean>();

   public static boolean isBypassMarkforDeleteController() {
      return Boolean.TRUE.equals(BYPASS.get());
   }

   /** Lets the queries of the current thread read objects marked for delete, until cleared. */
   public static void setBypassMarkforDeleteController() {
      BYPASS.set(Boolean.TRUE);
   }

   public static void clearMarkforDeleteBypassController() {
      BYPASS.remove();
   }

   public boolean checkAccess(Object object) throws PersistenceException {
      // The bypass is checked first, so marked objects pass while it is set.
      return isBypassMarkforDeleteController() || !DeleteHelper.isMarkedForDelete(object);
   }

   public boolean checkAccess(Object[] values) throws PersistenceException {
      // A row is refused when any one of its values is marked. Values that are not persistable
      // never refuse it.
      if (isBypassMarkforDeleteController())
         return true;
      for (int i = 0; i < values.length; i++)
         if (DeleteHelper.isMarkedForDelete(values[i]))
            return false;
      return true;
   }
}
