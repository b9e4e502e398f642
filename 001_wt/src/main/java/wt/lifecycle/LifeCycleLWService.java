package wt.lifecycle;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The service of the light-weight workflow objects that life cycles run for their managed
 * objects.
 */
@RemoteInterface
public interface LifeCycleLWService {

    /**
     * Returns the light-weight workflow processes of the objects.
     */
    public WTSet getLWWfPRocesses(WTCollection objects) throws WTException;
}
