package wt.fc.delete;

import wt.pds.AccessController;
import wt.pds.AccessControllerAdapter;
import wt.pom.PersistenceException;

/**
 * An access controller that keeps objects marked for delete out of query results.
 */
public class MarkForDeleteAccessController extends AccessControllerAdapter {

   public static final AccessController MARK_FOR_DELETE_ACCESS_CONTROLLER = new MarkForDeleteAccessController();

   public boolean checkAccess(Object object) throws PersistenceException {
      return !DeleteHelper.isMarkedForDelete(object);
   }

   public boolean checkAccess(Object[] values) throws PersistenceException {
      for (int i = 0; i < values.length; i++)
         if (DeleteHelper.isMarkedForDelete(values[i]))
            return false;
      return true;
   }
}
