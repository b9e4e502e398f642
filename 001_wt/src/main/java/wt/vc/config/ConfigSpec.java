package wt.vc.config;

import java.io.Serializable;

import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * Selects, among the iterations of masters, the ones wanted in a given context (the latest, those
 * of a baseline, of a view, effective at a date...): it adds its criteria to a query of iterations
 * and then filters the results.
 */
public interface ConfigSpec extends Serializable {

    /**
     * Adds the criteria of this spec to a query whose first class is an Iterated class.
     */
    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException;

    /**
     * Keeps the iterations of the results that this spec selects.
     */
    public QueryResult process(QueryResult results) throws WTException;

    /**
     * Returns the relational form of this spec (a RelationalConfigSpec or a spec that can be used
     * in its place), or null when it has none.
     */
    public default Object getRelationalConfigSpec() throws WTException {
        // No relational form by default. Specs that have one, such as LifeCycleConfigSpec,
        // override this to return a RelationalConfigSpecBridge.
        return null;
    }
}
