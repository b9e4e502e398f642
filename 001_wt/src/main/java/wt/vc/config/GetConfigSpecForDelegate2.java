package wt.vc.config;

import java.util.List;

import wt.filter.NavCriteriaContext;
import wt.util.WTException;

/**
 * Gives the ordered config specs in effect for a navigation context (in a project, the sandbox
 * specs).
 */
public interface GetConfigSpecForDelegate2 {

    public List<ConfigSpec> getConfigSpecFor(NavCriteriaContext context) throws WTException;

    /**
     * The sandbox specs for the context, in the order they are to be applied.
     */
    public List<ConfigSpec> getSandboxConfigSpecFor(NavCriteriaContext context) throws WTException;
}
