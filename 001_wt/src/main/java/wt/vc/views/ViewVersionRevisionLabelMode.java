package wt.vc.views;

import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * Tells whether a container (or the container of an object) labels its revisions at a single
 * level, as kept by the revision mode cache; a null container stands for the site.
 */
public class ViewVersionRevisionLabelMode {

    public boolean isSingleLevelRevisionLabelMode(WTContainerRef container) throws WTException {
        return RevisionModeCache.isSingleLevelRevisionLabelMode(container).booleanValue();
    }

    public boolean isSingleLevelRevisionLabelMode(ViewManageable object) throws WTException {
        // An object that is not WTContained has no container, so it gets the null container's
        // mode, which is the site's.
        WTContainerRef container = object instanceof WTContained ? WTContainerHelper.getContainerRef((WTContained) object) : null;
        return isSingleLevelRevisionLabelMode(container);
    }
}
