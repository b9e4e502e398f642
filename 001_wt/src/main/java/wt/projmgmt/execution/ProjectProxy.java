/*
 * Models a plan node that stands for another project plan, its performer, and keeps its project
 * state inside the inherited workflow state. newProjectProxy ties the proxy to its host container
 * and starts it defined with health unavailable. State changes go through ProjExecHelper: project
 * states map to workflow states for storage and to workflow transitions for changes, and
 * transitions of the represented plan arrive through receiveEvent. Predecessors, successors,
 * contained nodes, duration, costs and estimated finish are plain in-memory fields.
 */
package wt.projmgmt.execution;

import java.sql.Timestamp;

import wt.projmgmt.msproject.Utils;
import wt.fc.QueryResult;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.engine.WfTransition;

/**
 * A node of a project plan that stands for another project plan (its performer): the proxy
 * follows the state of the plan it stands for.
 */
public class ProjectProxy extends _ProjectProxy {

    static final long serialVersionUID = 1L;

    protected QueryResult predecessors = null;
    protected QueryResult successors = null;
    protected TimeToElapse duration = null;

    public static ProjectProxy newProjectProxy(WfContainer container) throws WTException {
        ProjectProxy proxy = new ProjectProxy();
        proxy.initialize(container);
        return proxy;
    }

