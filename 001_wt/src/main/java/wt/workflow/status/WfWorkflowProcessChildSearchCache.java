package wt.workflow.status;

import java.rmi.RemoteException;

import wt.cache.CacheManager;

/**
 * The cache of the child processes of processes, for the workflow status and administration services.
 */
public class WfWorkflowProcessChildSearchCache extends CacheManager {

    /**
     * All setup is left to CacheManager.
     */
    public WfWorkflowProcessChildSearchCache() throws RemoteException {
        super();
    }
}
