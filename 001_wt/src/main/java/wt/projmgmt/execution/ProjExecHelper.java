package wt.projmgmt.execution;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.monitor.monitorResource;
import wt.projmgmt.util.ProjectManagementException;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;

/**
 * Entry point to the project execution service, and the mapping between the project states and
 * the workflow states and transitions of the plans and nodes that run as workflow objects.
 */
public class ProjExecHelper {

    /** The project execution service. */
    public static final ProjExecService service = ServiceFactory.getService(ProjExecService.class);

    /** The project state of a workflow state. */
    public static ProjectState getProjectState(WfState state) {
        // No state and not-started both read as defined.
        if (state == null || WfState.OPEN_NOT_RUNNING_NOT_STARTED.equals(state)) {
            return ProjectState.DEFINED;
        }
        if (WfState.OPEN_RUNNING.equals(state)) {
            return ProjectState.RUNNING;
        }
        if (WfState.CLOSED_TERMINATED.equals(state) || WfState.CLOSED_ABORTED.equals(state)) {
            return ProjectState.CANCELLED;
        }
        // Every closed-completed variant, and plain closed, counts as completed.
        if (WfState.CLOSED_COMPLETED_EXECUTED.equals(state) || WfState.CLOSED_COMPLETED_NOT_EXECUTED.equals(state)
                || WfState.CLOSED_COMPLETED.equals(state) || WfState.CLOSED.equals(state)) {
            return ProjectState.COMPLETED;
        }
        // Every remaining workflow state, including suspended and other open-not-running states,
        // reads as suspended.
        return ProjectState.SUSPENDED;
    }

    /** The workflow state of a project state. */
    public static WfState getWfState(ProjectState state) {
        // Round trip: for each of the five project states, getProjectState(getWfState(s)) gives s
        // back. A null or unknown state maps to not started.
        if (ProjectState.RUNNING.equals(state)) {
            return WfState.OPEN_RUNNING;
        }
        if (ProjectState.SUSPENDED.equals(state)) {
            return WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED;
        }
        if (ProjectState.COMPLETED.equals(state)) {
            return WfState.CLOSED_COMPLETED_EXECUTED;
        }
        if (ProjectState.CANCELLED.equals(state)) {
            return WfState.CLOSED_TERMINATED;
        }
        return WfState.OPEN_NOT_RUNNING_NOT_STARTED;
    }

    /** The workflow transition that moves from one project state to another, or null when none does. */
    public static WfTransition getWfTransition(ProjectState from, ProjectState to) {
        // Moving to no state, or to the current one, needs no transition.
        if (to == null || to.equals(from)) {
            return null;
        }
        // Completed and cancelled objects are closed; they can only be reset.
        boolean closed = ProjectState.COMPLETED.equals(from) || ProjectState.CANCELLED.equals(from);
        if (ProjectState.DEFINED.equals(to)) {
            // Reset is allowed from every state, closed ones included.
            return WfTransition.RESET;
        }
        if (ProjectState.CANCELLED.equals(to)) {
            return closed ? null : WfTransition.TERMINATE;
        }
        if (ProjectState.RUNNING.equals(to)) {
            if (ProjectState.DEFINED.equals(from)) {
                return WfTransition.START;
            }
            // Running is reachable only from defined (start) or suspended (resume).
            return ProjectState.SUSPENDED.equals(from) ? WfTransition.RESUME : null;
        }
        if (ProjectState.SUSPENDED.equals(to)) {
            // Only a running object can be suspended.
            return ProjectState.RUNNING.equals(from) ? WfTransition.SUSPEND : null;
        }
        if (ProjectState.COMPLETED.equals(to)) {
            return closed ? null : WfTransition.COMPLETE;
        }
        return null;
    }

