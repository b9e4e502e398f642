package wt.projmgmt.resource;

import wt.fc.QueryResult;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.util.WTException;

/**
 * The server-side project resource service: resource allocation and costs.
 */
public interface ProjResourceServiceSvr {

    /** Spreads the work of the object over its assigned resources again. */
    void updateResourceAllocation(ExecutionObject object) throws WTException;

    /** The cost of the work on the activity, from the rates of its resources. */
    Currency computeActivityCost(ProjectActivity activity, Work work) throws WTException;

    /** The cost of the work item's work, plus that of the extra work. */
    Currency computeWorkItemCost(ProjectWorkItem workItem, Work work, Work extraWork) throws WTException;

    /** The cost of the work already done on the activity when it starts. */
    Currency computeInitialWorkCost(ProjectActivity activity) throws WTException;

    /** All deliverables of the plan and of its nodes. */
    QueryResult getProjectPlanDeliverables(ProjectPlan plan) throws WTException;

    /** The deliverables of the plan that no node holds. */
    QueryResult getUnboundProjectPlanDeliverables(ProjectPlan plan) throws WTException;
}
