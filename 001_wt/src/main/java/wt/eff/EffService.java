package wt.eff;

import wt.fc.collections.WTCollection;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The remote interface of the effectivity service.
 */
@RemoteInterface
public interface EffService {

    /**
     * Returns the objects of the collection that have effectivity statements pending (not yet
     * released).
     */
    public WTCollection filterHasPendingEffectivities(WTCollection objects) throws WTException;
}
