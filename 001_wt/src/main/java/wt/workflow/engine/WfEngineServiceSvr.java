/*
 * Declares the engine operations that workflow code calls to raise state, data, assignment and
 * result events on execution objects. It also covers walking the node graph, queuing deferred
 * transitions and deadline checks, and creating or deleting per-process queues. Several operations
 * come in overloads that add an optional argument, such as a comment, a position, a refresh flag
 * or a role substitute. All methods declare WTException except executionErrorEvent and the two
 * listener methods.
 */
package wt.workflow.engine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.project.Role;
import wt.util.WTException;
import wt.workflow.robots.WfRobotActivity;
import wt.workflow.robots.WfSynchRobot;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.worklist.AdHocActivityInfo;

public interface WfEngineServiceSvr {

    /**
     * The results Vector is passed along with the new state, the same parameter type that
     * queueCompleteTransition takes.
     */
    public void changeStateEvent(WfExecutionObject wfExecutionObject, WfState newState, Vector results)
            throws WTException;

    public void changeDataEvent(WfExecutionObject wfExecutionObject, ProcessData data) throws WTException;

    public Enumeration getSuccessors(WfNode node) throws WTException;

    public Enumeration getPredecessors(WfNode node) throws WTException;

    public void sendEventToSuccessors(ObjectReference sender, Object arg, boolean create) throws WTException;

    public void createProcessEvent(WfProcess process) throws WTException;

    public void changeAssignmentEvent(wt.workflow.work.WfAssignedActivity sourceObj, WTPrincipal principal,
            WTPrincipal addtlArg, Role role) throws WTException;

    public void changeAssignmentEvent(wt.workflow.work.WfAssignedActivity sourceObj, WTPrincipal principal,
            WTPrincipal addtlArg, Role role, String addComment) throws WTException;

    /**
     * Declares no checked exception, so it can be called from inside a catch block that handles
     * except without wrapping it again.
     */
    public void executionErrorEvent(WfExecutionObject wfExecutionObject, Exception except);

    public void changeResultEvent(WfExecutionObject wfExecutionObject, ProcessData data) throws WTException;

    public void doRobotWork(WfRobotActivity robotAct) throws WTException;

    public WfNode resetReachableNodes(WfNode prodNode) throws WTException;

    /**
     * The WTCollection overload below takes the same immediate and thread flags for a whole
     * collection at once.
     */
    public void queueStateChange(WfExecutionObject wfExecutionObject, WfTransition transition, boolean immediate,
            boolean thread) throws WTException;

    public void queueStateChange(WTCollection pbos, WfTransition transition, boolean immediate, boolean thread)
            throws WTException;

    public void queueTimeEvent(WfExecutionObject wfExecutionObject, java.sql.Timestamp eventTime,
            WfTransition transition) throws WTException;

    public void queueDeadlineCheck(WfExecutionObject obj) throws WTException;

    public void queueTimeToDeadlineCheck(WfExecutionObject obj) throws WTException;

    public void queueTimePastDeadlineCheck(WfExecutionObject obj) throws WTException;

    public void queueCompleteTransition(WfActivity activity, Vector results) throws WTException;

    public void queueRestoreState(wt.workflow.engine.WfActivity wfActivity, boolean immediate) throws WTException;

    public void queueSynchCheck(WfSynchRobot robot) throws WTException;

    public WfNode getPersistentNode(WfNode node) throws WTException;

    /**
     * Pairs with removeEventListener. Neither method declares a checked exception.
     */
    public void addEventListener(WfSynchRobot synchRobot);

    public void removeEventListener(WfSynchRobot synchRobot);

    public wt.queue.ProcessingQueue createUserWorkQueue(WfProcess process) throws WTException;

    public wt.queue.ProcessingQueue createPropagationQueue(WfProcess process) throws WTException;

    /**
     * The overload below adds a shouldRefresh flag and otherwise takes the same arguments.
     */
    public WfProcess setPrimaryBusinessObject(WfProcess process, WTObject primaryBusinessObject) throws WTException;

    public WfProcess setPrimaryBusinessObject(WfProcess process, WTObject primaryBusinessObject, boolean shouldRefresh)
            throws WTException;

    public void emitPastDeadlineEvent(WfExecutionObject wfExecutionObject) throws WTException;

    public void deleteDedicatedQueues(WfProcess workingProcess) throws WTException;

    public void emitCustomEvent(String name, Hashtable map) throws WTException;

    public void emitCustomEvent(String name, Object primaryBusinessObject, Hashtable hashTable) throws WTException;

    public void doReteamProcess(wt.team.TeamReference teamRef) throws WTException;

    public Enumeration getAssociatedProcesses(wt.team.TeamReference teamRef, WfState state) throws WTException;

    public QueryResult getAssociatedProcesses(wt.team.TeamReference teamRef, wt.workflow.engine.WfState state,
            WTContainerRef context) throws WTException;

    /**
     * Extends the two-argument changeDataEvent with a role and a role substitute string.
     */
    public void changeDataEvent(WfExecutionObject wfExecutionObject, ProcessData data, Role role, String roleSubstitute)
            throws WTException;

    public void emitCustomObjectEvent(String name, Object obj, Hashtable dataList) throws WTException;

    /**
     * The Hashtable maps Integer keys to AdHocActivityInfo values.
     */
    public void newstartAdHocProcess(WfAdHocActivity activity, Hashtable<Integer, AdHocActivityInfo> adHocActivityList)
            throws WTException;

    public void changeAssignmentEvent(WfAssignedActivity sourceObj, WTPrincipal principal, WTPrincipal addtlArg,
            Role role, String position, String addComment) throws WTException;

    /**
     * Overloads resetReachableNodes to start from a link instead of a node. Both forms return a
     * WfNode.
     */
    public WfNode resetReachableNodes(WfLink link) throws WTException;
}
