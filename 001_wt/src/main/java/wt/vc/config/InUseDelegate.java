package wt.vc.config;

import wt.org.WTPrincipal;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * Tells whether an iteration is in use, that is held by a user for work not yet visible to others
 * (as in a workspace); the latest config spec then prefers, for each user, the iterations that
 * user is working on. Delegates are registered per Iterated class.
 */
public interface InUseDelegate {

    /**
     * Adds to the query a condition that leaves out the iterations in use by others than the
     * principal.
     */
    public void filterInUseByPrincipal(QuerySpec querySpec, WTPrincipal principal) throws WTException;

    /**
     * True when a user holds the iteration for work not yet visible to others.
     */
    public boolean iterationIsInUse(Iterated iteration) throws WTException;

    /**
     * InUseConfigSpec asks this only after iterationIsInUse returned true on the same delegate.
     */
    public boolean iterationIsInUseByPrincipal(Iterated iteration, WTPrincipal principal) throws WTException;
}
