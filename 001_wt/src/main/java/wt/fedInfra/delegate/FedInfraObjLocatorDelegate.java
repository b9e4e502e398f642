package wt.fedInfra.delegate;

import java.util.Collection;
import java.util.Map;

import wt.fc.WTReference;
import wt.util.WTException;

/**
 * Finds the local objects that stand for objects of another repository, by the keys that the
 * delegate's selector names (collaboration information, local ids, ...).
 */
public interface FedInfraObjLocatorDelegate {

    /**
     * @return the objects found, by the key that found them; keys that find nothing are left out
     */
    public Map<String, WTReference> locateObjects(Collection keys, String repository) throws WTException;
}
