/*
 * Declares the monitoring operations on execution objects: changing dates, state, owner, status,
 * percent complete and deadline timing, adding deliverables, rolling monitored values up, and
 * querying history, subscriptions and subscribers. Most mutators take the object and a new value
 * and return an ExecutionObject.
 */
package wt.projmgmt.monitor;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;
import wt.fc.QueryResult;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionConfiguration;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.Work;
import wt.util.WTException;
import wt.workflow.definer.TimeToElapse;

/**
 * The project monitoring service: states, status values and their roll-up.
 */
public interface ProjMonitorService {

    ExecutionObject addDeliverable(ExecutionObject exec_obj, Deliverable deliverable) throws WTException;

    ExecutionObject changeActualFinish(ExecutionObject exec_obj, Timestamp time) throws WTException;

    ExecutionObject changeActualStart(ExecutionObject exec_obj, Timestamp time) throws WTException;

    ExecutionObject changeCompletionTime(ExecutionObject exec_obj, Timestamp time) throws WTException;

    ExecutionObject changeExecutionState (ExecutionObject object, ProjectState newState) throws WTException;

    /**
     * MonitorInfo bundles the status, the estimated finish, total and performed work, and their
     * costs. Its own setToObject writes these to the object and also derives percent complete from
     * the work.
     */
    ExecutionObject changeMonitorInfo (ExecutionObject object, MonitorInfo newInfo) throws WTException;

    ExecutionObject changeOwner(ExecutionObject object, WTPrincipal newOwner) throws WTException;

    /**
     * Both a percentage and a Work value are passed here, whereas MonitorInfo derives the
     * percentage from work. For example, performed 30 of a total of 120 rounds to 25; results are
     * clamped to 0..100, and the percentage is 0 when the total is zero or missing.
     */
    ExecutionObject changePercentComplete(ExecutionObject object, int percent, Work work) throws WTException;

    ExecutionObject changeRollUpDeliverables(ExecutionObject object, boolean newValue) throws WTException;

    ExecutionObject changeStatus(ExecutionObject object, ProjectHealthStatus status, String statusText) throws WTException;

    ExecutionObject changeTimePastDeadline( ExecutionObject object, TimeToElapse time) throws WTException;

    ExecutionObject changeTimeToDeadline( ExecutionObject object, TimeToElapse time) throws WTException;

    ExecutionObject changeTimeToStart(ExecutionObject object, Timestamp newTime) throws WTException;

    /**
     * The Vector is raw, so the compiler checks none of its element types.
     */
    void completeWorkItem(ProjectWorkItem workItem, WTPrincipalReference oldAssignee, Vector queryResult) throws WTException;

    /**
     * Both filter Vectors are raw, so their element types are not enforced here.
     */
    QueryResult getProjectHistory( ProjectPlan plan, Vector sourceObjects, Vector eventTypes) throws WTException;

    QueryResult getProjectSubscriptions(ProjectPlan plan, WTUser recipient) throws WTException;

    MonitorInfo getRolledUpValues(ExecutionObject object) throws WTException;

    Enumeration getSubscribers( ExecutionObject object, ProjectEventType event) throws WTException;

    QueryResult getSubscriptions(ExecutionObject object, WTUser user) throws WTException;

    boolean isManager(ProjectPlan plan, WTUser user) throws WTException;

    Timestamp rollUpPlannedStart(ExecutionObject obj) throws WTException;

    /**
     * There are two overloads: one takes an explicit ExecutionConfiguration and the other takes
     * none.
     */
    ExecutionObject rollUpValues(ExecutionObject obj, ExecutionConfiguration config) throws WTException;

    ExecutionObject rollUpValues(ExecutionObject obj) throws WTException;

    void propagateStatusAfterRemoval(ExecutionObject changedObject) throws WTException;

    Project2 propagateToProject2(ProjectPlan clientPlan) throws WTException;
}