    /** A new proxy starts defined, with health unavailable, in the container. */
    protected void initialize(WfContainer container) throws WTException {
        // A null host throws an unchecked WTRuntimeException before any field is set, unlike the
        // veto failures below, which come out as checked WTException.
        if (container == null) {
            throw new WTRuntimeException("Host plan can't be null");
        }
        super.initialize(container.getContainerReference());
        try {
            setParentProcessRef(WfContainerReference.newWfContainerReference(container));
            setConfiguration(new ExecutionConfiguration());
            // Only a plan host gives a plan reference and passes on its manual-tracking flag; any
            // other container leaves the plan reference unset and allowStateChange as the fresh
            // configuration has it.
            if (container instanceof ProjectPlan) {
                setPlanReference(WfContainerReference.newWfContainerReference(container));
                getConfiguration().setAllowStateChange(((ProjectPlan) container).getConfiguration().isAllowStateChange());
            }
            setInheritedDeadline(container.getDeadline());
            setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
            setExecutionState(ProjectState.DEFINED);
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public WfTemplateObject getTemplateObject() throws WTException {
        return (getTemplate() == null) ? null : (WfTemplateObject) getTemplate().getObject();
    }

    /**
     * Round trips through ProjExecHelper keep each of the five project states: for example
     * SUSPENDED is stored as OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED and read back as SUSPENDED.
     */
    public ProjectState getExecutionState() {
        return ProjExecHelper.getProjectState(getState());
    }

    /**
     * A null state is stored as OPEN_NOT_RUNNING_NOT_STARTED, so it reads back as DEFINED.
     */
    public void setExecutionState(ProjectState newState) {
        setState(ProjExecHelper.getWfState(newState));
    }

    public ExecutionObject changeState(ProjectState newState) throws WTException {
        WfTransition transition = ProjExecHelper.getWfTransition(getExecutionState(), newState);
        // A null transition leaves the proxy as is and returns it: the same state, a closed state
        // going to cancelled or completed, or COMPLETED to RUNNING all give null, while RUNNING to
        // SUSPENDED gives SUSPEND and any move to DEFINED gives RESET.
        if (transition == null) {
            return this;
        }
        return (ExecutionObject) changeState(transition);
    }

    public TimeToElapse getDuration() {
        return duration;
    }

    public void setDuration(TimeToElapse duration) {
        this.duration = duration;
    }

    /** The plan the proxy stands for. */
    public WfContainer getPerformer() {
        // Null when no performer reference is set; the referenced object is cast to WfContainer,
        // and checkProjectCycle only follows it when it is a ProjectPlan.
        return (getPerformerRef() == null) ? null : (WfContainer) getPerformerRef().getObject();
    }

    /**
     * Follows a transition of the plan the proxy stands for. Only transitions are events a proxy
     * receives; any other object is rejected.
     */
    public void receiveEvent(Object event) throws WTException {
        // A null event also fails this test and throws.
        if (!(event instanceof WfTransition)) {
            throw new WTRuntimeException("Unsupported event");
        }
        changeState((WfTransition) event);
    }

    /** Takes over the name, description, schedule and monitored values of the plan it stands for. */
    public ProjectProxy updateAttributes(ProjectPlan plan) throws WTException {
        // The plan must not be null; execution state, start and end times are not copied here.
        setName(plan.getName());
        setDescription(plan.getDescription());
        setDeadline(plan.getDeadline());
        setEstimatedFinishDate(plan.getEstimatedFinishDate());
        setDuration(plan.getDuration());
        setPercentComplete(plan.getPercentComplete());
        setTotalWork(plan.getTotalWork());
        setPerformedWork(plan.getPerformedWork());
        setTotalWorkCost(plan.getTotalWorkCost());
        setCurrentWorkCost(plan.getCurrentWorkCost());
        setHealthStatus(plan.getHealthStatus());
        return this;
    }

    public boolean isReassigned() {
        return getConfiguration() != null && getConfiguration().isReassigned();
    }

    public void setReassigned(boolean reassigned) {
        // Unlike isReassigned this does not check for a missing configuration; initialize always
        // sets one.
        getConfiguration().setReassigned(reassigned);
    }

    /** Orders the nodes of a plan by their ids. */
    public int compareTo(Object obj) {
        if (!(obj instanceof ProjectNode))
            throw new WTRuntimeException(obj.getClass().getName() + " is not a project node");
        // Negative, zero or positive as this id is below, equal to or above the other: ids 3 and 7
        // give -4.
        return getId() - ((ProjectNode) obj).getId();
    }

    public WfConnector getInConnector() {
        return (getInConnectorRef() == null) ? null : (WfConnector) getInConnectorRef().getObject();
    }

    public QueryResult getPredecessors() {
        // The cached result is rewound before it is handed out, so each caller iterates from the
        // first element; all callers share that one cursor.
        return (predecessors == null) ? null : predecessors.reset();
    }

    public void setPredecessors(QueryResult predecessors) {
        this.predecessors = predecessors;
    }

    public QueryResult getSuccessors() {
        return (successors == null) ? null : successors.reset();
    }

    public void setSuccessors(QueryResult successors) {
        this.successors = successors;
    }

    /** The finish reached after the working duration from the start (or planned start). */
    public java.sql.Timestamp getFinishDate(wt.workflow.definer.TimeToElapse duration) throws wt.util.WTException {
        // The start is the actual start time when set, otherwise what ProjExecHelper.getStart
        // falls back to; the finish uses the duration passed in, not the stored field.
        return wt.projmgmt.util.CalendarHelper.calculateFinish(this, ProjExecHelper.getStart(this), duration);
    }

    /* Values cached for the session while a plan is worked on, and values for display. */

    protected QueryResult containedNodes = null;
    protected Timestamp estimatedFinish = null;
    protected Double currentCost = null;
    protected Double totalCost = null;

    public QueryResult getContainedNodes() {
        return (containedNodes == null) ? null : containedNodes.reset();
    }

    public void setContainedNodes(QueryResult containedNodes) {
        this.containedNodes = containedNodes;
    }

    public Timestamp getEstimatedFinish() {
        return estimatedFinish;
    }

    public void setEstimatedFinish(Timestamp estimatedFinish) {
        this.estimatedFinish = estimatedFinish;
    }

    public Double getCurrentCost() {
        return currentCost;
    }

    public void setCurrentCost(Double currentCost) {
        this.currentCost = currentCost;
    }

    public Double getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(Double totalCost) {
        this.totalCost = totalCost;
    }

    /** The deadline is kept as set; there is nothing to bring up to date. */
    public void updateDeadline(Timestamp currentTime) {
    }

    public Timestamp getStartTimeForDisplay() {
        // Each display getter hands this node to Utils, which works out the value when called.
        return Utils.getActualStart(this, null);
    }

    public Timestamp getPlannedStartForDisplay() {
        return Utils.getPlannedStart((ExecutionObject) this);
    }

    public Timestamp getEndTimeForDisplay() {
        return Utils.getActualFinish(this);
    }

    public Timestamp getEstimatedFinishDateForDisplay() {
        return Utils.getPlannedFinish(this);
    }

    public Timestamp getDeadlineForDisplay() {
        return Utils.getDeadline(this);
    }

    public int getDurationForDisplay() {
        return Utils.getDurationForDisplay(this);
    }

    public int getOverdueDaysForDisplay() {
        return Utils.getOverdueDaysForDisplay(this);
    }

    /**
     * A template of this node: its name, category and execution configuration.
     */
    public WfTemplateObject createTemplateObject() throws WTException {
        // The template is created in this proxy's container and takes its name, category and
        // configuration; duration, schedule and performer are not carried over.
        wt.projmgmt.definer.ProjectProxyTemplate result = wt.projmgmt.definer.ProjectProxyTemplate.newProjectProxyTemplate(getContainerReference());
        result.setName(getName());
        result.setProjectCategory(getProjectCategory());
        result.setConfiguration(getConfiguration());
        return result;
    }
}
