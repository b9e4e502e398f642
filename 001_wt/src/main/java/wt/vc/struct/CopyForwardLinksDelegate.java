package wt.vc.struct;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * Chooses, for an application, which of the links copied forward to new iterations are kept.
 */
public interface CopyForwardLinksDelegate {

    /** @return the links to copy, out of those given */
    public WTCollection filterLinks(WTCollection links) throws WTException;
}
