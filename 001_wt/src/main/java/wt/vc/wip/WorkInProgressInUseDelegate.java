package wt.vc.wip;

import wt.org.WTPrincipal;
import wt.ownership.OwnershipHelper;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.config.InUseDelegate;

/**
 * The in-use delegate of workable iterations: a reserved working copy is in use, by the principal
 * who owns it. The latest config spec thus shows the caller's own working copies in place of
 * their originals and leaves out the working copies of others.
 */
public class WorkInProgressInUseDelegate implements InUseDelegate {

    /** Appends (state <> working OR owner = principal) on the query's first class. */
    public void filterInUseByPrincipal(QuerySpec querySpec, WTPrincipal principal) throws WTException {
        Class target = querySpec.getClassAt(0);
        // The parentheses keep the OR from joining conditions already in the where clause. Without
        // them, the owner test would widen the whole query.
        querySpec.appendOpenParen();
        // Index 0 applies each condition to the query's first class, the one read above.
        querySpec.appendWhere(WorkInProgressHelper.getSearchCondition(target, WorkInProgressState.WORKING, false), new int[] { 0 });
        querySpec.appendOr();
        querySpec.appendWhere(OwnershipHelper.getSearchCondition(target, principal, true), new int[] { 0 });
        querySpec.appendCloseParen();
    }

    public boolean iterationIsInUse(Iterated iteration) throws WTException {
        return iteration instanceof Workable
              && WorkInProgressState.WORKING.equals(WorkInProgressHelper.getState((Workable) iteration));
    }

    public boolean iterationIsInUseByPrincipal(Iterated iteration, WTPrincipal principal) throws WTException {
        // The cast holds because iterationIsInUse is false for anything that is not Workable.
        return iterationIsInUse(iteration) && OwnershipHelper.isOwnedBy((Workable) iteration, principal);
    }
}
