package wt.projmgmt.execution;

import java.sql.Timestamp;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.ownership.Ownable;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Work;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObject;

/**
 * An object executed as part of a project (a plan, activity, milestone, work item or
 * deliverable): it has an execution state, a schedule, and monitored values (status, percent
 * complete, work and cost).
 */
public interface ExecutionObject extends Persistable, WTContained, Ownable, wt.workflow.notebook.SubjectOfNotebook {

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    /**
     * The plan this object belongs to; the milestone sets its plan reference only when its
     * container is a plan.
     */
    ProjectPlan getPlan() throws WTException;


    WTContainer getContainer();

    WfTemplateObject getTemplateObject() throws WTException;

    ExecutionConfiguration getConfiguration();

    void setConfiguration(ExecutionConfiguration configuration);

    ProjectCategory getProjectCategory();

    void setProjectCategory(ProjectCategory projectCategory);

    /**
     * For workflow-based nodes such as Milestone this is derived from the workflow state, not
     * stored separately.
     */
    ProjectState getExecutionState();

    void setExecutionState(ProjectState executionState);

    /** Moves the object to the state and returns it as changed. */
    ExecutionObject changeState(ProjectState newState) throws WTException;

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isReassigned();

    void setReassigned(boolean reassigned);

    Timestamp getStartTime();

    void setStartTime(Timestamp startTime);

    Timestamp getEndTime();

    void setEndTime(Timestamp endTime);

    Timestamp getDeadline();

    void setDeadline(Timestamp deadline);

    /**
     * Milestones take this from their container's deadline when they are created.
     */
    Timestamp getInheritedDeadline();

    void setInheritedDeadline(Timestamp inheritedDeadline);

    /**
     * The persisted estimate, separate from the session-cached getEstimatedFinish below.
     */
    Timestamp getEstimatedFinishDate();

    void setEstimatedFinishDate(Timestamp estimatedFinishDate);

    TimeToElapse getDuration() throws WTException;

    /** The finish reached after the duration from the object's start. */
    Timestamp getFinishDate(TimeToElapse duration) throws WTException;

    void setDuration(TimeToElapse duration);

    TimeToElapse getBeforeDeadline();

    void setBeforeDeadline(TimeToElapse beforeDeadline);

    TimeToElapse getAfterDeadline();

    void setAfterDeadline(TimeToElapse afterDeadline);

    ProjectHealthStatus getHealthStatus();

    void setHealthStatus(ProjectHealthStatus healthStatus);

    String getStatusDescription();

    void setStatusDescription(String statusDescription);

    String getRiskDescription();

    void setRiskDescription(String riskDescription);

    ProjectRiskValue getRiskValue();

    void setRiskValue(ProjectRiskValue riskValue);

    /**
     * Kept as an int; no range is enforced here.
     */
    int getPercentComplete();

    void setPercentComplete(int percentComplete);

    Work getTotalWork();

    void setTotalWork(Work totalWork);

    Work getPerformedWork();

    void setPerformedWork(Work performedWork);

    Currency getTotalWorkCost();

    void setTotalWorkCost(Currency totalWorkCost);

    Currency getCurrentWorkCost();

    /* Values cached for the session while a plan is worked on, and values for display. */

    /** The nodes the object contains, as last computed. */
    QueryResult getContainedNodes();

    /**
     * Replaces the cached result; Milestone resets the cached result on every get, so each caller
     * iterates from the first element.
     */
    void setContainedNodes(QueryResult containedNodes);

    /** The nodes the object follows, as last computed. */
    QueryResult getPredecessors();

    void setPredecessors(QueryResult predecessors);

    /** The nodes that follow the object, as last computed. */
    QueryResult getSuccessors();

    void setSuccessors(QueryResult successors);

    /**
     * Session cache only; setting it does not change getEstimatedFinishDate.
     */
    Timestamp getEstimatedFinish();

    void setEstimatedFinish(Timestamp estimatedFinish);

    /**
     * Null means the cost has not been computed for this session.
     */
    Double getCurrentCost();

    void setCurrentCost(Double currentCost);

    Double getTotalCost();

    void setTotalCost(Double totalCost);

    /** Brings the deadline up to date at the given time. */
    void updateDeadline(Timestamp currentTime);

    Timestamp getStartTimeForDisplay();

    Timestamp getPlannedStartForDisplay();

    Timestamp getEndTimeForDisplay();

    Timestamp getEstimatedFinishDateForDisplay();

    Timestamp getDeadlineForDisplay();

    /**
     * Display values are derived on demand; setters have no effect on them.
     */
    int getDurationForDisplay();

    int getOverdueDaysForDisplay();

    void setCurrentWorkCost(Currency currentWorkCost);
}
