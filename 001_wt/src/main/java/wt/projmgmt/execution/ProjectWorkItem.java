/*
 * Models a participant's work item on a project activity that, unlike the workflow-backed nodes,
 * keeps its execution state, start, end, deadline and duration in its own fields.
 * newProjectWorkItem builds it for a plan and owner with zero work; changeState stamps start and
 * end times, and reset clears progress so the item can be done again. The five fields travel
 * through two externalization paths, Java object streams and the persistent store, each writing
 * them after the superclass data in one fixed order that the matching read must follow.
 * Predecessors, successors, contained nodes and costs are in-memory caches.
 */
package wt.projmgmt.execution;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.projmgmt.msproject.Utils;
import wt.fc.QueryResult;
import wt.org.WTPrincipal;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Work;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObject;

/**
 * A work item of a project activity, assigned to one participant. Besides the work item's own
 * data it has the schedule and state of the participant's share of the activity.
 */
public class ProjectWorkItem extends _ProjectWorkItem {

    static final long serialVersionUID = 1L;

    /**
     * Starts defined so an item has a state before any changeState or readExternal sets one.
     */
    private ProjectState executionState = ProjectState.DEFINED;
    private Timestamp startTime;
    private Timestamp endTime;
    private Timestamp deadline;
    private TimeToElapse duration;

    public ProjectWorkItem() {
    }

    /** A new work item of the plan, owned by the principal, defined, with no work done. */
    public static ProjectWorkItem newProjectWorkItem(ProjectPlan plan, WTPrincipal owner) throws WTException {
        ProjectWorkItem item = new ProjectWorkItem();
        // The item starts with no start, end, deadline or duration, while total and performed work
        // are set to zero rather than left null.
        item.initialize(owner);
        item.setPlan(plan);
        item.setConfiguration(new ExecutionConfiguration());
        item.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
        item.setTotalWork(new Work(0.0));
        item.setPerformedWork(new Work(0.0));
        return item;
    }

    /** The name of the work item: its description. */
    public String getName() {
        // Name and description are one value: setting either changes both.
        return getDescription();
    }

    /** Names the work item: sets its description. */
    public void setName(String name) {
        setDescription(name);
    }

    /** Work items have no template of their own. */
    public WfTemplateObject getTemplateObject() throws WTException {
        return null;
    }

    public ProjectState getExecutionState() {
        return executionState;
    }

    public void setExecutionState(ProjectState executionState) {
        this.executionState = executionState;
    }

    /**
     * Moves the work item to the state: it gets a start time when it starts running and an end
     * time when it is completed or cancelled.
     */
    public ExecutionObject changeState(ProjectState newState) throws WTException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Only the first move to RUNNING stamps the start: running, suspended, then running again
        // keeps the first time.
        if (ProjectState.RUNNING.equals(newState) && startTime == null) {
            startTime = now;
        }
        // Likewise only the first COMPLETED or CANCELLED stamps the end; any new state is accepted
        // without a transition check, and a move back to DEFINED keeps both times, which only
        // reset clears.
        if ((ProjectState.COMPLETED.equals(newState) || ProjectState.CANCELLED.equals(newState)) && endTime == null) {
            endTime = now;
        }
        executionState = newState;
        return this;
    }

    /** Makes the work item to be done again: defined, with no work done and no start or end. */
    public void reset() throws WTException {
        // Total work, deadline and duration stay as they were; only progress, cost so far and the
        // two times are cleared.
        executionState = ProjectState.DEFINED;
        startTime = null;
        endTime = null;
        setPercentComplete(0);
        setPerformedWork(new Work(0.0));
        setCurrentWorkCost(new Currency(0.0));
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    public Timestamp getDeadline() {
        return deadline;
    }

    public void setDeadline(Timestamp deadline) {
        this.deadline = deadline;
    }

    public TimeToElapse getDuration() {
        return duration;
    }

    public void setDuration(TimeToElapse duration) {
        this.duration = duration;
    }

    private static ProjectState toState(String key) {
        try {
            // The checked parse failure is rethrown unchecked because neither readExternal can
            // declare WTException.
            return ProjectState.toProjectState(key);
        }
        catch (WTInvalidParameterException e) {
            throw new WTRuntimeException(e);
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // The state travels as its toString text and comes back through
        // ProjectState.toProjectState, so that text must be a key the parser accepts; a null state
        // stays null.
        output.writeObject(executionState == null ? null : executionState.toString());
        output.writeObject(startTime);
        output.writeObject(endTime);
        output.writeObject(deadline);
        // A null duration is written as 0, and readExternal always builds a TimeToElapse from the
        // long, so null comes back as a zero duration.
        output.writeLong(duration == null ? 0L : duration.getTimeToElapse());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        // Reads must follow the write order exactly: superclass data, state, start, end, deadline,
        // then the duration as a long.
        String state = (String) input.readObject();
        executionState = (state == null) ? null : toState(state);
        startTime = (Timestamp) input.readObject();
        endTime = (Timestamp) input.readObject();
        deadline = (Timestamp) input.readObject();
        duration = new TimeToElapse(input.readLong());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The column names here and in the matching readExternal must agree; the null-state and
        // null-duration rules are the same as for object streams.
        output.setString("executionState", executionState == null ? null : executionState.toString());
        output.setTimestamp("startTime", startTime);
        output.setTimestamp("endTime", endTime);
        output.setTimestamp("deadline", deadline);
        output.setLong("duration", duration == null ? 0L : duration.getTimeToElapse());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String state = input.getString("executionState");
        executionState = (state == null) ? null : toState(state);
        startTime = input.getTimestamp("startTime");
        endTime = input.getTimestamp("endTime");
        deadline = input.getTimestamp("deadline");
        duration = new TimeToElapse(input.getLong("duration"));
    }

    /** The finish reached after the working duration from the start (or planned start). */
    public java.sql.Timestamp getFinishDate(wt.workflow.definer.TimeToElapse duration) throws wt.util.WTException {
        // The start is the actual start time when set, otherwise what ProjExecHelper.getStart
        // falls back to; the finish uses the duration passed in, not the stored field.
        return wt.projmgmt.util.CalendarHelper.calculateFinish(this, ProjExecHelper.getStart(this), duration);
    }

    /* Values cached for the session while a plan is worked on, and values for display. */

    protected QueryResult containedNodes = null;
    /**
     * These caches are not written by either externalization path here, so they do not survive
     * storing or sending the item.
     */
    protected Timestamp estimatedFinish = null;
    protected Double currentCost = null;
    protected Double totalCost = null;

    public QueryResult getContainedNodes() {
        // Rewound before it is returned, so every caller iterates from the first element.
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
        // Each display getter passes this item to Utils, which computes the value when called.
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
        // Rewound like the contained nodes; these links are set only by callers, never by the
        // externalization paths.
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
