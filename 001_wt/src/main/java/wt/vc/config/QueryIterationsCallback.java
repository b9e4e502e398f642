package wt.vc.config;

import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * Adds a caller's own criteria to each query that ConfigService.queryIterations runs.
 */
public interface QueryIterationsCallback {

    /**
     * Appends to the query it is given and returns nothing.
     */
    public void appendTo(QuerySpec querySpec) throws WTException;
}
