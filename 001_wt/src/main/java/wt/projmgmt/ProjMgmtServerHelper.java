package wt.projmgmt;

import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Entry point to the server-side project management service.
 */
public class ProjMgmtServerHelper {

    /** The server-side project management service. */
    public static final ProjMgmtServiceSvr service = ServiceFactory.getService(ProjMgmtServiceSvr.class);

    /**
     * Locks the object in the datastore for the current transaction and returns it as stored, so
     * that concurrent changes to a plan's objects are made one after the other.
     */
    public static Persistable lock(Persistable object) throws WTException {
        // Callers should continue with the returned instance rather than the argument, since the
        // returned one reflects the stored row.
        return PersistenceServerHelper.manager.lock(object, true);
    }
}
