package wt.vc.config;

import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.vc.wip.WorkInProgressState;

/**
 * Helps config specs build their queries.
 */
public class ConfigHelper {

    /**
     * Returns whether the query already has a condition on the private working copy state, so
     * that a config spec does not add it twice.
     */
    public static boolean hasFilteredPrivateWorkingCopies(QuerySpec querySpec) throws QueryException {
        String where = querySpec.getWhere();
        return where != null && where.indexOf("'" + WorkInProgressState.PRIVATE_WORKING.toString() + "'") >= 0;
    }
}
