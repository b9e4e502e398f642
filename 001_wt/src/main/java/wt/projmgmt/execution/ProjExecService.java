/*
 * Declares the client operations on project plans and their nodes: building plans from templates
 * or projects, adding activities, milestones, summary activities and proxies, linking predecessors
 * and deliverables, reading and setting durations, and querying nodes and work items. Callers
 * reach an implementation through the static field ProjExecHelper.service, which ServiceFactory
 * supplies, while ProjExecServerHelper exposes a separate server-side interface. Collections pass
 * as raw Vector, ArrayList, Class and QueryResult, so element types are not checked at compile
 * time.
 */
package wt.projmgmt.execution;

import java.util.ArrayList;
import java.util.Vector;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamManaged;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.project.RoleHolder;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.definer.ProjectPlanTemplate;
import wt.projmgmt.resource.Deliverable;
import wt.util.WTException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.engine.WfContainer;

/**
 * The project execution service: plans, activities, their links and durations.
 */
public interface ProjExecService {

    Milestone addMilestone(ProjectPlan plan, Milestone milestone) throws WTException;

    ProjectActivity addProjectActivity(ProjectPlan plan, ProjectActivity activity) throws WTException;

    /**
     * dependenciesToAdd and dependencyTypes are untyped Vectors, and the container may be any
     * WfContainer rather than only a plan as in the add methods above.
     */
    ProjectNode addProjectNode(WfContainer container, ProjectNode node, Vector dependenciesToAdd, Vector dependencyTypes) throws WTException;

    SummaryActivity addSummaryActivity(ProjectPlan plan, SummaryActivity summary) throws WTException;

    ProjectPlan createPlan(String title, WTContainerRef ref) throws WTException;

    /**
     * ProjExecHelper.checkProjectCycle takes the same plan and sub-project pair and throws when
     * the sub-project is the plan or reaches it through its own proxies at any depth.
     */
    ProjectProxy addProjectProxy( ProjectPlan plan, ProjectProxy proxy, ProjectPlan subProject ) throws WTException;

    ProjectPlan createProjectPlan(ProjectPlanTemplate planTemplate, RoleHolder planTeam) throws WTException;

    ProjectPlan createProjectPlan(Project2 project) throws WTException;

    QueryResult getContainedNodes(WfContainer container) throws WTException;

    TimeToElapse getDuration(ExecutionObject persistable) throws WTException;

    TimeToElapse getPlannedDuration(ExecutionObject persistable) throws WTException;

    QueryResult getPredecessors(ProjectNode node) throws WTException;

    /**
     * ProjExecHelper.checkProjectCycle calls this with ProjectProxy.class and a null owner and
     * casts every element to ProjectProxy, so for a given node class the result must hold only
     * nodes of that class.
     */
    QueryResult getProjectNodes(ProjectPlan plan, Class nodeClass, WTUser owner) throws WTException;

    QueryResult getRequesters(ProjectPlan plan) throws WTException;

    QueryResult getSuccessors(ProjectNode node) throws WTException;

    TimeToElapse getToDateDuration(ExecutionObject neo) throws WTException;

    QueryResult getWorkItems(ProjectActivity activity, WTUser user) throws WTException;

    QueryResult getWorkItems(SummaryActivity activity, WTUser user) throws WTException;

    QueryResult getWorkItems(ProjectPlan plan, WTUser user) throws WTException;

    ProjectActivity linkDeliverable(ProjectActivity activity, Persistable deliverableObject, boolean copyPerformer) throws WTException;

    ProjectActivity linkDeliverable(ProjectActivity activity, Deliverable deliv) throws WTException;

    ProjectNode removePredecessors(ProjectNode node, Vector vect) throws WTException;

    void replaceUser(WTContainer container, WTUser user, WTUser newUser) throws WTException;

    void setContainedNodes(SummaryActivity summary, Vector nodes) throws WTException;

    ExecutionObject setDuration(ExecutionObject node, TimeToElapse duration) throws WTException;

    /**
     * ProjectProxy.getPerformer reads back the plan a proxy stands for, and checkProjectCycle
     * follows those performers from plan to plan.
     */
    ProjectProxy setPerformerPlan(ProjectProxy performer, ProjectPlan anchor) throws WTException;

    ProjectNode setPredecessors(ProjectNode successor, Vector newpreds, Vector currpreds) throws WTException;

    ProjectActivity unlinkDeliverable(ProjectActivity activity) throws WTException;

    /**
     * Overload of the three-argument query that adds a row limit and an order string.
     */
    QueryResult getProjectNodes(ProjectPlan plan, Class node_class, WTUser participant, Integer limit, String order) throws WTException;

    QueryResult getProjectNodesForAssignmentsTable(ProjectPlan plan, Class node_class, WTPrincipal principal, Boolean openAssignments, Boolean assignedToPrincipal, Boolean isOverDue, Boolean isDiscussedInMeeting, Object tmpObject) throws WTException;

    QueryResult getUserProjectNodesForAssignmentsTable(Class node_class, WTPrincipal principal, Boolean openAssignments, Boolean isOverDue, boolean isOverviewPage, Integer queryLimit, Boolean isDiscussedInMeeting, Object tmpObject) throws WTException;

    void deleteContainedObjects(ProjectPlan plan) throws WTException;

    /**
     * Overload of the plan variant above that takes an untyped list of anchors; ProjExecServiceSvr
     * declares its own deleteContainedObjects over container ids.
     */
    void deleteContainedObjects(ArrayList anchors) throws WTException;

    void reassignWorkitems(ContainerTeamManaged pj, WTUser user) throws WTException;
}
