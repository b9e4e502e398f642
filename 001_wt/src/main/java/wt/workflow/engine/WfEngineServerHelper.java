package wt.workflow.engine;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Gives server side code access to the server interface of the workflow engine, and locks
 * workflow objects while they are changed.
 */
public class WfEngineServerHelper {

    public static final WfEngineServiceSvr service = (WfEngineServiceSvr) ServiceFactory.getService(WfEngineServiceSvr.class);

    /**
     * Locks the row of the object for the rest of the transaction and returns the object as
     * currently stored, so that concurrent changes to a process or activity are serialized. A lock
     * held by another transaction is waited for, and the object is read after that transaction.
     */
    public static Persistable lock(Persistable object) throws WTException {
        PersistenceServerHelper.manager.lock(object, true);
        return PersistenceHelper.manager.refresh(object);
    }
}
