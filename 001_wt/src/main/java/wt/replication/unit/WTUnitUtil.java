package wt.replication.unit;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.util.WTException;

/**
 * Small persistence utilities of the replication services.
 */
public class WTUnitUtil {

    /** Locks the object's row for the current transaction and returns it read afresh. */
    public static Persistable lockAndRefreshPersistentObject(Persistable obj) throws WTException {
        // Use the returned object, not obj; only the returned one reflects the locked row's
        // current values.
        return PersistenceHelper.manager.lockAndRefresh(obj);
    }
}
