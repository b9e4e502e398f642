package wt.effectivity;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The remote interface of the effectivity service.
 */
@RemoteInterface
public interface EffectivityService {

    /**
     * The product instance with the given serial number of the configuration item of the given
     * name, or null if there is none.
     */
    public WTProductInstance getWTProductInstance(String configItemName, String serialNumber) throws WTException;
}
