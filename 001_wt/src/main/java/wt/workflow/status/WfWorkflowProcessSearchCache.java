package wt.workflow.status;

import java.rmi.RemoteException;

import wt.cache.CacheManager;

/**
 * The cache of the process searches of the workflow status and administration services, keyed by filter option.
 */
public class WfWorkflowProcessSearchCache extends CacheManager {

    /**
     * Kept apart from the child cache, so either can be cleared without the other.
     */
    public WfWorkflowProcessSearchCache() throws RemoteException {
        super();
    }
}
