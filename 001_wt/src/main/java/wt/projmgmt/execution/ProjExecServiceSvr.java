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

    Timestamp computeFinishTime(ProjectNode anchor, TimeToElapse duration) throws WTException;

    TimeToElapse computeDuration(ExecutionObject entry) throws WTException;
}
