package wt.plmservices;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * Turns the CAD documents that an import brought in (in a PLM exchange context) into one request
 * to publish their representations.
 */
@RemoteInterface
public interface WTPLMSerices {

    /** Publishes the CAD documents of the import event, when the call runs in a PLM context. */
    public void publishEPMObjects(Object event) throws WTException;

    /** Whether the current call runs in a PLM exchange context. */
    public Boolean isPLMContext();
}
