package wt.workflow.engine;

import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Gives server side code access to the server interface of the workflow engine, and locks
 * workflow objects while they are changed.
 */
public class WfEngineServerHelper {

    /**
     * Looked up once when the class loads; if the lookup throws, the class fails to initialize and
     * cannot be used.
     */
    public static final WfEngineServiceSvr service = (WfEngineServiceSvr) ServiceFactory.getService(WfEngineServiceSvr.class);

    /**
     * Locks the row of the object for the rest of the transaction and returns the object as
     * currently stored, so that concurrent changes to a process or activity are serialized.
     */
    public static Persistable lock(Persistable object) throws WTException {
        return PersistenceServerHelper.manager.lock(object);
    }
}
