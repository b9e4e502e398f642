package wt.workflow.work;

import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * The server side interface of the workflow service: the access rights that work items give
 * their owners on the objects of their task.
 */
public interface WorkflowServiceSvr {

    /**
     * Gives the principal the rights the task of the work item grants.
     */
    public void setTaskBasedRights(WorkItem workItem, WTPrincipalReference principal) throws WTException;

    /**
     * Takes back the rights the task of the work item granted its owner.
     */
    public void revokeTaskBasedRights(WorkItem workItem) throws WTException;
}
