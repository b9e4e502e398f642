/*
 * Declares the server-side monitoring steps: propagating deletions, removals, state changes and
 * monitored-value changes, queueing deadline checks, and testing for history. Change propagation
 * receives the prior MonitorInfo or ProjectState, so both the old and the new values are available
 * to it.
 */
package wt.projmgmt.monitor;

import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjectNode;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfTransition;

/**
 * The server-side project monitoring service: propagation of changes and deadline queues.
 */
public interface ProjMonitorServiceSvr {

    void propagateDeletion(ExecutionObject obj) throws WTException;

    void queueDeadline(ExecutionObject obj) throws WTException;

    void queueTimeToDeadline(ExecutionObject exec_obj) throws WTException;

    void queueTimePastDeadline(ExecutionObject exec_obj) throws WTException;

    boolean hasHistory(ExecutionObject subject) throws WTException;

    void propagateChange(ExecutionObject object, MonitorInfo oldInfo) throws WTException;

    /**
     * This method declares WTPropertyVetoException beside WTException.
     */
    void propagateNewState(ExecutionObject object, ProjectState oldState) throws WTException, WTPropertyVetoException;

    ProjectNode propagateStateChange(ProjectNode node, WfTransition transition, ProjectState oldState) throws WTException;

    void propagateRemoval(ProjectNode node) throws WTException;

    /** Deletes the monitoring data of the objects of the containers (ids as strings). */
    void deleteContainedObjects(java.util.ArrayList containerIds) throws WTException;
}
