package wt.projmgmt.execution;

import java.sql.Timestamp;
import wt.util.WTException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfNode;

/**
 * The server-side project execution service.
 */
public interface ProjExecServiceSvr {

    WfNode getExecutionNode(WfNodeTemplate template) throws WTException;

    ProjectNode getAssociatedNode(WfConnector ex_connector) throws WTException;

    /**
     * The finish of the anchor node after the given duration. computeDuration goes the other way
     * and derives a duration from an execution object.
     */
    Timestamp computeFinishTime(ProjectNode anchor, TimeToElapse duration) throws WTException;

    TimeToElapse computeDuration(ExecutionObject entry) throws WTException;

    /** Deletes the plans and execution objects of the containers (ids as strings). */
    void deleteContainedObjects(java.util.ArrayList containerIds) throws WTException;

    /** Gives the work items of the user in the container to the container's managers. */
    void reassignWorkitems(wt.inf.team.ContainerTeamManaged container, wt.org.WTUser user) throws WTException;
}
