package wt.vc.wip;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * The server side interface of the work in progress service.
 */
public interface WorkInProgressServiceSvr {

    /**
     * Returns the objects of the collection that are locked, whatever their work in progress
     * state.
     */
    public WTCollection getLocked(WTCollection collection) throws WTException;
}
