package wt.projmgmt.resource;

import java.sql.Timestamp;

import wt.projmgmt.msproject.Utils;
import wt.fc.QueryResult;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionConfiguration;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.util.CalendarHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObject;

/**
 * A deliverable of a project: an object the project must produce, tracked like an activity (it
 * has a state, a schedule and monitored values) and held by a plan, an activity or milestones.
 */
public class Deliverable extends _Deliverable {

    static final long serialVersionUID = 1L;

    public Deliverable() {
    }

    /** A new deliverable of the plan: defined, with health unavailable and no work done. */
    public static Deliverable newDeliverable(ProjectPlan plan) throws WTException {
        Deliverable deliverable = new Deliverable();
        // Initialized before any value is set.
        deliverable.initialize();
        try {
            deliverable.setPlan(plan);
            // The deliverable lives in the plan's container.
            deliverable.setContainerReference(plan.getContainerReference());
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        // Gives isReassigned and setReassigned a configuration to work on.
        deliverable.setConfiguration(new ExecutionConfiguration());
        deliverable.setExecutionState(ProjectState.DEFINED);
        deliverable.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
        deliverable.setTotalWork(new Work(0.0));
        deliverable.setPerformedWork(new Work(0.0));
        return deliverable;
    }

    /** Deliverables have no template. */
    public WfTemplateObject getTemplateObject() throws WTException {
        return null;
    }

    public boolean isReassigned() {
        // A deliverable without a configuration reads as not reassigned.
        return getConfiguration() != null && getConfiguration().isReassigned();
    }

    public void setReassigned(boolean reassigned) {
        // Relies on a configuration being set, as newDeliverable does.
        getConfiguration().setReassigned(reassigned);
    }

    /**
     * Moves the deliverable to the state: it gets a start time when it starts running and an end
     * time when it is completed or cancelled.
     */
    public ExecutionObject changeState(ProjectState newState) throws WTException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The start time is kept from the first start; running again does not move it.
        if (ProjectState.RUNNING.equals(newState) && getStartTime() == null) {
            setStartTime(now);
        }
        // The first completion or cancellation fixes the end time.
        if ((ProjectState.COMPLETED.equals(newState) || ProjectState.CANCELLED.equals(newState)) && getEndTime() == null) {
            setEndTime(now);
        }
        // The state is set even when neither time changes.
        setExecutionState(newState);
        return this;
    }

    /** The object the deliverable is to produce: that of its information resource, or null. */
    public wt.fc.Persistable getTarget() throws WTException {
        // Null when there is no resource reference or its object is not found.
        if (getResourceRef() == null || getResourceRef().getObject() == null)
            return null;
        return ((InformationResource) getResourceRef().getObject()).getObject();
    }

    /** The activity that holds the deliverable, or null. */
    public ProjectActivity getLinkedActivity() throws WTException {
        return ProjResourceHelper.service.getActivityHolder(this);
    }

    /**
     * The planned start: the start time when the deliverable has started, else its estimated
     * finish less its duration.
     */
    public Timestamp getInitialTime() throws WTException {
        if (getStartTime() != null) {
            return getStartTime();
        }
        Timestamp finish = getEstimatedFinishDate();
        if (finish == null) {
            return null;
        }
        // The duration is subtracted as clock time, not working time. For example, a finish at
        // 10:00 with a 2-hour duration gives 08:00. With no duration, the planned start is the
        // finish itself.
        long millis = (getDuration() == null) ? 0L : getDuration().getTimeToElapse();
        return new Timestamp(finish.getTime() - millis);
    }

    /**
     * The time the deliverable takes: its duration when set, else the working time from its
     * planned start to its estimated finish.
     */
    public TimeToElapse getDuration1() throws WTException {
        if (getDuration() != null) {
            return getDuration();
        }
        // Working time on the deliverable's calendar between the planned start and the estimated
        // finish.
        return CalendarHelper.calculateDuration(this, getInitialTime(), getEstimatedFinishDate());
    }

    /**
     * The estimated finish once the start moves from the old start to the new one: the same
     * working time after the new start.
     */
    public Timestamp getNewFinish(Timestamp newStart, Timestamp oldStart) throws WTException {
        // Without a new start, the finish stays as it is.
        if (newStart == null) {
            return getEstimatedFinishDate();
        }
        // With both an old start and a finish, the working time between them is kept. Otherwise
        // the duration from getDuration1 is used.
        TimeToElapse duration = (oldStart == null || getEstimatedFinishDate() == null) ? getDuration1()
                : CalendarHelper.calculateDuration(this, oldStart, getEstimatedFinishDate());
        return CalendarHelper.calculateFinish(this, newStart, duration);
    }

    /** The finish reached after the working duration from the start (or planned start). */
    public java.sql.Timestamp getFinishDate(wt.workflow.definer.TimeToElapse duration) throws wt.util.WTException {
        return wt.projmgmt.util.CalendarHelper.calculateFinish(this, wt.projmgmt.execution.ProjExecHelper.getStart(this), duration);
    }

    /* Values cached for the session while a plan is worked on, and values for display. */

    protected QueryResult containedNodes = null;
    protected Timestamp estimatedFinish = null;
    protected Double currentCost = null;
    protected Double totalCost = null;

    public QueryResult getContainedNodes() {
        // Reset so every caller reads from the first element of the shared result.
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

    protected QueryResult predecessors = null;
    protected QueryResult successors = null;

    public QueryResult getPredecessors() {
        // Reset so every caller reads from the first element of the shared result.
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
}
