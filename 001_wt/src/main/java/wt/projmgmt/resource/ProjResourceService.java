package wt.projmgmt.resource;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.org.WTUser;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.util.WTException;

/**
 * The project resource service: the resources of a plan, their assignments to activities, and
 * the deliverables of plans and activities.
 */
public interface ProjResourceService {

    /** The person resource of the user in the plan, made when the user has none yet. */
    PersonResource getPersonResource(ProjectPlan plan, WTUser user) throws WTException;

    /** Assigns the resources to the activity, each with the units (percent) at the same position. */
    void addResources(ProjectActivity activity, Vector resources, Vector units) throws WTException;

    /** Replaces a resource of the activity by another. */
    void changeResource(ProjectActivity activity, PersonResource oldResource, PersonResource newResource) throws WTException;

    /** Hands the work item over to another user. */
    void delegate(ProjectWorkItem workItem, WTUser newUser) throws WTException;

    /** The resources assigned to the activity. */
    QueryResult getActivityResources(ProjectActivity activity) throws WTException;

    /** The users assigned to the activity. */
    QueryResult getAssignees(ProjectActivity activity) throws WTException;

    /** The assignment links of the plan, for the activity and the resource (any when null). */
    QueryResult getResourceAssignments(ProjectPlan plan, ResourceHolder activity, ProjectResource resource) throws WTException;

    /** All assignment links of the plan, for the activity and the resource (any when null). */
    QueryResult getAllResourceAssignments(ProjectPlan plan, ProjectActivity activity, ProjectResource resource) throws WTException;

    /** The deliverables of the plan or activity. */
    QueryResult getDeliverables(ExecutionObject holder) throws WTException;

    /** The activity that holds the deliverable, or null. */
    ProjectActivity getActivityHolder(Deliverable deliverable) throws WTException;

    /** The milestones that hold the deliverable. */
    QueryResult getMilestoneHolders(Deliverable deliverable) throws WTException;

    /** Makes the object the target of the deliverable; returns the deliverable as changed. */
    Deliverable setTarget(Deliverable deliverable, Persistable target, boolean copyPerformer) throws WTException;

    /** Takes the resources off the activity. */
    public void removeResources(wt.projmgmt.execution.ProjectActivity activity, java.util.Vector resources) throws WTException;

    /** Puts the new user in the place of the old user in the person resources of the project. */
    public void replaceUser(wt.projmgmt.admin.Project2 project, wt.org.WTUser oldUser, wt.org.WTUser newUser) throws WTException;

    /** The resources of the plan that are in use (assigned to an activity). */
    Enumeration getProjectResources(ProjectPlan plan) throws WTException;

    /** All the resources of the plan. */
    Enumeration getAllProjectResources(ProjectPlan plan) throws WTException;

    /** The work (hours) the resource does on the activity: its allocation over the activity's duration. */
    double getTotalUnits(ProjectResource resource, ProjectActivity activity) throws WTException;

    /** The part of that work done by the given time. */
    double getCurrentUnits(ProjectResource resource, ProjectActivity activity, Timestamp time) throws WTException;

    /** The work of the resource on all its activities. */
    double getTotalResourceUnits(ProjectResource resource) throws WTException;

    /**
     * The sum, over every activity the resource is assigned to, of its work done on it by the
     * given time; work item assignments are not counted.
     */
    double getCurrentResourceUnits(ProjectResource resource, Timestamp time) throws WTException;

    /** The cost of the resource's work on the activity (work at its standard rate, plus its cost per use). */
    Currency getTotalCost(ProjectResource resource, ProjectActivity activity) throws WTException;

    /**
     * The cost of the part of the work done by the time; the cost per use counts only once the
     * activity has started.
     */
    Currency getCurrentCost(ProjectResource resource, ProjectActivity activity, Timestamp time) throws WTException;

    /**
     * The total cost of the resource's work over all its activities.
     */
    Currency getTotalResourceCost(ProjectResource resource) throws WTException;

    /**
     * The same, counting only the part done by the given time.
     */
    Currency getCurrentResourceCost(ProjectResource resource, Timestamp time) throws WTException;

    /** The cost of the object: of the resources of an activity, or of the activities a plan or summary contains. */
    Currency getTotalCost(ExecutionObject object) throws WTException;

    /**
     * The same cost, counting only the work done by the given time; objects that are neither
     * activity nor container cost zero.
     */
    Currency getCurrentCost(ExecutionObject object, Timestamp time) throws WTException;
}
