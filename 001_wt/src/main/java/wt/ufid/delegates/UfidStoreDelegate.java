package wt.ufid.delegates;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.ufid.Federatable;
import wt.ufid.Repository;
import wt.ufid.UfidException;
import wt.util.WTException;

/**
 * Assigns and stores the federation identifiers of objects around their storing, and tells which
 * repository owns them.
 */
public interface UfidStoreDelegate extends UfidDelegate {

    public void process(WTCollection collection) throws WTException;

    public void postProcess(WTCollection collection, String operation) throws UfidException;

    public Repository getOwningRepository(Federatable object, boolean forceQuery) throws UfidException;

    /**
     * The collection counterpart of getOwningRepository. WTException of process narrows to
     * UfidException here and in postProcess.
     */
    public WTValuedMap getOwningRepositories(WTCollection collection, boolean force) throws UfidException;
}
