package wt.vc.baseline;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;

/**
 * Stores and finds the members of a baseline (the baseline service looks it up by the baseline's
 * class).
 */
public interface BaselineDelegate {

    /**
     * @param baselineMembersToBaselineables masters mapped to the baselineables that are to replace
     *        their iterations in the baseline
     * @return the baseline's members that hold an iteration of those masters, mapped to the
     *         replacing baselineables
     */
    public WTValuedMap getBaselineMembersToReplacingBaselineablesMap(WTValuedMap baselineMembersToBaselineables, Baseline baseline)
            throws WTException;

    /** @return the baseline's members whose role B is one of the targets */
    public WTCollection getBaselineMembers(WTCollection targets, Baseline baseline) throws WTException;

    /** Stores the new members. */
    public void add(WTCollection members, Baseline baseline) throws WTException;

    /** Points each member (key) at its replacing baselineable (value) and stores it. */
    public void replace(WTValuedMap members, Baseline baseline) throws WTException;

    /** Deletes the members. */
    public void remove(WTCollection members, Baseline baseline) throws WTException;
}
