package wt.vc.wip;

import java.util.Iterator;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.query.QueryException;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Gives access to the work in progress service and answers questions about the work in progress
 * state of Workable objects: checked out originals, working copies, and query conditions on the
 * state.
 */
public class WorkInProgressHelper {

    /**
     * The service is looked up once, when the class loads.
     */
    public static final WorkInProgressService service = ServiceFactory.getService(WorkInProgressService.class);

    /** The attribute path of the state in the checkout info of a Workable. */
    private static final String STATE = "checkoutInfo.state";

    /**
     * CHECKED_OUT is not in this list, so a checked out original never counts as a working copy.
     */
    private static final WorkInProgressState[] WORKING_STATES = {
        WorkInProgressState.WORKING, WorkInProgressState.PRIVATE_WORKING,
        WorkInProgressState.TO_WORKING, WorkInProgressState.TO_PRIVATE_WORKING,
        WorkInProgressState.TO_DELETED, WorkInProgressState.PRIVATE_TO_DELETED };

    /**
     * Returns the work in progress state of the object; an object without checkout info counts as
     * checked in.
     */
    public static WorkInProgressState getState(Workable workable) {
        CheckoutInfo info = workable.getCheckoutInfo();
        // The result is never null, so callers may call equals on it, as isReservedWorkingCopy
        // does.
        return (info == null || info.getState() == null) ? WorkInProgressState.CHECKED_IN : info.getState();
    }

    /** Returns whether the object is a checked out original or a working copy. */
    public static boolean isCheckedOut(Workable workable) {
        // This is true for a CHECKED_OUT original and for any working copy state.
        // CHECKED_OUT_TO_SANDBOX counts for neither.
        return isCheckedOut(getState(workable)) || isWorkingCopy(workable);
    }

    /**
     * Returns whether the state is the one of a checked out original.
     */
    public static boolean isCheckedOut(WorkInProgressState state) {
        return WorkInProgressState.CHECKED_OUT.equals(state);
    }

    /**
     * Returns whether the object is checked out by the principal: an original that is checked
     * out is locked by the principal who checked it out.
     */
    public static boolean isCheckedOut(Workable workable, WTPrincipal principal) throws WTException {
        // A null principal never holds anything.
        if (principal == null || !isCheckedOut(workable)) {
            return false;
        }
        WTPrincipalReference locker = workable.getLocker();
        return locker != null && locker.equals(WTPrincipalReference.newWTPrincipalReference(principal));
    }

    /**
     * Returns whether the object is a working copy, reserved or private (including one about to be
     * stored or deleted).
     */
    public static boolean isWorkingCopy(Workable workable) {
        return isWorkingCopy(getState(workable));
    }

    /**
     * Returns whether the state is one of a working copy.
     */
    public static boolean isWorkingCopy(WorkInProgressState state) {
        for (int i = 0; i < WORKING_STATES.length; i++) {
            // The test is written as WORKING_STATES[i].equals(state) so that a null state gives
            // false instead of throwing.
            if (WORKING_STATES[i].equals(state)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isReservedWorkingCopy(Workable workable) {
        return getState(workable).equals(WorkInProgressState.WORKING);
    }

    public static boolean isPrivateWorkingCopy(Workable workable) {
        return getState(workable).equals(WorkInProgressState.PRIVATE_WORKING);
    }

    /**
     * Returns the checked out objects of the collection.
     */
    public static WTCollection getCheckedOut(WTCollection collection) throws WTException {
        WTCollection checkedOut = new WTHashSet();
        for (Iterator i = collection.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            // Members that are not Workable are skipped, and an empty collection gives an empty
            // set.
            if (object instanceof Workable && isCheckedOut((Workable) object)) {
                checkedOut.add(object);
            }
        }
        return checkedOut;
    }

    /**
     * Returns the string values of the states that are no working copy states.
     */
    public static String[] getNonWorkingStateStrs() {
        // These states are listed by hand, not derived from WORKING_STATES. A new state must be
        // added to one list or the other.
        WorkInProgressState[] states = {
            WorkInProgressState.CHECKED_IN, WorkInProgressState.CHECKED_OUT,
            WorkInProgressState.CHECKED_OUT_TO_SANDBOX, WorkInProgressState.TO_CHECKED_IN,
            WorkInProgressState.TERMINAL };
        String[] values = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            values[i] = states[i].toString();
        }
        return values;
    }

    /**
     * Returns a condition on the class's state: in the given states, or (include false) in none of
     * them.
     */
    public static SearchCondition getSearchCondition(Class workableClass, boolean include, WorkInProgressState... states)
        throws QueryException {
        String[] values = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            // The values are the states' string forms, the same form that getNonWorkingStateStrs
            // gives.
            values[i] = states[i].toString();
        }
        return new SearchCondition(workableClass, STATE, values, true, !include);
    }

    /**
     * Returns a condition on the class's state: equal to the given state, or (equal false) not
     * equal to it.
     */
    public static SearchCondition getSearchCondition(Class workableClass, WorkInProgressState state, boolean equal)
        throws QueryException {
        // The state object is passed as is, unlike the overload above, which passes string values.
        return new SearchCondition(workableClass, STATE, equal ? SearchCondition.EQUAL : SearchCondition.NOT_EQUAL, state);
    }

    /**
     * Returns a condition selecting the reserved working copies of the class.
     */
    public static SearchCondition getSearchCondition_WRK(Class workableClass) throws QueryException {
        return getSearchCondition(workableClass, WorkInProgressState.WORKING, true);
    }
}
