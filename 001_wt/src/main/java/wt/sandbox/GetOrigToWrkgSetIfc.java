package wt.sandbox;

import java.util.Map;
import java.util.Set;

import wt.fc.WTReference;
import wt.util.WTException;

/**
 * Finds, for originals checked out to projects, all their working copies.
 */
interface GetOrigToWrkgSetIfc {

    /** @return each original's reference mapped to all its working copies */
    public Map<WTReference, Set<Interoperable>> getOrigToAllWrks() throws WTException;
}
