package wt.vc.baseline;

import java.util.List;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;

/**
 * The server-side part of the baseline service: works on baseline member links directly.
 */
public interface BaselineSvrService {

    /** Adds the member links (all of one baseline) to their baseline. */
    public Baseline addMembers(WTCollection baselineMembers) throws WTException;

    /** @return the member link holding any iteration of the baselineable's master, or null */
    public BaselineMember findAnyIteration(Baselineable baselineable, Baseline baseline) throws WTException;

    /** @return the member links holding an iteration of the baselineables' masters, mapped to the baselineables */
    public WTValuedMap findAnyIterationMap(List<Baselineable> baselineables, Baseline baseline) throws WTException;
}
