/*
 * Implements a plan milestone as a workflow node that also serves as a project execution object.
 * Milestones are created through newMilestone, whose initialize links the milestone to its
 * container and, when that container is a plan, takes the plan's state-change flag and start time.
 * Execution state is translated to and from the workflow state through ProjExecHelper, and state
 * changes run as workflow transitions. Plain fields hold predecessors, successors, contained
 * nodes, duration, estimated finish and costs, which callers set and read back, and display values
 * come from Utils.
 */
package wt.projmgmt.execution;

import java.sql.Timestamp;

import wt.projmgmt.msproject.Utils;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.resource.Work;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfTransition;

/**
 * A milestone of a project plan: a node without duration that marks the end of a stage.
 */
public class Milestone extends _Milestone {

    static final long serialVersionUID = 1L;

    protected QueryResult predecessors = null;
    protected QueryResult successors = null;
    protected TimeToElapse duration = null;

    /**
     * The object is built first and then initialized, so every milestone from this factory has its
     * container links, configuration and defaults set before it is returned.
     */
    public static Milestone newMilestone(WfContainer container) throws WTException {
        Milestone milestone = new Milestone();
        milestone.initialize(container);
        return milestone;
    }

    /**
     * A new milestone starts defined, with health unavailable and no work, in the container; as an
     * activity, at the plan's fixed time to start (else now) with its start computed.
     */
    protected void initialize(WfContainer container) throws WTException {
        // Checked first, because every later step reads the container.
        if (container == null) {
            throw new WTRuntimeException("Host plan can't be null");
        }
        super.initialize(container.getContainerReference());
        try {
            setParentProcessRef(WfContainerReference.newWfContainerReference(container));
            // A fresh configuration with all flags off must exist before the plan's flag is copied
            // into it below and before setReassigned is used.
            setConfiguration(new ExecutionConfiguration());
            if (container instanceof ProjectPlan) {
                setPlanReference(WfContainerReference.newWfContainerReference(container));
                ProjectPlan plan = (ProjectPlan) container;
                getConfiguration().setAllowStateChange(plan.getConfiguration().isAllowStateChange());
                // When the plan's start is computed, the milestone starts at the current time
                // passed through Utils.alignTime; otherwise it takes the plan's time to start.
                setTimeToStart(plan.getEventConfiguration().isStartComputed()
                        ? Utils.alignTime(new Timestamp(System.currentTimeMillis()), false) : plan.getTimeToStart());
            }
            // The deadline is inherited from any container, plan or not, while the plan reference
            // and start time above are set only when the container is a plan.
            setInheritedDeadline(container.getDeadline());
            setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
            setExecutionState(ProjectState.DEFINED);
            setTotalWork(new Work(0.0));
            setEventConfiguration(new WfEventConfiguration());
            // Marks the milestone's own start as computed, whatever the plan's setting.
            getEventConfiguration().setStartComputed(true);
        }
        catch (wt.util.WTPropertyVetoException e) {
            // Property vetoes from the setters surface as the checked WTException this method
            // declares.
            throw new WTException(e);
        }
    }

    /** A new process data holding only "self", a reference to this milestone, as an activity's. */
    public ProcessData getContext() {
        try {
            // A new ProcessData is built on each call, so changes to a returned context are not
            // seen by later calls.
            ProcessData context = ProcessData.newProcessData(ProjExecHelper.getVariableSignature());
            context.setValue("self", ObjectReference.newObjectReference(this));
            return context;
        }
        catch (WTException e) {
            // getContext declares no checked exception, so a failure is rethrown unchecked.
            throw new WTRuntimeException(e);
        }
    }

    public WfTemplateObject getTemplateObject() throws WTException {
        // Null when the milestone has no template reference.
        return (getTemplate() == null) ? null : (WfTemplateObject) getTemplate().getObject();
    }

    public ProjectState getExecutionState() {
        // The state is kept as a workflow state and mapped to a project state on each read;
        // setExecutionState maps it back.
        return ProjExecHelper.getProjectState(getState());
    }

    public void setExecutionState(ProjectState newState) {
        setState(ProjExecHelper.getWfState(newState));
    }

    public ExecutionObject changeState(ProjectState newState) throws WTException {
        WfTransition transition = ProjExecHelper.getWfTransition(getExecutionState(), newState);
        // When ProjExecHelper finds no transition from the current state to the new one, the
        // milestone is returned unchanged and no error is raised.
        if (transition == null) {
            return this;
        }
        return (ExecutionObject) changeState(transition);
    }

    /** The duration of the milestone: none unless one was set. */
    public TimeToElapse getDuration() {
        // An unset duration reads as a zero TimeToElapse created anew on each call, so callers
        // never get null.
        return (duration == null) ? new TimeToElapse(0L) : duration;
    }

    public void setDuration(TimeToElapse duration) {
        this.duration = duration;
    }

    public boolean isReassigned() {
        // A missing configuration reads as not reassigned; the setter has no such check and relies
        // on the configuration that initialize sets.
        return getConfiguration() != null && getConfiguration().isReassigned();
    }

    public void setReassigned(boolean reassigned) {
        getConfiguration().setReassigned(reassigned);
    }

    /** Orders the nodes of a plan by their ids. */
    public int compareTo(Object obj) {
        if (!(obj instanceof ProjectNode))
            throw new WTRuntimeException(obj.getClass().getName() + " is not a project node");
        // Ids are subtracted: ids 3 and 7 give -4, so this node sorts first. An object that is not
        // a ProjectNode raises an unchecked error.
        return getId() - ((ProjectNode) obj).getId();
    }

    public WfConnector getInConnector() {
        return (getInConnectorRef() == null) ? null : (WfConnector) getInConnectorRef().getObject();
    }

    public QueryResult getPredecessors() {
        // reset rewinds the stored result so each caller reads it from the first element; the
        // result stays null until a caller sets it.
        return (predecessors == null) ? null : predecessors.reset();
    }

    public void setPredecessors(QueryResult predecessors) {
        this.predecessors = predecessors;
    }

    public QueryResult getSuccessors() {
        // Rewound on each read, as in getPredecessors.
        return (successors == null) ? null : successors.reset();
    }

    public void setSuccessors(QueryResult successors) {
        this.successors = successors;
    }

    /** The finish reached after the working duration from the start (or planned start). */
    public java.sql.Timestamp getFinishDate(wt.workflow.definer.TimeToElapse duration) throws wt.util.WTException {
        // The start comes from ProjExecHelper.getStart, and the duration argument is used rather
        // than the value of getDuration.
        return wt.projmgmt.util.CalendarHelper.calculateFinish(this, ProjExecHelper.getStart(this), duration);
    }

    /* Values cached for the session while a plan is worked on, and values for display. */

    protected QueryResult containedNodes = null;
    /**
     * Nothing in this class computes these; they start as null and hold what the last setter call
     * put in.
     */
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
        // Each display value is computed by Utils on every call; the actual start is requested
        // with a null second argument.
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
        // The template is created in the milestone's own container and receives only the name,
        // category and configuration; schedule, state and links are not passed on.
        wt.projmgmt.definer.MilestoneTemplate result = wt.projmgmt.definer.MilestoneTemplate.newMilestoneTemplate(getContainerReference());
        result.setName(getName());
        result.setProjectCategory(getProjectCategory());
        result.setConfiguration(getConfiguration());
        return result;
    }
}
