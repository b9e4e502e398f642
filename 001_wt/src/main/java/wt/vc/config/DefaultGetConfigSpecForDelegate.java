package wt.vc.config;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * The delegate used when none is registered for a type: the latest iteration of each master.
 */
public class DefaultGetConfigSpecForDelegate implements GetConfigSpecForDelegate {

    public ConfigSpec getConfigSpecFor(Iterated iterated) throws WTException {
        // A new spec is made on each call, so no instance is shared between callers.
        return new LatestConfigSpec();
    }

    public ConfigSpec getConfigSpecFor(Iterated iterated, WTContainerRef container) throws WTException {
        // The container is ignored, so the answer is the same in every container.
        return getConfigSpecFor(iterated);
    }

    public ConfigSpec getDefaultConfigSpecFor(Class cls) throws WTException {
        return new LatestConfigSpec();
    }

    public ConfigSpec getDefaultConfigSpecFor(Class cls, WTContainerRef container) throws WTException {
        return getDefaultConfigSpecFor(cls);
    }
}