    /**
     * The state shown for the object: a defined object that has a start time shows as running,
     * and a running object that has an end time shows as completed.
     */
    public static ProjectState getDisplayState(ExecutionObject object) {
        ProjectState state = object.getExecutionState();
        // A start time that is set while the state is still defined shows as running, and an end
        // time that is set while it is still running shows as completed.
        if (ProjectState.DEFINED.equals(state) && object.getStartTime() != null) {
            return ProjectState.RUNNING;
        }
        if (ProjectState.RUNNING.equals(state) && object.getEndTime() != null) {
            return ProjectState.COMPLETED;
        }
        return state;
    }

    /** The start of the object: its actual start, or its planned start when it has not started. */
    public static Timestamp getStart(ExecutionObject object) {
        if (object.getStartTime() != null) {
            return object.getStartTime();
        }
        // With no actual start, a workflow object uses its time to start and a deliverable uses
        // its initial time. Any other object has no start and gets null.
        if (object instanceof WfExecutionObject) {
            return ((WfExecutionObject) object).getTimeToStart();
        }
        if (object instanceof wt.projmgmt.resource.Deliverable) {
            try {
                return ((wt.projmgmt.resource.Deliverable) object).getInitialTime();
            }
            catch (WTException e) {
                throw new WTRuntimeException(e);
            }
        }
        return null;
    }

    /** Whether the object makes work items (tasks) for its participants. */
    public static boolean hasTasks(ExecutionObject object) {
        return object.getConfiguration() != null && object.getConfiguration().isCreateTask();
    }

    /** Whether the object is tracked by hand: its users change its state and values themselves. */
    public static boolean isManual(ExecutionObject object) {
        return object.getConfiguration() != null && object.getConfiguration().isAllowStateChange();
    }

    public static boolean isCompleted(ExecutionObject object) {
        return ProjectState.COMPLETED.equals(object.getExecutionState());
    }

    public static boolean isDefined(ExecutionObject object) {
        return ProjectState.DEFINED.equals(object.getExecutionState());
    }

    /** The signature of the process variables of a plan or node: "self", a reference to it, as the plan's template declares it. */
    public static ProcessDataInfo getVariableSignature() throws WTException {
        WfVariableInfo self = WfVariableInfo.newWfVariableInfo();
        self.setName("self");
        self.setTypeName(ObjectReference.class.getName());
        ProcessDataInfo signature = ProcessDataInfo.newProcessDataInfo();
        signature.addVariableInfo(self);
        return signature;
    }

    /**
     * Throws when making the sub-project a part of the plan would make a cycle: when the
     * sub-project is the plan, or when the plan is reached through the proxies of the
     * sub-project at any depth.
     */
    public static void checkProjectCycle(ProjectPlan plan, ProjectPlan subProject) throws WTException {
        // With either plan missing there is nothing to check, and no error is raised.
        if (plan == null || subProject == null) {
            return;
        }
        // Plans are compared by persistent identifier, not by object identity. An object with a
        // null identifier never matches the plan.
        Object planId = PersistenceHelper.getObjectIdentifier(plan);
        Set<Object> seen = new HashSet<Object>();
        LinkedList<ProjectPlan> todo = new LinkedList<ProjectPlan>();
        todo.add(subProject);
        while (!todo.isEmpty()) {
            ProjectPlan current = todo.removeFirst();
            Object id = PersistenceHelper.getObjectIdentifier(current);
            // Checked before the seen test, so the plan is caught even when it is reached again by
            // another path.
            if (id != null && id.equals(planId)) {
                throw new ProjectManagementException(monitorResource.class.getName(), "48",
                        new Object[] { subProject.getName(), plan.getName() });
            }
            // Each plan is expanded once, so a loop between other projects still ends.
            if (!seen.add(id)) {
                continue;
            }
            // Breadth-first through the proxies of the current plan. A proxy whose performer is
            // not a plan is skipped.
            QueryResult proxies = service.getProjectNodes(current, ProjectProxy.class, null);
            while (proxies.hasMoreElements()) {
                WfContainer performer = ((ProjectProxy) proxies.nextElement()).getPerformer();
                if (performer instanceof ProjectPlan) {
                    todo.add((ProjectPlan) performer);
                }
            }
        }
    }
}
