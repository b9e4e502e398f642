package wt.pds;

import wt.access.AccessControlHelper;
import wt.access.AccessControlSurrogate;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.pom.PersistenceException;
import wt.util.WTException;

/**
 * The standard access controller: a result that is access controlled, or an access control
 * surrogate standing in for one, passes only if the session may read it.
 */
public class SurrogateAccessController extends AccessControllerAdapter {

    public static final AccessController STANDARD_ACCESS_CONTROLLER = new SurrogateAccessController();

    @Override
    public boolean checkAccess(Object object) throws PersistenceException {
        // An object that is neither access controlled nor a surrogate is not checked and always
        // passes.
        if (!(object instanceof AccessControlled) && !(object instanceof AccessControlSurrogate)) {
            return true;
        }
        try {
            // Only READ permission is asked for. A failure of the check itself is rethrown as a
            // PersistenceException.
            return AccessControlHelper.manager.hasAccess(object, AccessPermission.READ);
        } catch (WTException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean checkAccess(Object[] values) throws PersistenceException {
        // A null or empty array passes. The first value refused stops the loop and fails the whole
        // array.
        for (int i = 0; values != null && i < values.length; i++) {
            if (!checkAccess(values[i])) {
                return false;
            }
        }
        return true;
    }
}
