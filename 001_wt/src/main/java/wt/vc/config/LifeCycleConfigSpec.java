/*
 * Config spec that filters on a life cycle state twice: in the query, as a state.state equality on
 * the first class, and in process, which re-checks each result. With no state, both steps return
 * their input as is. It can also be used relationally through the bridge it returns.
 */
package wt.vc.config;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;

import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Selects the iterations that are in a given life cycle state; with no state set it selects all.
 */
@GenAsObjectMappable
public class LifeCycleConfigSpec extends _LifeCycleConfigSpec {
    static final long serialVersionUID = 1;

    private static final String STATE = "state.state";

    public static LifeCycleConfigSpec newLifeCycleConfigSpec(State state) throws WTException {
        LifeCycleConfigSpec spec = new LifeCycleConfigSpec();
        try {
            spec.setLifeCycleState(state);
        } catch (WTPropertyVetoException e) {
            // A vetoed state is reported as a ConfigException with key 1, taking the field name
            // and type name as inserts.
            throw new ConfigException(e, RESOURCE, "1", new Object[] { "lifeCycleState", State.class.getName() });
        }
        return spec;
    }

    /**
     * Adds the state condition on the first class of the query, which must be life cycle managed.
     */
    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
        if (lifeCycleState == null) {
            return querySpec;
        }
        if (!LifeCycleManaged.class.isAssignableFrom(querySpec.getClassAt(0))) {
            throw new ConfigException(RESOURCE, "1", new Object[] { "querySpec", LifeCycleManaged.class.getName() });
        }
        // Unlike the other specs here, this one changes the given query instead of a copy, so the
        // caller's query gains the condition.
        if (querySpec.getConditionCount() > 0) {
            querySpec.appendAnd();
        }
        querySpec.appendWhere(new SearchCondition(querySpec.getClassAt(0), STATE, SearchCondition.EQUAL, lifeCycleState), new int[] { 0 });
        return querySpec;
    }

    /**
     * Keeps the life cycle managed results that are in the state.
     */
    public QueryResult process(QueryResult results) throws WTException {
        if (lifeCycleState == null || results == null) {
            return results;
        }
        ObjectVector kept = new ObjectVector();
        while (results.hasMoreElements()) {
            Object result = results.nextElement();
            // Results that are not LifeCycleManaged are dropped, as is anything whose state is not
            // equal to the spec's state.
            if (result instanceof LifeCycleManaged && lifeCycleState.equals(((LifeCycleManaged) result).getLifeCycleState())) {
                kept.addElement(result);
            }
        }
        return new QueryResult(kept);
    }

    public RelationalConfigSpecBridge getRelationalConfigSpec() throws WTException {
        return new RelationalConfigSpecBridge(this);
    }
}
