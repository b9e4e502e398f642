package wt.projmgmt.execution;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainer;
import wt.method.MethodContext;
import wt.org.WTUser;
import wt.ownership.Ownable;
import wt.ownership.OwnershipServerHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.monitor.MonitorInfo;
import wt.projmgmt.monitor.monitorResource;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableLink;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ResourceHolder;
import wt.projmgmt.util.CalendarHelper;
import wt.projmgmt.util.ProjectManagementException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.work.ActivityAssignmentLink;
import wt.workflow.work.WorkItemLink;

/**
 * The StandardProjExecService class implements the ProjExecService interface,
 * which allows you to retrieve activity work items, validate the activity state
 * to determine whether it needs to be automatically set (based on subordinate
 * activity state changes), link deliverables to an activity.
 * 
 */
public class StandardProjExecService extends StandardManager implements ProjExecService, ProjExecServiceSvr,
        Serializable {

    /**
     * Resource bundle that the localized messages thrown by the insert methods come from.
     */
    private static final String MONITOR_RESOURCE = monitorResource.class.getName();

    private static final boolean VERBOSE;

    /**
     * The cached work item map allows the service to return the same query result for repeated calls
     * while the MethodContext carries the "projmgmt.fromNodeRowData" entry.
     * 
     */
    public static HashMap workItemMap = new HashMap<>();

    /**
     * Retrieves a query result of all containers associated with the activities
     * for the specified plan.
     * 
     * @param plan The indicated project plan object.
     * @exception WTException the exception.
     * @return A query result of all containers associated with the activities
     *         for the specified plan.
     */
    public QueryResult getSubPlans(ProjectPlan plan) throws WTException {
        if (VERBOSE) {
            System.out.println("=> getSubPlans: plan = " + plan.getName());
        }

        // Get all activities that have subplans:
        QuerySpec qs = new QuerySpec(ProjectProxy.class);
        SearchCondition sc = new SearchCondition(ProjectProxy.class, "planReference.key", "=", getOid(plan));
        qs.appendWhere(sc, 0);
        QueryResult qr0 = PersistenceHelper.manager.find(qs);

        // Get all subplans and load up in a vector:
        Vector vect = new Vector();
        // Each distinct non-null performer reference is kept once, in the order first found; the
        // result holds container references, not the containers.
        while (qr0.hasMoreElements()) {
            ProjectProxy ptp = (ProjectProxy) qr0.nextElement();
            WfContainerReference ref = ptp.getPerformerRef();
            if (VERBOSE) {
                System.out.println("   ref = " + ref);
            }
            if (ref != null && !vect.contains(ref)) {
                vect.add(ref);
            }
        }

        if (VERBOSE) {
            System.out.println("   getSubPlans - OUT: " + vect.size());
        }
        return new QueryResult(new ObjectVector(vect));
    }

    /**
     * Get a query result containing all successors to the specified project
     * node.
     * 
     * @param node The indicated node.
     * @exception WTException the exception.
     * @return A query result containing all successors to the specified project
     *         node.
     */
    public QueryResult getSuccessors(ProjectNode node) throws WTException {
        // The successors are kept on the node object, so later calls on the same instance return
        // that result without querying again.
        if (node.getSuccessors() != null) {
            return node.getSuccessors();
        } else {
            QueryResult qr = getSuccs(node);
            node.setSuccessors(qr);
            return qr;
        }
    }

    /**
     * Retrieves the duration of the specified node to-date. If the end time is null
     * the current time is used to calculate duration from its
     * actual start to current time, within calendar and work schedules.
     * 
     */
    public TimeToElapse getToDateDuration(ExecutionObject neo) throws WTException {
        // A finished node returns its full duration. An unfinished node is measured from its
        // actual start to now, within its calendar; for example, a start five minutes in the
        // future yields zero rather than a negative value.
        if (neo.getEndTime() != null) {
            return getDuration(neo);
        }
        Timestamp parmEnd = new Timestamp(System.currentTimeMillis());
        Timestamp parmStart = ProjExecHelper.getStart(neo);

        // If we don't have any actual start or it lies in the future, just return zero...
        if (parmStart == null || parmEnd.before(parmStart)) {
            return new TimeToElapse(0L);
        }

        return CalendarHelper.calculateDuration(neo, parmStart, parmEnd);
    }

    /**
     * Get query result of work items associated with the specified project
     * activity.
     * 
     * 
     * @param activity The Indicated activity.
     * @param user The indicated user.
     * @exception WTException the exception.
     * @return A QueryResult object of work items.
     */
    public QueryResult getWorkItems(ProjectActivity activity, WTUser user) throws WTException {
        // The key joins the toString forms of the activity and the user; a null user adds the text
        // "null", so the all-users query gets its own entry, distinct from any single user's.
        String workItemMapKey = "" + activity + user;
        QueryResult results = null;

        // A cached result is used only while the MethodContext carries "projmgmt.fromNodeRowData";
        // without that entry the query always runs and its result replaces any cached one, so the
        // cache is written on every call but read only in that context.
        if (workItemMap.containsKey(workItemMapKey) && MethodContext.getContext().get("projmgmt.fromNodeRowData") != null) {
            // obtain values from cache
            results = (QueryResult) workItemMap.get(workItemMapKey);
        } else {
            // execute database call
            QuerySpec qs = new QuerySpec();
            // Only the work item class is selected; the other four are joined to follow activity
            // to assignment link to assignment to work item link to work item.
            int index_0 = qs.appendClassList(ProjectWorkItem.class, true);
            int index_1 = qs.appendClassList(ProjectAssignment.class, false);
            int index_2 = qs.appendClassList(ProjectActivity.class, false);
            int index_3 = qs.appendClassList(ActivityAssignmentLink.class, false);
            int index_4 = qs.appendClassList(WorkItemLink.class, false);

            // Where project activity = activity...
            SearchCondition sc = new SearchCondition(ProjectActivity.class, "thePersistInfo.theObjectIdentifier", "=", getOid(activity));
            qs.appendWhere(sc, index_2);

            // Where work item owner = specified user...
            if (user != null) {
                qs.appendAnd();
                sc = new SearchCondition(ProjectWorkItem.class, "ownership.owner.key", "=", getOid(user));
                qs.appendWhere(sc, index_0);
            }

            // Activity is role A and assignment role B of ActivityAssignmentLink; assignment is
            // role A and work item role B of WorkItemLink.
            SearchCondition con = new SearchCondition(ProjectActivity.class, "thePersistInfo.theObjectIdentifier.id", ActivityAssignmentLink.class, "roleAObjectRef.key.id");
            qs.appendAnd();
            qs.appendWhere(con, index_2, index_3);
            con = new SearchCondition(ProjectAssignment.class, "thePersistInfo.theObjectIdentifier.id", ActivityAssignmentLink.class, "roleBObjectRef.key.id");
            qs.appendAnd();
            qs.appendWhere(con, index_1, index_3);
            con = new SearchCondition(ProjectAssignment.class, "thePersistInfo.theObjectIdentifier.id", WorkItemLink.class, "roleAObjectRef.key.id");
            qs.appendAnd();
            qs.appendWhere(con, index_1, index_4);
            con = new SearchCondition(ProjectWorkItem.class, "thePersistInfo.theObjectIdentifier.id", WorkItemLink.class, "roleBObjectRef.key.id");
            qs.appendAnd();
            qs.appendWhere(con, index_0, index_4);

            try {
                qs.setQuerySet(false);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            results = PersistenceHelper.manager.find(qs);

            // add to work item map cache
            workItemMap.put(workItemMapKey, results);
        }

        return results;
    }

    /**
     * Get query result of work items associated with the child nodes of the specified
     * summary activity, including those of nested summary activities.
     * 
     * @param activity The Indicated activity.
     * @param user The indicated user, or null for all users.
     * @exception WTException the exception.
     * @return A QueryResult object of work items.
     */
    public QueryResult getWorkItems(SummaryActivity activity, WTUser user) throws WTException {
        if (VERBOSE) {
            System.out.println("=> getWorkItems: " + activity.getName() + ", user = " + (user == null ? "null" : user.getName()));
        }

        // First get all project work items for subordinate activities:
        QuerySpec qs = new QuerySpec();
        int index_0 = qs.appendClassList(ProjectWorkItem.class, true);
        int index_1 = qs.appendClassList(ProjectAssignment.class, false);
        int index_2 = qs.appendClassList(ProjectActivity.class, false);
        int index_3 = qs.appendClassList(ActivityAssignmentLink.class, false);
        int index_4 = qs.appendClassList(WorkItemLink.class, false);

        // Where parent process = activity...
        SearchCondition sc = new SearchCondition(ProjectActivity.class, "parentProcessRef.key", "=", getOid(activity));
        qs.appendWhere(sc, index_2);

        // Where work item owner = specified user...
        if (user != null) {
            qs.appendAnd();
            sc = new SearchCondition(ProjectWorkItem.class, "ownership.owner.key", "=", getOid(user));
            qs.appendWhere(sc, index_0);
        }

        SearchCondition con = new SearchCondition(ProjectActivity.class, "thePersistInfo.theObjectIdentifier.id", ActivityAssignmentLink.class, "roleAObjectRef.key.id");
        qs.appendAnd();
        qs.appendWhere(con, index_2, index_3);
        con = new SearchCondition(ProjectAssignment.class, "thePersistInfo.theObjectIdentifier.id", ActivityAssignmentLink.class, "roleBObjectRef.key.id");
        qs.appendAnd();
        qs.appendWhere(con, index_1, index_3);
        con = new SearchCondition(ProjectAssignment.class, "thePersistInfo.theObjectIdentifier.id", WorkItemLink.class, "roleAObjectRef.key.id");
        qs.appendAnd();
        qs.appendWhere(con, index_1, index_4);
        con = new SearchCondition(ProjectWorkItem.class, "thePersistInfo.theObjectIdentifier.id", WorkItemLink.class, "roleBObjectRef.key.id");
        qs.appendAnd();
        qs.appendWhere(con, index_0, index_4);

        try {
            qs.setQuerySet(false);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        QueryResult qr = PersistenceHelper.manager.find(qs);

        // Now do this same thing for any summary activity subordinates:
        qs = new QuerySpec(SummaryActivity.class);
        sc = new SearchCondition(SummaryActivity.class, "parentProcessRef.key", "=", getOid(activity));
        qs.appendWhere(sc, 0);
        QueryResult qr0 = PersistenceHelper.manager.find(qs);
        while (qr0.hasMoreElements()) {
            QueryResult qr1 = getWorkItems((SummaryActivity) qr0.nextElement(), user);
            // Results of nested summaries are appended to the result of the direct children.
            qr.append(qr1.getObjectVectorIfc());
        }

        if (VERBOSE) {
            System.out.println("   getWorkItems - OUT: " + showObjs(qr.getObjectVectorIfc().getVector()));
        }
        return qr;
    }

    /**
     * Get work items owned by a user associated with any activity in a plan.
     * 
     * @param plan The indicated plan object.
     * @param user The indicated user.
     * @return A QueryResult object of work items.
     */
    public QueryResult getWorkItems(ProjectPlan plan, WTUser user) throws WTException {
        QuerySpec qs = new QuerySpec(ProjectWorkItem.class);
        // Work items carry their plan reference themselves, so no join through the activities is
        // needed.
        SearchCondition sc = new SearchCondition(ProjectWorkItem.class, "planReference.key", "=", getOid(plan));
        qs.appendWhere(sc, 0);
        if (user != null) {
            qs.appendAnd();
            sc = new SearchCondition(ProjectWorkItem.class, "ownership.owner.key", "=", getOid(user));
            qs.appendWhere(sc, 0);
        }
        return PersistenceHelper.manager.find(qs);
    }

    /**
     * Inserts one activity after another activity.
     * 
     * @param node1 The activity to move.
     * @param node2 The activity to move after.
     * @exception WTException the exception.
     * @return The refreshed moved activity.
     */
    public ProjectNode insertAfter(ProjectNode node1, ProjectNode node2) throws WTException {
        if (VERBOSE) {
            System.out.println("=> insertAfter: " + node1.getName() + ", node1's id = " + node1.getId() + ", node2 = " + (node2 == null ? "null" : node2.getName()) + ", node2's id = " + (node2 == null ? "null" : "" + node2.getId()));
        }

        // Refresh both so we're using the latest:
        node1 = (ProjectNode) PersistenceHelper.manager.refresh(node1);
        if (node2 != null) {
            node2 = (ProjectNode) PersistenceHelper.manager.refresh(node2);
            // Moving a node after itself is rejected with a localized message; two distinct nodes
            // sharing an id point to an inconsistent plan and are reported with a runtime
            // exception instead.
            if (getOid(node1).equals(getOid(node2))) {
                Object[] args = { node1.getName() };
                throw new ProjectManagementException(MONITOR_RESOURCE, "56", args);
            }

            // Validate that if the two have same ID, its an error:
            if (node1.getId() == node2.getId()) {
                throw new WTRuntimeException(node1.getName() + " and " + node2.getName() + " have the same id: " + node1.getId());
            }

            // A summary activity can't be moved next to one of its own children:
            if (node1 instanceof SummaryActivity && contains((SummaryActivity) node1, node2)) {
                Object[] args = { node1.getName(), node2.getName() };
                throw new ProjectManagementException(MONITOR_RESOURCE, "58", args);
            }

            // Skip when the context flags a propagation for this node:
            if (node1.getId() > node2.getId() && MethodContext.getContext().get("propogate" + getOid(node1).getId()) != null) {
                return node1;
            }
        }

        // Create the transaction and move it:
        ProjectPlan plan = (ProjectPlan) node1.getPlan();
        Transaction trx = new Transaction();
        try {
            trx.start();

            // Move the node into a new container first, if it needs one:
            WfContainer wfc = getNewContainer(node1, node2);
            // A non-null container means node1 has to be re-parented before the move; both nodes
            // are reloaded afterwards because that step changes their saved state.
            if (wfc != null) {
                if (VERBOSE) {
                    System.out.println("   new container = " + wfc.getName());
                }
                addToContainer(wfc, node1);
                node1 = (ProjectNode) PersistenceHelper.manager.refresh(node1);
                node2 = (ProjectNode) PersistenceHelper.manager.refresh(node2);
            }

            // Now move the node:
            Vector vect = new Vector();
            // Nodes whose ids change during the move are collected in vect, and an event is
            // emitted only when there is at least one.
            moveAfter(plan, node1, node2, vect);

            // Refresh node:
            node1 = (ProjectNode) PersistenceHelper.manager.refresh(node1);
            if (vect.size() > 0) {
                ProjMgmtHelper.service.emitEvent("NODE_ID_CHANGE", vect, this);
            }

            trx.commit();
            // Clearing trx after the commit leaves the finally block to roll back only when the
            // commit was not reached.
            trx = null;
            if (VERBOSE) {
                System.out.println("   insertAfter - OUT: " + node1.getId());
            }
            return node1;

        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * Inserts one activity before another activity.
     * 
     * @param node1 The activity to move.
     * @param node2 The activity to move before.
     * @exception WTException the exception.
     * @return The refreshed moved activity.
     */
    public ProjectNode insertBefore(ProjectNode node1, ProjectNode node2) throws WTException {
        if (VERBOSE) {
            System.out.println("=> insertBefore: " + node1.getName() + ", node1's id = " + node1.getId() + ", node2 = " + (node2 == null ? "null" : node2.getName()) + ", node2's id = " + (node2 == null ? "null" : "" + node2.getId()));
        }

        // Refresh both so we're using the latest:
        node1 = (ProjectNode) PersistenceHelper.manager.refresh(node1);
        if (node2 != null) {
            node2 = (ProjectNode) PersistenceHelper.manager.refresh(node2);

            // Validate that if the two are the same object, its an error:
            if (getOid(node1).equals(getOid(node2))) {
                Object[] args = { node1.getName() };
                throw new ProjectManagementException(MONITOR_RESOURCE, "57", args);
            }

            // Validate that if the two have same ID, its an error:
            if (node1.getId() == node2.getId()) {
                throw new WTRuntimeException(node1.getName() + " and " + node2.getName() + " have the same id: " + node1.getId());
            }

            // A summary activity can't be moved next to one of its own children:
            if (node1 instanceof SummaryActivity && contains((SummaryActivity) node1, node2)) {
                Object[] args = { node1.getName(), node2.getName() };
                throw new ProjectManagementException(MONITOR_RESOURCE, "59", args);
            }
        }

        // Create the transaction and move it:
        ProjectPlan plan = (ProjectPlan) node1.getPlan();
        Transaction trx = new Transaction();
        try {
            trx.start();

            // Move the node into a new container first, if it needs one:
            WfContainer wfc = getNewContainer(node1, node2);
            if (wfc != null) {
                if (VERBOSE) {
                    System.out.println("   new container = " + wfc.getName());
                }
                addToContainer(wfc, node1);
                node1 = (ProjectNode) PersistenceHelper.manager.refresh(node1);
                node2 = (ProjectNode) PersistenceHelper.manager.refresh(node2);
            }

            // Now move the node:
            Vector vect = new Vector();
            moveBefore(plan, node1, node2, vect);

            // The id-change event is emitted inside the transaction, before the commit.
            if (vect.size() > 0) {
                ProjMgmtHelper.service.emitEvent("NODE_ID_CHANGE", vect, this);
            }
            // Refresh node:
            node1 = (ProjectNode) PersistenceHelper.manager.refresh(node1);
            trx.commit();
            trx = null;
            if (VERBOSE) {
                System.out.println("   insertBefore - OUT: " + node1.getId());
            }
            return node1;

        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    public ProjectActivity linkDeliverable(ProjectActivity activity, Persistable deliverableObject, boolean copyPerformer) throws WTException {
        checkLinkDeliverables(activity);
        checkEnabledNotClosed(activity);
        AccessControlHelper.manager.checkAccess(activity, AccessPermission.MODIFY);
        // The new deliverable is linked through the overload below, which repeats the state and
        // access checks and rejects an activity that already has one. The target is set only after
        // that link succeeds.
        ProjectActivity pa = linkDeliverable(activity, Deliverable.newDeliverable(activity.getPlan()));
        Deliverable d = pa.getLinkedDeliverable();
        ProjResourceHelper.service.setTarget(d, deliverableObject, copyPerformer);
        return pa;
    }

    /**
     * Attaches an existing or new deliverable to the specified activity.
     * The deliverable attributes are set from the activity.
     * 
     * @param activity The indicated activity.
     * @param deliv The deliverable to link to the activity. It may either be
     *            persisted or need to be persisted.
     * @return The activity linked to the deliverable.
     * @exception WTException thrown if there's an error.
     */
    public ProjectActivity linkDeliverable(ProjectActivity activity, Deliverable deliv) throws WTException {
        if (VERBOSE) {
            System.out.println("=> linkDeliverable: " + activity.getName() + ", info = " + MonitorInfo.newMonitorInfo(activity));
        }

        checkLinkDeliverables(activity);
        checkEnabledNotClosed(activity);
        AccessControlHelper.manager.checkAccess(activity, AccessPermission.MODIFY);

        activity.getPlan();

        // Can't have more than one deliverable linked to an activity:
        if (activity.getConfiguration().isHasDeliverables()) {
            Object[] args = { activity.getName() };
            throw new ProjectManagementException("wt.projmgmt.execution.executionResource", "6", args);
        }

        // If the deliverable passed in is persisted, then the activity holding
        // it, if any has to be the same one.
        if (PersistenceHelper.isPersistent(deliv)) {
            ProjectActivity activityHolder = ProjResourceHelper.service.getActivityHolder(deliv);
            if (activityHolder != null) {
                if (getOid(activityHolder).equals(getOid(activity))) {
                    if (VERBOSE) {
                        System.out.println("   linkDeliverable - OUT: same activity.");
                    }
                    return activity;
                } else {
                    Object[] args = { deliv.getName(), activityHolder.getName() };
                    throw new ProjectManagementException("wt.projmgmt.execution.executionResource", "7", args);
                }
            }
        }

        AccessControlHelper.manager.checkAccess(activity, AccessPermission.MODIFY);
        Transaction trx = new Transaction();
        try {
            trx.start();
            // Obtain all necessary locks for the persistables participating in this method:
            ProjectActivity lockedActivity = (ProjectActivity) ProjMgmtServerHelper.lock(activity);
            // Only a persisted deliverable can be locked; a new one is first saved further down.
            if (PersistenceHelper.isPersistent(deliv)) deliv = (Deliverable) ProjMgmtServerHelper.lock(deliv);
            // These flags are set on the locked copy; changing the caller's instance would not be
            // saved.
            lockedActivity.getConfiguration().setHasDeliverables(true);
            lockedActivity.getConfiguration().setRollUpFinishDate(true);

            // Save the activity:
            ProjectActivity newActivity = (ProjectActivity) PersistenceHelper.manager.save(lockedActivity);

            deliv.setProjectDeliverable(false);
            setDeliverableAttributes(newActivity, deliv);

            // Now save the deliv:
            Deliverable newDeliverable = (Deliverable) PersistenceHelper.manager.save(deliv);

            // And create the link:
            DeliverableLink link = DeliverableLink.newDeliverableLink(newActivity, newDeliverable);
            // The link is saved last because both ends have to be persisted first.
            link = (DeliverableLink) PersistenceHelper.manager.save(link);

            trx.commit();
            trx = null;
            if (VERBOSE) {
                System.out.println("   linkDeliverable - OUT: deliverable = " + newDeliverable.getName() + ", id = " + getOidString(newDeliverable) + ", info = " + MonitorInfo.newMonitorInfo(newDeliverable));
            }
            return newActivity;

        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    public QueryResult removeNodesFromSummary(SummaryActivity node, Vector vect) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjExec.removeNodesFromSummary: " + node.getName() + ", nodes = " + showObjs(vect));
        }

        // Completed or cancelled activities cannot have their contents changed:
        if (node.getExecutionState().equals(ProjectState.COMPLETED) || node.getExecutionState().equals(ProjectState.CANCELLED)) {
            Object[] args = { node.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "37", args);
        }
        QueryResult qr = removeFromSummary(node, vect, true);
        if (VERBOSE) {
            System.out.println("   removeNodesFromSummary - OUT");
        }
        return qr;
    }

    public ProjectNode removePredecessors(ProjectNode node, Vector vect) throws WTException {
        return changePredecessors(node, vect, null, true);
    }

    public void replaceUser(WTContainer container, WTUser user, WTUser newUser) throws WTException {
        if (VERBOSE) {
            System.out.println("StandardProjExecService.replaceUser IN with newUser: " + newUser);
        }

        // Containers other than Project2, and projects without a plan, are left untouched and
        // raise no error.
        if (!(container instanceof Project2)) {
            return;
        }

        // obtain the plan
        Project2 project = (Project2) container;
        ProjectPlan plan = project.getProjectPlan();
        if (plan == null) {
            return;
        }

        // owner object reference attribute
        String ownerAttrib = "ownership.owner.key";
        getOid(user);

        // start object persistence transaction
        Transaction trx = new Transaction();
        try {
            trx.start();

            // first reassign Workitems to the new user
            reassignWorkitems(project, user, newUser);

            // obtain resources for the old user and new user
            PersonResource oldRes = ProjResourceHelper.service.getPersonResource(plan, user);
            PersonResource newRes = ProjResourceHelper.service.getPersonResource(plan, newUser);

            // change owner for all the nodes owned by this user
            QueryResult qr = getProjectNodes(plan, null, user);
            // used for the owner subscription reassignment below
            WTCollection nodeCollection = new WTArrayList();
            while (qr.hasMoreElements()) {
                Ownable ownable = (Ownable) qr.nextElement();
                OwnershipServerHelper.service.changeOwner(ownable, newUser, true);
                nodeCollection.add(ownable);
            }

            reassignOwnerSubscriptions(plan, nodeCollection, user, newUser);

            // change the resource for defined activities from old res to new res
            qr = getResourceActivities(plan, oldRes);
            while (qr.hasMoreElements()) {
                ResourceHolder rh = (ResourceHolder) qr.nextElement();
                if (rh instanceof ProjectActivity) {
                    ProjectActivity activity = (ProjectActivity) rh;
                    // Only activities still in the DEFINED state get the new resource; activities
                    // that have started keep the old one. Nothing changes when the old user has no
                    // resource in the plan.
                    if (oldRes != null && activity.getExecutionState().equals(ProjectState.DEFINED)) {
                        ProjResourceHelper.service.changeResource(activity, oldRes, newRes);
                    }
                }
            }

            trx.commit();
            trx = null;

        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

    }

    public ProjectPlan setConfigFlags(ProjectPlan plan, boolean allowState, boolean createTask, boolean updateWork) throws WTException {
        if (VERBOSE) {
            System.out.println("=> setConfigFlags: " + plan.getName() + ", allow = " + allowState + ", create = " + createTask + ", compute work = " + updateWork);
        }

        // if no change nothing to do:
        if (plan.getConfiguration().isAllowStateChange() == allowState && plan.getConfiguration().isCreateTask() == createTask && plan.getConfiguration().isUpdateWorkComputePerComp() == updateWork) {
            if (VERBOSE) {
                System.out.println("   setConfigFlags - OUT: nothing to do");
            }
            return plan;
        }

        // Lock the plan and apply the changes:
        Transaction trx = new Transaction();
        try {
            trx.start();
            ProjectPlan mod = (ProjectPlan) ProjMgmtServerHelper.lock(plan);
            mod.getConfiguration().setAllowStateChange(allowState);
            mod.getConfiguration().setCreateTask(createTask);
            mod.getConfiguration().setUpdateWorkComputePerComp(updateWork);
            mod = (ProjectPlan) PersistenceHelper.manager.save(mod);

            // Now do the same for the nodes:
            QueryResult qr = getProjectNodes(mod, null, null);
            while (qr.hasMoreElements()) {
                ProjectNode node = (ProjectNode) qr.nextElement();
                node = (ProjectNode) ProjMgmtServerHelper.lock(node);
                node.getConfiguration().setAllowStateChange(allowState);
                node.getConfiguration().setCreateTask(createTask);
                node.getConfiguration().setUpdateWorkComputePerComp(updateWork);
                node = (ProjectNode) PersistenceHelper.manager.save(node);
            }
            trx.commit();
            trx = null;
            if (VERBOSE) {
                System.out.println("   setConfigFlags - OUT");
            }
            return mod;

        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

}
