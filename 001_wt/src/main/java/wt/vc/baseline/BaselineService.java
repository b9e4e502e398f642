/*
 * Groups three kinds of call: lookups from an iteration to the baselines that hold it, checks of
 * whether an iteration is a member, and changes to membership. The lookups work by iteration, by
 * master or by branch, and can be narrowed by a qualifying class and where-expressions. Every call
 * that changes membership returns a Baseline. The interface is marked @RemoteInterface.
 */
package wt.vc.baseline;

import java.util.List;
import java.util.Vector;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.method.RemoteInterface;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;
import wt.visitor.Navigator;

/**
 * The baseline service: adds iterations to baselines, removes them, populates a baseline from a
 * structure, and finds the baselines an iteration is in.
 */
@RemoteInterface
public interface BaselineService {

    /**
     * A single baselineable yields a QueryResult here, while the WTCollection overload at 618
     * yields a WTKeyedMap.
     */
    public QueryResult getBaselines(Baselineable baselineable) throws WTException;
    public WTKeyedMap getBaselinesForMaster(Baselineable baselineable) throws WTException;
    public WTKeyedMap getBaselinesForBranch(Baselineable baselineable) throws WTException;
    public WTKeyedMap getBaselines(WTCollection baselineables) throws WTException;
    /**
     * The qualifying Class overloads take the same inputs as the forms without it, plus that
     * class.
     */
    public QueryResult getBaselines(Baselineable baselineable, Class qualifyingClass) throws WTException;
    public WTKeyedMap getBaselinesForMaster(Baselineable baselineable, Class qualifyingClass) throws WTException;
    public WTKeyedMap getBaselinesForBranch(Baselineable baselineable, Class qualifyingClass) throws WTException;
    /**
     * These overloads take an array of WhereExpression conditions in addition to the qualifying
     * class.
     */
    public WTKeyedMap getBaselinesForMaster(Baselineable baselineable, Class qualifyingClass, WhereExpression[] expressions) throws WTException;
    public WTKeyedMap getBaselinesForBranch(Baselineable baselineable, Class qualifyingClass, WhereExpression[] expressions) throws WTException;
    public WTKeyedMap getBaselines(WTCollection baselineables, Class qualifyingClass) throws WTException;
    public QueryResult getManagedBaselines(Baselineable baselineable) throws WTException;
    public QueryResult getBaselineItems(Baseline baseline) throws WTException;
    public boolean isInBaseline(Baselineable baselineable, Baseline baseline) throws WTException;
    /**
     * Unlike isInBaseline, the name of this method points to a test over the iterations of the
     * baselineable rather than the given one alone.
     */
    public boolean isAnyIterationInBaseline(Baselineable baselineable, Baseline baseline) throws WTException;
    /**
     * Three overloads accept one baselineable, a Vector or a WTCollection, and each returns a
     * Baseline.
     */
    public Baseline addToBaseline(Baselineable baselineable, Baseline baseline) throws WTException;
    public Baseline addToBaseline(Vector baselineables, Baseline baseline) throws WTException;
    public Baseline addToBaseline(WTCollection baselineables, Baseline baseline) throws WTException;
    public Baseline removeFromBaseline(Baselineable baselineable, Baseline baseline) throws WTException;
    public Baseline removeFromBaseline(Vector baselineables, Baseline baseline) throws WTException;
    /**
     * The structure under the root is reached through a Navigator, a single ConfigSpec or a list
     * of ConfigSpecs.
     */
    public Baseline populateBaseline(Persistable root, Baseline baseline, Navigator navigator) throws WTException;
    public Baseline populateBaseline(Persistable root, Baseline baseline, ConfigSpec spec) throws WTException;
    public Baseline populateBaseline(Persistable root, Baseline baseline, List<ConfigSpec> specs) throws WTException;
    /**
     * This overload and the next both take a WTCollection and a Baseline in swapped order, so the
     * order of the arguments decides which one is called.
     */
    public Baseline removeFromBaseline(WTCollection baselineables, Baseline baseline) throws WTException;
    public Baseline removeFromBaseline(Baseline baseline, WTCollection baseMember) throws WTException;
    /**
     * The Top variants mirror the lookups above, taking a single baselineable or a WTCollection,
     * and the branch and master forms also accept search conditions.
     */
    public QueryResult getBaselinesTop(Baselineable baselineable) throws WTException;
    public WTKeyedMap getBaselinesTop(WTCollection baselineables) throws WTException;
    public WTKeyedMap getBaselinesForBranchTop(Baselineable baselineable) throws WTException;
    public WTKeyedMap getBaselinesForBranchTop(Baselineable baselineable, WhereExpression[] searchConditions) throws WTException;
    public WTKeyedMap getBaselinesForMasterTop(Baselineable baselineable) throws WTException;
    public WTKeyedMap getBaselinesForMasterTop(Baselineable baselineable, WhereExpression[] searchConditions) throws WTException;
}
