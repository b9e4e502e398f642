package wt.vc.config;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * Gives the config spec in effect for an iteration or a type; registered per type (and
 * application name as selector) in the application context.
 */
public interface GetConfigSpecForDelegate {

    /**
     * Found by type; DefaultGetConfigSpecForDelegate is used when none is registered.
     */
    public ConfigSpec getConfigSpecFor(Iterated iterated) throws WTException;

    /**
     * The container may be ignored, as the default delegate does.
     */
    public ConfigSpec getConfigSpecFor(Iterated iterated, WTContainerRef container) throws WTException;

    public ConfigSpec getDefaultConfigSpecFor(Class cls) throws WTException;

    public ConfigSpec getDefaultConfigSpecFor(Class cls, WTContainerRef container) throws WTException;
}
