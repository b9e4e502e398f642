package wt.workflow.definer;

import java.rmi.RemoteException;

import wt.cache.CacheManager;

/**
 * Cache of the iterations of process template masters, keyed by the master's object id; the
 * definer service fills it on a lookup and removes a master's entry when one of its iterations
 * changes.
 */
public class WfProcessTemplateCache extends CacheManager {
    static final long serialVersionUID = 1;

    /**
     * All caching is done by CacheManager; this class adds nothing of its own.
     */
    public WfProcessTemplateCache() throws RemoteException {
        super();
    }
}
