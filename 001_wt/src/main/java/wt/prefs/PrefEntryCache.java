package wt.prefs;

import java.rmi.RemoteException;

import wt.cache.CacheManager;

/**
 * The method server's cache of preference entries, keyed by the selector string
 * (node, context, name); an UndefinedPrefEntry marks a known miss.
 */
public class PrefEntryCache extends CacheManager {
    static final long serialVersionUID = 1;

    public PrefEntryCache() throws RemoteException {
        super();
    }

    /**
     * The default number of entries this cache holds.
     */
    public int getDefaultSize() {
        return 500;
    }

    /**
     * Puts an entry in this VM's copy of the cache only.
     */
    public void putLocalEntry(Object key, PrefEntry entry) {
        // Copies of the cache in other VMs are not updated by this put.
        putEntry(key, entry, LOCAL_SCOPE);
    }
}
