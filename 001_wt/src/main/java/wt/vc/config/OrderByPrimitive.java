package wt.vc.config;

import java.io.Externalizable;

import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * One ordering of the iterations found by a query, such as by view, by version or by iteration;
 * config specs combine them to put the preferred iteration first.
 */
public interface OrderByPrimitive extends Externalizable {

    /**
     * Appends the ordering for the class at the given index of the query, and returns the query.
     */
    public QuerySpec appendOrderBy(QuerySpec query, int classIndex, boolean descending) throws WTException;

    /**
     * Builds the ordering without a class index, for callers that assemble their own list, as
     * RelationalConfigSpecBridge does.
     */
    public OrderBy getOrderBy(boolean descending) throws WTException;
}
