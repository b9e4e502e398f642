/*
 * Serves work items to the workflow engine and its clients. Queries build one WorkItem QuerySpec
 * from an optional owner, business object, role and completion, then narrow the result in memory
 * by container, filter key, kind and a row cap. Completing a work item refreshes it, marks it done
 * and casts a ballot on its assignment; once the assignment and the activity are both complete,
 * the activity is completed through the engine service. Delegation, reassignment, overdue and
 * checkout items, participant pools and ad hoc rights on the primary business object all work from
 * each item's source and parent assignment references. Database writes go through inTransaction,
 * which nests in any transaction the caller holds, and each mail is built into a single
 * distribution list.
 */
package wt.workflow.work;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AdHocAccessKey;
import wt.access.AdHocControlled;
import wt.clients.beans.table.WTTableModel;
import wt.clients.workflow.worklist.WfWorkListModel;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.PersistentReference;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.notify.NotificationHelper;
import wt.notify.SimpleEmailNotification;
import wt.notify.WTDistributionList;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.project.ActorRole;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.team.TeamReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.workflow.WfException;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfEmailAttachments;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfExternalRecipientList;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;
import wt.workflow.engine.WfRouterType;

/**
 * Standard implementation of the work item service: finds the work items of principals, business
 * objects and containers, completes, accepts, delegates and reassigns them, tallies the votes of
 * assigned activities and grants the owners of work items their task based rights on the primary
 * business object.
 */
public class StandardWorkflowService extends StandardManager implements WorkflowService, WorkflowServiceSvr {

    /**
     * Resource bundle in which the workResource keys are looked up, for exception messages and
     * mail subjects alike.
     */
    private static final String RESOURCE = "wt.workflow.work.workResource";
    /**
     * Receives the debug trace of workComplete and the warnings about recipients or attachments
     * that a notification cannot carry.
     */
    private static final Logger logger = LogR.getLogger(StandardWorkflowService.class.getName());

    /** The work item attributes a work list or table shows when the caller names none. */
    private static final String[] DEFAULT_COLUMNS = { "name", "role", "description", "priority", "status", "completedBy" };

    /** Work on the database that is done in one transaction. */
    private interface TransactionWork {
        /**
         * Takes no arguments, so implementations capture their inputs as final locals. Any
         * WTException it throws ends the transaction in a rollback.
         */
        void run() throws WTException;
    }

    /** Runs the work in a transaction (nested in the caller's, if any), rolled back if it fails. */
    private static void inTransaction(TransactionWork work) throws WTException {
        // Each call opens its own Transaction object. Because it nests in a transaction the caller
        // already holds, callers such as workComplete and checkoutTo can group several
        // inTransaction calls into one unit.
        Transaction trx = new Transaction();
        try {
            trx.start();
            work.run();
            trx.commit();
            // Clearing the reference records that the commit succeeded; the finally block rolls
            // back only while trx is still set. Example: run throws a WTException, trx stays
            // non-null, rollback runs, and the exception reaches the caller unchanged.
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /** Decides whether a work item belongs to a result. */
    private interface WorkItemFilter {
        /**
         * Returns true to keep the item. An exception thrown while reading the item's references
         * aborts the whole filter call.
         */
        boolean accept(WorkItem item) throws WTException;
    }

    /**
     * Creates the service and runs initialize() on it before handing it out; a failure in
     * initialize surfaces as the declared WTException.
     */
    public static StandardWorkflowService newStandardWorkflowService() throws WTException {
        StandardWorkflowService instance = new StandardWorkflowService();
        instance.initialize();
        return instance;
    }

    /**
     * Startup only logs at debug level. The class has no instance fields, so there is nothing to
     * prepare; every method works from its arguments and the database.
     */
    protected void performStartupProcess() throws ManagerException {
        logger.debug("StandardWorkflowService started");
    }

    // ---------------------------------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------------------------------

    /**
     * Finds the work items with the given owner, primary business object, role and completion;
     * a null argument does not restrict.
     */
    private QueryResult findWorkItems(WTPrincipal owner, Persistable subject, Role role, Boolean completed)
            throws WTException {
        // One query over WorkItem. With all four arguments null no condition is added, and the
        // query returns every work item in the database.
        QuerySpec qs = new QuerySpec(WorkItem.class);
        Vector<SearchCondition> conditions = new Vector<SearchCondition>();
        if (owner != null) {
            // Owner, subject and role each add an equality test on a stored column. Owner and
            // subject match on the numeric id of their object identifier; role matches on its
            // string form.
            conditions.add(new SearchCondition(WorkItem.class, "ownership.owner.key.id", SearchCondition.EQUAL,
                    PersistenceHelper.getObjectIdentifier(owner).getId()));
        }
        if (subject != null) {
            conditions.add(new SearchCondition(WorkItem.class, "primaryBusinessObject.key.id", SearchCondition.EQUAL,
                    PersistenceHelper.getObjectIdentifier(subject).getId()));
        }
        if (role != null) {
            conditions.add(new SearchCondition(WorkItem.class, WorkItem.ROLE, SearchCondition.EQUAL, role.toString()));
        }
        if (completed != null) {
            // TRUE keeps only status COMPLETED. FALSE keeps every other status, such as POTENTIAL
            // or ACCEPTED, so "uncompleted" here means "not COMPLETED" rather than one particular
            // open state.
            conditions.add(new SearchCondition(WorkItem.class, WorkItem.STATUS,
                    completed.booleanValue() ? SearchCondition.EQUAL : SearchCondition.NOT_EQUAL,
                    WfAssignmentState.COMPLETED.toString()));
        }
        // appendAnd goes only between conditions. Two conditions therefore read "c0 AND c1", and a
        // single condition stands alone.
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                qs.appendAnd();
            }
            // The index array {0} points the condition at the query's first and only class,
            // WorkItem.
            qs.appendWhere(conditions.elementAt(i), new int[] { 0 });
        }
        return PersistenceHelper.manager.find(qs);
    }

    /** Keeps the work items the filter accepts, at most max of them (null: all). */
    private QueryResult filter(QueryResult result, WorkItemFilter filter, Integer max) throws WTException {
        // The input is read forward only. When the cap stops the loop, the input is left partly
        // read.
        ObjectVector kept = new ObjectVector();
        while (result.hasMoreElements()) {
            // The cap is checked before each read, so max 0 or any negative max returns an empty
            // result. Example: with max 2 and five acceptable items, the loop stops after keeping
            // the second and never reads the third. Items the filter rejects do not count toward
            // the cap.
            if (max != null && kept.size() >= max.intValue()) {
                break;
            }
            WorkItem item = (WorkItem) result.nextElement();
            // A null filter keeps every item; byFilterKey uses null to mean "all".
            if (filter == null || filter.accept(item)) {
                kept.addElement(item);
            }
        }
        return new QueryResult(kept);
    }

    /** The object of the reference; null when there is none (a null reference is read back empty). */
    private static Object referenced(ObjectReference ref) {
        // A reference with no object id or no class name counts as empty and yields null without
        // getObject being called. Callers then need only an instanceof check on the result.
        if (ref == null || ref.getObjectId() == null || ref.getObjectId().getClassname() == null) {
            return null;
        }
        return ref.getObject();
    }

    /** The container of the activity (or other execution object) a work item was made for, or null. */
    private static WTContainerRef getContainerRef(WorkItem item) {
        // Items whose source is not an execution object get no container here. An example is a
        // checkout item whose context is some other object; such items never match a non-null
        // container.
        Object obj = referenced(item.getSource());
        return (obj instanceof WfExecutionObject) ? ((WfExecutionObject) obj).getContainerReference() : null;
    }

    /**
     * A null container accepts every item. Otherwise the item's container reference must equal the
     * given one, so items without a container are dropped.
     */
    private static WorkItemFilter inContainer(final WTContainerRef container) {
        return new WorkItemFilter() {
            public boolean accept(WorkItem item) {
                return container == null || container.equals(getContainerRef(item));
            }
        };
    }

    /**
     * The filter key names a location: null, empty or "all" takes every work item, any other key
     * is the reference string of the container the work items are kept to.
     */
    private static WorkItemFilter byFilterKey(final String filterKey) throws WTException {
        // The comparison with "all" ignores case, so "ALL" and "All" also mean no restriction.
        // Both filter and both() understand the null return.
        if (filterKey == null || filterKey.length() == 0 || filterKey.equalsIgnoreCase("all")) {
            return null;
        }
        // One factory serves every accept call of the returned filter.
        final ReferenceFactory factory = new ReferenceFactory();
        return new WorkItemFilter() {
            public boolean accept(WorkItem item) throws WTException {
                WTContainerRef container = getContainerRef(item);
                // The item's container is turned into its reference string and compared exactly
                // with the key. The key must therefore be in the string form that ReferenceFactory
                // produces.
                return container != null && filterKey.equals(factory.getReferenceString(container));
            }
        };
    }

    /**
     * A null container maps to a null reference, which inContainer treats as no restriction. So
     * getUncompletedWorkItems with a null project returns the open items of every container.
     */
    private static WTContainerRef containerRef(WTContainer container) throws WTException {
        return container == null ? null : WTContainerRef.newWTContainerRef(container);
    }

    public QueryResult getWorkItems(WTPrincipal principal) throws WTException, WfException {
        return findWorkItems(principal, null, null, null);
    }

    public QueryResult getUncompletedWorkItems(WTPrincipal principal) throws WTException, WfException {
        return findWorkItems(principal, null, null, Boolean.FALSE);
    }

    public QueryResult getWorkItems(WTPrincipal principal, Role role) throws WTException, WfException {
        return findWorkItems(principal, null, role, null);
    }

    public QueryResult getWorkItems(String filterKey) throws WTException, WfException {
        // Takes the session principal's work items of every status, then narrows them in memory to
        // the container the filter key names.
        return filter(findWorkItems(SessionHelper.manager.getPrincipal(), null, null, null), byFilterKey(filterKey), null);
    }

    public QueryResult getWorkItems(Persistable subject) throws WTException, WfException {
        return findWorkItems(null, subject, null, null);
    }

    public QueryResult getWorkItems(Persistable subject, String filterKey) throws WTException, WfException {
        return filter(findWorkItems(null, subject, null, null), byFilterKey(filterKey), null);
    }

    public QueryResult getWorkItems(Persistable subject, WTPrincipal principal, Role role) throws WTException, WfException {
        return findWorkItems(principal, subject, role, null);
    }

    public QueryResult getWorkItems(Persistable subject, WTPrincipal principal, String filterKey)
            throws WTException, WfException {
        return filter(findWorkItems(principal, subject, null, null), byFilterKey(filterKey), null);
    }

    public QueryResult getWorkItems(Persistable subject, WTPrincipal principal) throws WTException, WfException {
        return findWorkItems(principal, subject, null, null);
    }

    public QueryResult getWorkItems(Persistable subject, Role role) throws WTException, WfException {
        return findWorkItems(null, subject, role, null);
    }

    public QueryResult getUncompletedWorkItems(Persistable subject, Role role) throws WTException, WfException {
        return findWorkItems(null, subject, role, Boolean.FALSE);
    }

    public QueryResult getWorkItems() throws WTException, WfException {
        // The session principal is the owner searched for; completed items are included.
        return getWorkItems(SessionHelper.manager.getPrincipal());
    }

    public QueryResult getUncompletedWorkItems() throws WTException, WfException {
        return getUncompletedWorkItems(SessionHelper.manager.getPrincipal());
    }

    public QueryResult getUncompletedWorkItems(Persistable subject, String filterKey) throws WTException, WfException {
        return filter(findWorkItems(null, subject, null, Boolean.FALSE), byFilterKey(filterKey), null);
    }

    public QueryResult getUncompletedWorkItems(WTContainerRef container) throws WTException, WfException {
        // Covers the open items of every principal; with a null container it returns every open
        // work item.
        return filter(findWorkItems(null, null, null, Boolean.FALSE), inContainer(container), null);
    }

    public QueryResult getUncompletedWorkItems(Project2 project) throws WTException {
        return getUncompletedWorkItems(containerRef(project));
    }

    public QueryResult getUncompletedWorkItems(WTPrincipal user, WTContainerRef container) throws WTException, WfException {
        return filter(findWorkItems(user, null, null, Boolean.FALSE), inContainer(container), null);
    }

    public QueryResult getUncompletedWorkItems(WTPrincipal user, Project2 project) throws WTException {
        return getUncompletedWorkItems(user, containerRef(project));
    }

    public QueryResult getUncompletedWorkItems(WTPrincipal principal, WTContainerRef container, Integer maxWorkItems,
            String filterKey) throws WTException, WfException {
        final WorkItemFilter location = inContainer(container);
        final WorkItemFilter key = byFilterKey(filterKey);
        // Location is tested before the key, and a null key adds no restriction. The cap counts
        // only items that pass both tests.
        return filter(findWorkItems(principal, null, null, Boolean.FALSE), new WorkItemFilter() {
            public boolean accept(WorkItem item) throws WTException {
                return location.accept(item) && (key == null || key.accept(item));
            }
        }, maxWorkItems);
    }

    public QueryResult getUncompletedWorkItems(WTPrincipal principal, Integer maxWorkItems, String filterKey)
            throws WTException, WfException {
        return filter(findWorkItems(principal, null, null, Boolean.FALSE), byFilterKey(filterKey), maxWorkItems);
    }

    public QueryResult getUncompletedWorkItems(Integer maxWorkItems, String filterKey) throws WTException, WfException {
        return getUncompletedWorkItems(SessionHelper.manager.getPrincipal(), maxWorkItems, filterKey);
    }

    /** The completed work items of the principal in the container; with show false, none. */
    public QueryResult getCompletedWorkItems(WTPrincipal principal, WTContainerRef container, boolean show)
            throws WTException, WfException {
        // With show false the query is skipped entirely and an empty result is returned.
        if (!show) {
            return new QueryResult(new ObjectVector());
        }
        return getCompletedWorkItems(principal, container);
    }

    public QueryResult getCompletedWorkItems(WTPrincipal principal, WTContainerRef containerRef) throws WfException, WTException {
        return filter(findWorkItems(principal, null, null, Boolean.TRUE), inContainer(containerRef), null);
    }

    public QueryResult getCompletedWorkItems(WTPrincipal user) throws WTException, WfException {
        return findWorkItems(user, null, null, Boolean.TRUE);
    }

    public QueryResult getCompletedWorkItems(WTPrincipal user, Integer maxWorkItems, String filterKey)
            throws WTException, WfException {
        return filter(findWorkItems(user, null, null, Boolean.TRUE), byFilterKey(filterKey), maxWorkItems);
    }

    /** The completed work items of the principal in the container whose process closed after afterWhen (or ever). */
    public QueryResult getCompletedWorkItemsOfClosedProcesses(WTPrincipal principal, WTContainerRef container,
            final Timestamp afterWhen) throws WTException, WfException {
        final WorkItemFilter location = inContainer(container);
        return filter(findWorkItems(principal, null, null, Boolean.TRUE), new WorkItemFilter() {
            public boolean accept(WorkItem item) throws WTException {
                // Items whose source yields no process are dropped first. An item made directly
                // for a process uses that process; an item made for an activity uses the
                // activity's parent process.
                WfProcess process = getProcess(item);
                if (process == null || !location.accept(item) || !WfState.CLOSED.includes(process.getState())) {
                    return false;
                }
                // The close time is the process end time, or the process's modify stamp when no
                // end time is recorded. after() is strict, so a process closed exactly at
                // afterWhen is left out; a null afterWhen keeps every closed process.
                Timestamp closed = process.getEndTime() != null ? process.getEndTime() : PersistenceHelper.getModifyStamp(process);
                return afterWhen == null || (closed != null && closed.after(afterWhen));
            }
        }, null);
    }

    public void deleteCompletedWorkItems(WTPrincipalReference principalRef, WTContainerRef container)
            throws WTException, WfException {
        // The completed items are queried before the transaction opens. The deletes then run in
        // one transaction, so a failing delete rolls back the deletes made before it.
        final QueryResult completed = getCompletedWorkItems(principalRef.getPrincipal(), container);
        inTransaction(new TransactionWork() {
            public void run() throws WTException {
                while (completed.hasMoreElements()) {
                    PersistenceHelper.manager.delete((WorkItem) completed.nextElement());
                }
            }
        });
    }

    /**
     * Keeps items whose status is ACCEPTED. It ignores reassignment and delegation, so an accepted
     * item that was delegated also passes DELEGATED.
     */
    private static final WorkItemFilter ACCEPTED = new WorkItemFilter() {
        public boolean accept(WorkItem item) {
            return item.getStatus() == WfAssignmentState.ACCEPTED;
        }
    };

    /**
     * Requires the reassigned flag, which reassignActivity sets, and an item that is not complete.
     */
    private static final WorkItemFilter REASSIGNED = new WorkItemFilter() {
        public boolean accept(WorkItem item) {
            return item.isReassigned() && !item.isComplete();
        }
    };

    /** A delegated work item keeps the principal it was first given to as its original owner. */
    private static final WorkItemFilter DELEGATED = new WorkItemFilter() {
        // Only open items count here, so a completed delegated item is left to the completed kind.
        public boolean accept(WorkItem item) {
            return item.getOrigOwner() != null && !item.isComplete();
        }
    };

    /**
     * Logical AND of two filters. a must not be null; b may be null, meaning no second
     * restriction, which is what byFilterKey returns for "all".
     */
    private static WorkItemFilter both(final WorkItemFilter a, final WorkItemFilter b) {
        return new WorkItemFilter() {
            public boolean accept(WorkItem item) throws WTException {
                return a.accept(item) && (b == null || b.accept(item));
            }
        };
    }

    public QueryResult getAcceptedWorkItems(WTPrincipal user, Integer maxWorkItems, String filterKey)
            throws WTException, WfException {
        // The accepted status is tested in memory rather than in the query, so the cap applies
        // only after that test.
        return filter(findWorkItems(user, null, null, null), both(ACCEPTED, byFilterKey(filterKey)), maxWorkItems);
    }

    public QueryResult getAcceptedWorkItems(WTContainerRef container) throws WTException, WfException {
        // Covers the work items of every principal, restricted to the container; a null container
        // gives every accepted item.
        return filter(findWorkItems(null, null, null, null), both(ACCEPTED, inContainer(container)), null);
    }

    public QueryResult getAcceptedWorkItems(WTPrincipal user) throws WTException, WfException {
        return filter(findWorkItems(user, null, null, null), ACCEPTED, null);
    }

    public QueryResult getReassignedWorkItems(WTPrincipal user, Integer maxWorkItems, String filterKey)
            throws WTException, WfException {
        return filter(findWorkItems(user, null, null, null), both(REASSIGNED, byFilterKey(filterKey)), maxWorkItems);
    }

    public QueryResult getReassignedWorkItems(WTContainerRef container) throws WTException, WfException {
        return filter(findWorkItems(null, null, null, null), both(REASSIGNED, inContainer(container)), null);
    }

    public QueryResult getReassignedWorkItems(WTPrincipal user) throws WTException, WfException {
        return filter(findWorkItems(user, null, null, null), REASSIGNED, null);
    }

    public QueryResult getDelegatedWorkItems(WTPrincipal user, Integer maxWorkItems, String filterKey)
            throws WTException, WfException {
        return filter(findWorkItems(user, null, null, null), both(DELEGATED, byFilterKey(filterKey)), maxWorkItems);
    }

    public QueryResult getDelegatedWorkItems(WTContainerRef container) throws WTException, WfException {
        return filter(findWorkItems(null, null, null, null), both(DELEGATED, inContainer(container)), null);
    }

    public QueryResult getDelegatedWorkItems(WTPrincipal user) throws WTException, WfException {
        return filter(findWorkItems(user, null, null, null), DELEGATED, null);
    }

    /**
     * The work items of the user (or, with restrictToContainer, of the container) of the kinds
     * asked for: assigned (open and not accepted), accepted, reassigned, delegated, completed.
     */
    public QueryResult getWorkItemsForTable(WTContainer container, WTPrincipal user, Boolean showAssigned,
            Boolean showAccepted, Boolean showReassigned, Boolean showDelegated, Boolean showCompleted,
            Boolean restrictToContainer, Object maxRows) throws WTException, WfException {
        // restrictToContainer takes effect only when a container is given. A null user drops the
        // owner condition, so every principal's items are read.
        WorkItemFilter kinds = kinds(showAssigned, showAccepted, showReassigned, showDelegated, showCompleted);
        if (Boolean.TRUE.equals(restrictToContainer) && container != null) {
            kinds = both(kinds, inContainer(containerRef(container)));
        }
        return filter(findWorkItems(user, null, null, null), kinds, maxRows(maxRows));
    }

    public QueryResult getUserWorkItemsForTable(WTPrincipal user, Boolean showAssigned, Boolean showAccepted,
            Boolean showReassigned, Boolean showDelegated, Boolean showCompleted, boolean restrictToOwner,
            Integer maxWorkItems, Object maxRows) throws WTException, WfException {
        // With restrictToOwner false the owner condition is dropped, and the kinds are applied to
        // every principal's work items.
        WTPrincipal owner = restrictToOwner ? user : null;
        // An explicit maxWorkItems wins over maxRows; maxRows is parsed only when maxWorkItems is
        // null.
        Integer max = maxWorkItems != null ? maxWorkItems : maxRows(maxRows);
        return filter(findWorkItems(owner, null, null, null),
                kinds(showAssigned, showAccepted, showReassigned, showDelegated, showCompleted), max);
    }

    /**
     * A Number is truncated to int, so 25.9 gives 25. A non-blank String is trimmed and parsed: "
     * 50 " gives 50, and text that is not an integer throws NumberFormatException. Null, blank or
     * any other type means no cap.
     */
    private static Integer maxRows(Object maxRows) {
        if (maxRows instanceof Number) {
            return Integer.valueOf(((Number) maxRows).intValue());
        }
        if (maxRows instanceof String && ((String) maxRows).trim().length() > 0) {
            return Integer.valueOf(((String) maxRows).trim());
        }
        return null;
    }

    private static WorkItemFilter kinds(final Boolean assigned, final Boolean accepted, final Boolean reassigned,
            final Boolean delegated, final Boolean completed) {
        return new WorkItemFilter() {
            public boolean accept(WorkItem item) throws WTException {
                // A completed item is decided by the completed flag alone, so no other show flag
                // can bring a completed item into the table.
                if (item.isComplete()) {
                    return Boolean.TRUE.equals(completed);
                }
                // An open item passes when any requested kind matches. An open item whose status
                // is not ACCEPTED passes on assigned even if it is also delegated or reassigned
                // and those flags are off. Example: an open ACCEPTED item is rejected when only
                // assigned is set, and kept when accepted is set.
                return (Boolean.TRUE.equals(accepted) && ACCEPTED.accept(item))
                        || (Boolean.TRUE.equals(reassigned) && REASSIGNED.accept(item))
                        || (Boolean.TRUE.equals(delegated) && DELEGATED.accept(item))
                        || (Boolean.TRUE.equals(assigned) && item.getStatus() != WfAssignmentState.ACCEPTED);
            }
        };
    }

    // ---------------------------------------------------------------------------------------
    // Assignments and completion
    // ---------------------------------------------------------------------------------------

    private static WfAssignment getAssignment(WorkItem workItem) {
        // The parent assignment of the item, or null when that reference is empty; the cast
        // assumes the reference holds a WfAssignment.
        return (WfAssignment) referenced(workItem.getParentWA());
    }

    /**
     * Null when the source is empty or is not an assigned activity, for example a process or a
     * checkout context.
     */
    private static WfAssignedActivity getActivity(WorkItem workItem) {
        Object obj = referenced(workItem.getSource());
        return (obj instanceof WfAssignedActivity) ? (WfAssignedActivity) obj : null;
    }

    /**
     * An activity source gives its parent process. A process source, as on an overdue item made
     * for a process, is returned itself. Anything else gives null.
     */
    private static WfProcess getProcess(WorkItem workItem) throws WTException {
        Object obj = referenced(workItem.getSource());
        if (obj instanceof WfActivity) {
            return ((WfActivity) obj).getParentProcess();
        }
        return (obj instanceof WfProcess) ? (WfProcess) obj : null;
    }

    /**
     * Adds one entry per assignment, in the order getAssignments enumerates them, so an assignee
     * shared by two assignments appears twice.
     */
    public Vector getAssignees(WfAssignedActivity activity) throws WTException, WfException {
        Vector assignees = new Vector();
        for (Enumeration e = activity.getAssignments(); e.hasMoreElements();) {
            assignees.addElement(((WfAssignment) e.nextElement()).getAssignee());
        }
        return assignees;
    }

    /**
     * Completes the work item: marks it complete, casts the principal's ballot with the events
     * chosen on the assignment, and when the assignment and then the activity are complete,
     * completes the activity the way its router asks.
     */
    public void workComplete(WorkItem workItem, WTPrincipalReference action, Vector results) throws WTException, WfException {
        // The message is built only when debug logging is on, which avoids the string
        // concatenation on every completion.
        if (logger.isDebugEnabled()) {
            logger.debug("=> workComplete: " + workItem + ", by " + (action == null ? null : action.getName()) + ", events " + results);
        }
        // The whole completion, from the status check to the activity's completion, runs in one
        // transaction. Any exception rolls back the mark, the ballot and any state change made so
        // far.
        Transaction trx = new Transaction();
        try {
            trx.start();
            // The item is read again inside the transaction, so the completed check sees the
            // stored status and not the caller's copy. The refreshed object replaces the argument
            // for every later step.
            workItem = (WorkItem) PersistenceHelper.manager.refresh(workItem);
            // Completing twice is refused: a call on an already completed item throws KEY_300 with
            // the item's identity, and the rollback leaves everything unchanged.
            if (workItem.isComplete()) {
                throw new WfException(RESOURCE, workResource.KEY_300, new Object[] { workItem.getIdentity() });
            }
            // Marking happens inside the outer transaction; the inTransaction call in
            // markWorkItemComplete nests in it.
            markWorkItemComplete(workItem, action);
            WfAssignment assignment = getAssignment(workItem);
            WfAssignedActivity activity = getActivity(workItem);
            // Items without an assignment or without an assigned activity source are only marked
            // complete; no ballot is cast for them. Overdue items for a process and checkout items
            // are examples.
            if (assignment != null && activity != null) {
                // When the assignment's activity reference is unset, it is filled in from the
                // item's source before the ballot is created on it.
                if (assignment.getActivity() == null) {
                    assignment.setActivity(activity);
                }
                // A null result vector becomes an empty one, so a ballot is recorded for the
                // principal even when no event was chosen.
                assignment.createBallot(action, results == null ? new Vector() : results);
                // The checks run in order and stop at the first false. The assignment must be
                // complete, the activity must still be OPEN_RUNNING, and the activity must report
                // itself complete. An activity no longer running is not completed again.
                if (assignment.checkComplete() && WfState.OPEN_RUNNING.equals(activity.getState()) && activity.isComplete()) {
                    completeAssignedActivity(activity);
                }
            }
            trx.commit();
            // Cleared after the commit so the finally block rolls back only on failure, the same
            // scheme inTransaction uses.
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * A manual router without an expression does not complete the activity on a state change, so
     * it is completed with the events of its ballots; any other router through a COMPLETE change.
     */
    private void completeAssignedActivity(WfAssignedActivity activity) throws WTException {
        // The router type and the router expression both come from the activity's template, read
        // through its reference.
        WfAssignedActivityTemplate template = (WfAssignedActivityTemplate) activity.getTemplate().getObject();
        WfRouterType routerType = template.getRouterType();
        // A MANUAL or MANUAL_EXCLUSIVE router with no expression is completed with all of the
        // activity's events. Any other router type, or a manual router that has an expression,
        // goes through changeState(COMPLETE).
        if (WfDefinerHelper.service.getRouterExpression(template) == null
                && (WfRouterType.MANUAL.equals(routerType) || WfRouterType.MANUAL_EXCLUSIVE.equals(routerType))) {
            WfEngineHelper.service.complete(activity, activity.getAllEvents());
        } else {
            WfEngineHelper.service.changeState(activity, WfTransition.COMPLETE);
        }
    }

    /** Completes a referenced work item, or completes a referenced activity with the results as its events. */
    public void workComplete(ObjectReference objectRef, WTPrincipalReference action, Vector results) throws WTException, WfException {
        // The reference is resolved once. A work item goes through the full completion above;
        // anything else is cast to an activity and completed by the engine, with the results as
        // its events.
        Object obj = objectRef.getObject();
        if (obj instanceof WorkItem) {
            workComplete((WorkItem) obj, action, results);
        } else {
            // No ballot is cast and no work item is marked on this path; a null result vector
            // becomes an empty one.
            WfEngineHelper.service.complete((WfActivity) obj, results == null ? new Vector() : results);
        }
    }

    public void markWorkItemComplete(final WorkItem workItem, WTPrincipalReference principalRef) throws WTException, WfException {
        try {
            // A null principal reference completes the item with no completedBy name. A veto of
            // the property change is rethrown wrapped in a WfException.
            workItem.setComplete(principalRef == null ? null : principalRef.getName());
        } catch (WTPropertyVetoException e) {
            throw new WfException(e);
        }
        // The item is stored by its own inTransaction call, which joins the caller's transaction
        // when one is open, as in workComplete.
        update(workItem);
    }

    /**
     * Writes through the server-side persistence manager inside inTransaction. Every stored update
     * of a work item or business object in this class goes through here.
     */
    private static void update(final Persistable obj) throws WTException {
        inTransaction(new TransactionWork() {
            public void run() throws WTException {
                PersistenceServerHelper.manager.update(obj);
            }
        });
    }

    public void markWorkItemComplete(Persistable subject, WTPrincipal principal, Role role) throws WTException, WfException {
        // One principal reference serves every item. Only the principal's open items on the
        // subject in the role are completed, with no ballot and no activity completion. Each item
        // is stored in its own transaction, so a caller that needs all or none must hold a
        // transaction around the call.
        WTPrincipalReference ref = WTPrincipalReference.newWTPrincipalReference(principal);
        for (QueryResult qr = findWorkItems(principal, subject, role, Boolean.FALSE); qr.hasMoreElements();) {
            markWorkItemComplete((WorkItem) qr.nextElement(), ref);
        }
    }

    public void markWorkItemComplete(Persistable subject, WTPrincipal principal, String roleName) throws WTException, WfException {
        // The role name is converted with Role.toRole before the search.
        markWorkItemComplete(subject, principal, Role.toRole(roleName));
    }

    public void markWorkItemIncomplete(Persistable subject, WTPrincipal principal, Role role) throws WTException, WfException {
        // Only completed items are reopened; each one is reset with setIncomplete and stored on
        // its own.
        for (QueryResult qr = findWorkItems(principal, subject, role, Boolean.TRUE); qr.hasMoreElements();) {
            WorkItem item = (WorkItem) qr.nextElement();
            item.setIncomplete();
            update(item);
        }
    }

    public void acceptAssignment(WorkItem workItem, WTUser principal) throws WTException, WfException {
        // The acceptance is done by the item's assigned activity, so the item must have an
        // assigned activity as its source.
        getActivity(workItem).acceptAssignment(workItem, principal);
    }

    public void unacceptAssignment(WorkItem workItem, WTUser user) throws WTException, WfException {
        getActivity(workItem).unacceptAssignment(workItem, user);
    }

    /**
     * A null target is rejected with KEY_303 before anything is read. The delegation itself is
     * done by the item's parent assignment, which is given the activity from the item's source.
     */
    public void delegate(WorkItem workItem, WTPrincipal principal) throws WTException, WfException {
        if (principal == null)
            throw new WfException(RESOURCE, workResource.KEY_303, new Object[] { workItem.getIdentity() });
        WfAssignedActivity activity = getActivity(workItem);
        getAssignment(workItem).delegate(workItem, principal, activity);
    }

    /** Delegates the work item and mails the message to the principal it was delegated to. */
    public void delegate(WorkItem p_workItem, WTPrincipal p_principal, String p_message) throws WTException {
        // Delegation runs first, so a failed delegation throws before any mail is built. The mail
        // goes only to the new principal, with the KEY_302 subject and the message as its body.
        delegate(p_workItem, p_principal);
        Vector recipients = new Vector();
        recipients.add(p_principal);
        String subject = WTMessage.getLocalizedMessage(RESOURCE, workResource.KEY_302, new Object[] { p_workItem.getIdentity() });
        send(subject, p_message, recipients, null, null, null, null);
    }

    /**
     * Returns false when the item has no parent assignment.
     */
    public boolean isOffered(WorkItem workItem) throws WTException {
        WfAssignment assignment = getAssignment(workItem);
        return assignment != null && assignment.isOffered();
    }

    /** Reassigns the open work of the activity to the principal responsible for it. */
    public void reassignActivity(WfAssignedActivity activity) throws WTException {
        // The target is the principal the engine reports as responsible for the activity; the
        // overload below refuses a null target with KEY_303.
        reassignActivity(activity, WfEngineHelper.service.getResponsible(activity));
    }

    /** Moves each open work item of the activity to the principal and marks it reassigned. */
    public void reassignActivity(WfAssignedActivity activity, WTPrincipal to) throws WTException {
        if (to == null)
            throw new WfException(RESOURCE, workResource.KEY_303, new Object[] { activity.getName() });
        // Finds the open items of the activity, of every owner, by the id in their source
        // reference and a status other than COMPLETED.
        QuerySpec qs = new QuerySpec(WorkItem.class);
        qs.appendWhere(new SearchCondition(WorkItem.class, "source.key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(activity).getId()), new int[] { 0 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WorkItem.class, WorkItem.STATUS, SearchCondition.NOT_EQUAL,
                WfAssignmentState.COMPLETED.toString()), new int[] { 0 });
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();) {
            WorkItem item = (WorkItem) qr.nextElement();
            ((WfAssignment) item.getParentWA().getObject()).delegate(item, to, activity);
            // Re-read after the delegation, so the reassigned flag is set on the current stored
            // copy and not on the one the query returned.
            item = (WorkItem) PersistenceHelper.manager.refresh(item);
            try {
                item.setReassigned(true);
            } catch (WTPropertyVetoException e) {
                throw new WfException(e);
            }
            // Each item is delegated and then stored with its flag, one after another, and no
            // transaction is opened around the loop. A caller that wants a failure to undo earlier
            // items must hold one.
            update(item);
        }
    }

    /**
     * Makes a work item for the principal responsible for the overdue process or activity, and
     * links it to the activity.
     */
    public void createOverdueWorkItem(WfExecutionObject executionObject) throws WTException {
        // The principal responsible for the process or activity becomes the owner of the new item.
        WTPrincipal responsible = WfEngineHelper.service.getResponsible(executionObject);
        WorkItem item = WorkItem.newWorkItem(responsible);
        try {
            // Description, role and required are set before the item is stored; a veto of any of
            // them is rethrown as a WfException.
            item.setDescription(WTMessage.getLocalizedMessage(RESOURCE, workResource.KEY_301, new Object[] { executionObject.getName() }));
            item.setRole(Role.toRole("RESPONSIBLE"));
            item.setRequired(false);
        } catch (WTPropertyVetoException e) {
            throw new WfException(e);
        }
        // The source points at the overdue object itself. getProcess and getContainerRef therefore
        // find its process and container, while getActivity returns it only when it is an assigned
        // activity.
        item.setSource(ObjectReference.newObjectReference(executionObject));
        item.setStatus(WfAssignmentState.POTENTIAL);
        // The business object is taken from the process variable named primaryBusinessObject, when
        // the context exists and holds a Persistable; otherwise the item has no business object.
        Object pbo = executionObject.getContext() == null ? null : executionObject.getContext().getValue("primaryBusinessObject");
        if (pbo instanceof Persistable) {
            item.setPrimaryBusinessObject(PersistentReference.newPersistentReference((Persistable) pbo));
        }
        final WorkItem overdue = item;
        final WfExecutionObject overdueObject = executionObject;
        // Item and link are inserted in one transaction, so a link is never stored without its
        // item. Only assigned activities get a link; an overdue process gets the item alone.
        inTransaction(new TransactionWork() {
            public void run() throws WTException {
                PersistenceServerHelper.manager.insert(overdue);
                if (overdueObject instanceof WfAssignedActivity) {
                    PersistenceServerHelper.manager.insert(OverdueWorkItemLink.newOverdueWorkItemLink((WfAssignedActivity) overdueObject, overdue));
                }
            }
        });
    }

    /** Puts a work item for the business object on the recipient's work list. */
    public void checkoutTo(WTObject businessObject, final WTPrincipalReference recipient, Role role, ActorRole actorRole,
            ObjectReference context) throws WTException {
        // The recipient becomes the owner of the new item. The role, and the object's display
        // identity as description, are set before insertion.
        final WorkItem item = WorkItem.newWorkItem(recipient.getPrincipal());
        try {
            item.setRole(role);
            item.setDescription(businessObject.getDisplayIdentity().toString());
        } catch (WTPropertyVetoException e) {
            throw new WfException(e);
        }
        // The caller's context reference becomes the item's source. When it is not an execution
        // object, the item has no container and no activity.
        item.setSource(context);
        item.setStatus(WfAssignmentState.POTENTIAL);
        item.setPrimaryBusinessObject(PersistentReference.newPersistentReference(businessObject));
        inTransaction(new TransactionWork() {
            public void run() throws WTException {
                // The insert comes before setTaskBasedRights because the rights are keyed by the
                // item's object identifier. Since both run in one transaction, a failed grant
                // rolls the insert back with it.
                PersistenceServerHelper.manager.insert(item);
                setTaskBasedRights(item, recipient);
            }
        });
    }

    /** Tallies the ballots of the activity's current trip (processKey is the tally's operator, result its count). */
    public boolean tally(WfAssignedActivity p_assignedActivity, WfTallyType p_activityIfier, String processKey, int result,
            String votingValue) throws WTException {
        // The activity tallies itself: it is passed both as the receiver and as the first
        // argument, with the tally type, key, count and voting value passed on unchanged.
        return p_assignedActivity.tally(p_assignedActivity, p_activityIfier, processKey, result, votingValue);
    }

    public void completeActivity(WfActivity activity, WfProcess process, String result, WTPrincipalReference user,
            String vote) throws WTException {
        // The vote, when one is given, is the only event passed to each of the user's work items.
        Vector events = new Vector();
        if (vote != null) {
            events.addElement(vote);
        }
        // Finds the open items owned by the user and made for this activity; the owner id is read
        // from the key of the principal reference.
        QuerySpec qs = new QuerySpec(WorkItem.class);
        qs.appendWhere(new SearchCondition(WorkItem.class, "source.key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(activity).getId()), new int[] { 0 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WorkItem.class, "ownership.owner.key.id", SearchCondition.EQUAL,
                ((wt.fc.ObjectIdentifier) user.getKey()).getId()), new int[] { 0 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WorkItem.class, WorkItem.STATUS, SearchCondition.NOT_EQUAL,
                WfAssignmentState.COMPLETED.toString()), new int[] { 0 });
        QueryResult items = PersistenceHelper.manager.find(qs);
        // When the user has no open item on the activity, the activity is completed directly, with
        // the result as its only event or with none. The result is used only on this path.
        if (!items.hasMoreElements()) {
            Vector results = new Vector();
            if (result != null) {
                results.addElement(result);
            }
            WfEngineHelper.service.complete(activity, results);
        }
        // Each open item is completed by its own workComplete call, each with its own transaction.
        while (items.hasMoreElements()) {
            workComplete((WorkItem) items.nextElement(), user, events);
        }
    }

    public void completeActivity(ObjectReference orNode, String activityResult) throws WTException {
        Vector results = new Vector();
        if (activityResult != null) {
            results.addElement(activityResult);
        }
        // The referenced object must be an activity. It is completed with the single result as its
        // event, or with none when the result is null.
        WfEngineHelper.service.complete((WfActivity) orNode.getObject(), results);
    }

    // ---------------------------------------------------------------------------------------
    // Participants setup
    // ---------------------------------------------------------------------------------------

    /** Per role, the view, add and remove permissions the work item's assignee has on the role's participants. */
    public HashMap<Role, Boolean[]> getPermissionMap(WorkItem workItem) throws WTException, WfException {
        // An item without an assigned activity or without an assignment gives an empty map, which
        // makes both canSetupParticipants checks false.
        WfAssignedActivity activity = getActivity(workItem);
        WfAssignment assignment = getAssignment(workItem);
        if (activity == null || assignment == null) {
            return new HashMap<Role, Boolean[]>();
        }
        WfAssignedActivityTemplate template = (WfAssignedActivityTemplate) activity.getTemplate().getObject();
        // Permissions are looked up for the assignment's assignee, not for the session user. A
        // null map from the template becomes an empty one, so callers can iterate without a null
        // check.
        HashMap<Role, Boolean[]> map = template.getPermissionMap(assignment.getAssignee());
        return map == null ? new HashMap<Role, Boolean[]>() : map;
    }

    public Boolean canSetupParticipants(WorkItem workItem) throws WTException {
        // True when the item is open and the assignee has any entry at all in the permission map,
        // even an entry that grants nothing.
        return Boolean.valueOf(!workItem.isComplete() && !getPermissionMap(workItem).isEmpty());
    }

    public Boolean canSetupParticipantsWithModify(WorkItem workItem) throws WTException {
        if (workItem.isComplete()) {
            return Boolean.FALSE;
        }
        for (Boolean[] permissions : getPermissionMap(workItem).values()) {
            // Index 1 is add and index 2 is remove, so a role with view only does not count.
            // Example: {true,false,false} on every role gives false, while {true,true,false} on
            // any one role gives true.
            if (Boolean.TRUE.equals(permissions[1]) || Boolean.TRUE.equals(permissions[2])) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public Vector<WTPrincipalReference> getPoolMembers(WorkItem workItem) throws WTException, WfException {
        // Uses the item's own role, a fresh set of processed groups, and leaves the groups
        // themselves out of the result.
        return getPoolMembers(workItem, workItem.getRole());
    }

    public Vector<WTPrincipalReference> getPoolMembers(WorkItem workItem, Role role) throws WTException {
        return getPoolMembers(workItem, role, false, new HashSet<Object>());
    }

    /**
     * The users of the role's resource pool in the activity template; the groups of the pool give
     * their members (and themselves, with addGroups), each group once.
     */
    public Vector<WTPrincipalReference> getPoolMembers(WorkItem workItem, Role role, boolean addGroups,
            Set<Object> alreadyProcessedGroups) throws WTException {
        // The result holds unique references: users come either directly from the pool or from
        // group membership.
        Vector<WTPrincipalReference> members = new Vector<WTPrincipalReference>();
        for (WTPrincipal principal : getPool(workItem, role)) {
            if (principal instanceof WTGroup) {
                // Set.add returns false for a group already in the set, so the group and its
                // members are skipped if seen earlier in this call or in an earlier call sharing
                // the set. The method changes the set, which lets a caller gather several roles
                // without repeating groups.
                if (!alreadyProcessedGroups.add(principal)) {
                    continue;
                }
                if (addGroups) {
                    // With addGroups, the group itself is listed before its members.
                    addOnce(members, principal);
                }
                // Only WTUser members are added; any other principals returned for the group are
                // passed over.
                for (Enumeration e = OrganizationServicesHelper.manager.members((WTGroup) principal, true); e.hasMoreElements();) {
                    Object member = e.nextElement();
                    if (member instanceof WTUser) {
                        addOnce(members, (WTPrincipal) member);
                    }
                }
            } else {
                addOnce(members, principal);
            }
        }
        return members;
    }

    /**
     * Returns the groups of the pool in pool order, without expanding them or removing repeats;
     * users are left out.
     */
    public Vector<WTGroup> getPoolGroupObjects(WorkItem workItem, Role role) throws WTException {
        Vector<WTGroup> groups = new Vector<WTGroup>();
        for (WTPrincipal principal : getPool(workItem, role)) {
            if (principal instanceof WTGroup) {
                groups.add((WTGroup) principal);
            }
        }
        return groups;
    }

    private static void addOnce(Vector<WTPrincipalReference> members, WTPrincipal principal) throws WTException {
        WTPrincipalReference ref = WTPrincipalReference.newWTPrincipalReference(principal);
        // contains relies on WTPrincipalReference equality, so a principal reached through two
        // groups is listed once, at its first position.
        if (!members.contains(ref)) {
            members.add(ref);
        }
    }

    /** The principals named in the role's resource pool of the work item's activity template. */
    private Vector<WTPrincipal> getPool(WorkItem workItem, Role role) throws WTException {
        // The pool is empty when the item has no assigned activity or no role is given.
        Vector<WTPrincipal> pool = new Vector<WTPrincipal>();
        WfAssignedActivity activity = getActivity(workItem);
        if (activity == null || role == null) {
            return pool;
        }
        WfAssignedActivityTemplate template = (WfAssignedActivityTemplate) activity.getTemplate().getObject();
        // The template maps each role to principal names; a missing map or a missing role gives an
        // empty pool.
        HashMap<Role, Vector<String>> poolMap = template.getPoolMap();
        Vector<String> names = poolMap == null ? null : poolMap.get(role);
        if (names != null) {
            for (String name : names) {
                // Names are resolved one at a time, and a name that resolves to no principal is
                // dropped without notice.
                WTPrincipal principal = OrganizationServicesHelper.manager.getPrincipal(name);
                if (principal != null) {
                    pool.add(principal);
                }
            }
        }
        return pool;
    }

    /** Recreates the role based assignments of the running activities of each open process of the team. */
    public void doDynamicUpdate(TeamReference teamRef) throws WTException {
        // Processes are matched on the team reference's id. Only OPEN_RUNNING processes are
        // updated; those in any other state are skipped.
        QuerySpec qs = new QuerySpec(WfProcess.class);
        qs.appendWhere(new SearchCondition(WfProcess.class, "teamId.key.id", SearchCondition.EQUAL,
                teamRef.getObjectId().getId()), new int[] { 0 });
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();) {
            WfProcess process = (WfProcess) qr.nextElement();
            if (WfState.OPEN_RUNNING.equals(process.getState())) {
                doDynamicUpdate(process);
            }
        }
    }

    public void doDynamicUpdate(WfProcess process) throws WTException {
        // Only the process's assigned activities in state OPEN_RUNNING are rebuilt, each
        // recreating its own work assignment; no transaction is opened here.
        QuerySpec qs = new QuerySpec(WfAssignedActivity.class);
        qs.appendWhere(new SearchCondition(WfAssignedActivity.class, "parentProcessRef.key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(process).getId()), new int[] { 0 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WfAssignedActivity.class, "state", SearchCondition.EQUAL,
                WfState.OPEN_RUNNING.toString()), new int[] { 0 });
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();) {
            ((WfAssignedActivity) qr.nextElement()).recreateWorkAssignment();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Task based rights (server side)
    // ---------------------------------------------------------------------------------------

    /** The primary business object of the work item when it takes ad hoc rights, else null. */
    private static AdHocControlled getControlledSubject(WorkItem workItem) {
        // Business objects that do not take ad hoc rights are ignored by both the grant and the
        // revoke.
        Object pbo = referenced(workItem.getPrimaryBusinessObject());
        return (pbo instanceof AdHocControlled) ? (AdHocControlled) pbo : null;
    }

    /** Grants the principal read and modify on the work item's business object, for this work item. */
    public void setTaskBasedRights(WorkItem workItem, WTPrincipalReference principal) throws WTException {
        AdHocControlled pbo = getControlledSubject(workItem);
        // Nothing is granted when the business object takes no ad hoc rights or when no principal
        // is given.
        if (pbo == null || principal == null) {
            return;
        }
        Vector permissions = new Vector();
        permissions.add(AccessPermission.READ);
        permissions.add(AccessPermission.MODIFY);
        // The grant is keyed by WNC_WORK_ITEM and this work item's id. Several work items can thus
        // grant rights on one object, and revokeTaskBasedRights removes only the grant of its own
        // item.
        AccessControlHelper.manager.addPermissions(pbo, principal, permissions, AdHocAccessKey.WNC_WORK_ITEM,
                PersistenceHelper.getObjectIdentifier(workItem).getId());
        // The business object is stored after the change so that the added ad hoc entries persist.
        update((Persistable) pbo);
    }

    /** Removes the rights that this work item granted on its business object. */
    public void revokeTaskBasedRights(WorkItem workItem) throws WTException {
        AdHocControlled pbo = getControlledSubject(workItem);
        if (pbo == null) {
            return;
        }
        // Removal uses the same key and id that setTaskBasedRights used, so no principal is needed
        // to find the entries.
        AccessControlHelper.manager.removePermissions(pbo, AdHocAccessKey.WNC_WORK_ITEM,
                PersistenceHelper.getObjectIdentifier(workItem).getId());
        update((Persistable) pbo);
    }

    // ---------------------------------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------------------------------

    /** Adds each recipient (a principal, a principal reference or a principal name) to the list. */
    private static void addRecipients(WTDistributionList list, Vector recipients) throws WTException {
        // A null vector adds nothing, and elements of other types are passed over silently.
        // Unknown names are only logged, so a mail can go out to fewer recipients than were given.
        if (recipients == null) {
            return;
        }
        for (Object recipient : recipients) {
            if (recipient instanceof WTPrincipal) {
                list.addPrincipal((WTPrincipal) recipient);
            } else if (recipient instanceof WTPrincipalReference) {
                list.addPrincipal((WTPrincipalReference) recipient);
            } else if (recipient instanceof String) {
                WTPrincipal principal = OrganizationServicesHelper.manager.getPrincipal((String) recipient);
                if (principal != null) {
                    list.addPrincipal(principal);
                } else {
                    logger.warn("No principal " + recipient + " to notify");
                }
            }
        }
    }

    /**
     * Sends a plain mail to the recipients and the copy recipients; each replacement pair
     * ("name", value) of toReplace is put into the body in place of the name.
     */
    private void send(String subject, String body, Vector recipients, Vector copyRecipients, Vector blindCopyRecipients,
            Vector toReplace, ObjectReference context) throws WTException {
        // All three recipient vectors feed one distribution list, so every recipient receives the
        // same message.
        WTDistributionList list = new WTDistributionList();
        addRecipients(list, recipients);
        addRecipients(list, copyRecipients);
        addRecipients(list, blindCopyRecipients);
        // A null body is sent as empty text.
        String text = body == null ? "" : body;
        if (toReplace != null) {
            // Pairs are applied in order, each replacing every occurrence, and i + 1 < size drops
            // a trailing unpaired element. A value inserted by one pair can be replaced again by a
            // later pair. Example: ["$A", "x", "$B"] replaces $A with x and ignores $B; a null
            // element is written as the text null.
            for (int i = 0; i + 1 < toReplace.size(); i += 2) {
                text = text.replace(String.valueOf(toReplace.elementAt(i)), String.valueOf(toReplace.elementAt(i + 1)));
            }
        }
        // When the context is a WTObject, its display identity is appended on a new line after the
        // replacements, so the replacements never change it.
        if (context != null && context.getObject() instanceof WTObject) {
            text = text + "\n" + ((WTObject) context.getObject()).getDisplayIdentity();
        }
        SimpleEmailNotification notification = new SimpleEmailNotification(list);
        notification.setSubject(subject);
        notification.setBody(text);
        // The subject and the finished body are set on a plain notification, which is then handed
        // to the notification manager.
        NotificationHelper.manager.send(notification);
    }

    /**
     * Joins the body arguments with newlines and no trailing newline, each element written by its
     * string form. ["a", "b"] gives "a\nb"; null or empty gives an empty body.
     */
    private static String join(Vector bodyArgs) {
        StringBuilder body = new StringBuilder();
        if (bodyArgs != null) {
            for (Iterator i = bodyArgs.iterator(); i.hasNext();) {
                body.append(i.next());
                if (i.hasNext()) {
                    body.append('\n');
                }
            }
        }
        return body.toString();
    }

    public void sendNotification(String notificationObjectName, Vector recipients, Vector copyRecipients,
            Vector blindCopyRecipients, ObjectReference context) throws WTException {
        // The notification object's name serves as both subject and body, with no replacements.
        send(notificationObjectName, notificationObjectName, recipients, copyRecipients, blindCopyRecipients, null, context);
    }

    public void sendNotification(String locator, String basicSubject, Vector bodyArgs, Vector recipients,
            Vector copyRecipients, Vector blindCopyRecipients, Vector toReplace, ObjectReference context) throws WTException {
        // The body is the joined arguments and the subject is the basic subject; send applies the
        // replacement pairs.
        send(basicSubject, join(bodyArgs), recipients, copyRecipients, blindCopyRecipients, toReplace, context);
    }

    public void sendNotification(String notificationObjectName, String basicSubject, Vector bodyArgs, Vector recipients,
            Vector copyRecipients, Vector blindCopyRecipients, Vector toReplace, ObjectReference context, String itemName,
            WfExternalRecipientList externalRecipients, WfEmailAttachments emailAttachments) throws WTException {
        // Passes bccOriginator as false, so the session user is not added.
        sendNotification(notificationObjectName, basicSubject, bodyArgs, recipients, copyRecipients, blindCopyRecipients,
                toReplace, context, itemName, externalRecipients, emailAttachments, Boolean.FALSE);
    }

    /**
     * Sends the notification; recipients outside the system (the external list) and attachments
     * cannot be carried by a distribution list of principals and are logged; with bccOriginator
     * the session user also gets the mail.
     */
    public void sendNotification(String locator, String basicSubject, Vector bodyArgs, Vector recipients,
            Vector copyRecipients, Vector blindCopyRecipients, Vector replacements, ObjectReference context, String svcClass,
            WfExternalRecipientList externalRecipients, WfEmailAttachments emailAttachments, Boolean bccOriginator)
            throws WTException {
        // The blind copy vector is copied, so adding the originator does not change the caller's
        // vector.
        Vector blind = blindCopyRecipients == null ? new Vector() : new Vector(blindCopyRecipients);
        if (Boolean.TRUE.equals(bccOriginator)) {
            // The session principal is added as a blind copy recipient, which here means one more
            // member of the same distribution list.
            blind.add(SessionHelper.manager.getPrincipal());
        }
        // External recipients and attachments are only logged at warn level; the mail still goes
        // to the principals.
        if (externalRecipients != null && !externalRecipients.isEmpty()) {
            logger.warn("Notification " + basicSubject + ": external recipients not mailed: " + externalRecipients);
        }
        if (emailAttachments != null) {
            logger.warn("Notification " + basicSubject + ": attachments not sent");
        }
        send(basicSubject, join(bodyArgs), recipients, copyRecipients, blind, replacements, context);
    }

    // ---------------------------------------------------------------------------------------
    // Text and tables
    // ---------------------------------------------------------------------------------------

    /** Replaces the variable names in the text with their values in the process data. */
    public String replaceVariables(String source, ProcessData data) throws WTException {
        // The replacement is done by replaceVariables of a new, unsaved WfAssignedActivity.
        return new WfAssignedActivity().replaceVariables(source, data);
    }

    /** As replaceVariables(source, data); the values are written as their text, container names included. */
    public String replaceVariables(String source, ProcessData data, Boolean bParseContainerName) throws WTException {
        return replaceVariables(source, data);
    }

    /** The row of a work item: its attributes by column name. */
    private static Hashtable row(WorkItem item) throws WTException {
        Hashtable row = new Hashtable();
        // The oid column holds the item's reference string; it is the identifier the work list
        // model uses.
        put(row, "oid", new ReferenceFactory().getReferenceString(item));
        Object obj = referenced(item.getSource());
        // The name column is the name of the process or activity the item was made for; it is left
        // out when the source is some other object.
        put(row, "name", obj instanceof WfExecutionObject ? ((WfExecutionObject) obj).getName() : null);
        put(row, "role", item.getRole() == null ? null : item.getRole().getDisplay());
        put(row, "description", item.getDescription());
        put(row, "priority", item.getPriority());
        put(row, "status", item.getStatus() == null ? null : item.getStatus().toString());
        put(row, "completedBy", item.getCompletedBy());
        // The owner name is read through the ownership, which may be null.
        WTPrincipalReference owner = item.getOwnership() == null ? null : item.getOwnership().getOwner();
        put(row, "owner", owner == null ? null : owner.getName());
        return row;
    }

    /**
     * Hashtable refuses null values, so absent attributes are left out of the row instead of being
     * stored.
     */
    private static void put(Hashtable row, String key, Object value) {
        if (value != null) {
            row.put(key, value);
        }
    }

    private static void fill(WTTableModel model, QueryResult items, Vector showColumns, String identifier) throws WTException {
        // The identifier names the row key that identifies an item. Columns are set up before any
        // rows are added.
        model.setItemIdentifier(identifier);
        // Columns given by the caller are used by their string form, in the given order; a null or
        // empty vector falls back to DEFAULT_COLUMNS.
        if (showColumns != null && !showColumns.isEmpty()) {
            for (Object column : showColumns) {
                model.addDisplayColumn(String.valueOf(column));
            }
        } else {
            for (String column : DEFAULT_COLUMNS) {
                model.addDisplayColumn(column);
            }
        }
        while (items.hasMoreElements()) {
            model.addItem(row((WorkItem) items.nextElement()));
        }
        // The model is refreshed once, after all rows are in.
        model.refreshModel();
    }

    public WfWorkListModel createWorkListModel(String filterKey) throws WTException {
        return createWorkListModel(filterKey, null, null);
    }

    /** The work list of the session user's open work items, of the location of the filter key. */
    public WfWorkListModel createWorkListModel(String filterKey, Vector showColumns, Vector showListColumns) throws WTException {
        WfWorkListModel model = new WfWorkListModel();
        // Applies no cap and no container: the session user's open items, narrowed by the filter
        // key, with rows identified by their oid column.
        fill(model, getUncompletedWorkItems(SessionHelper.manager.getPrincipal(), null, filterKey), showColumns, "oid");
        return model;
    }

    public WTTableModel createTableModel(String genericFieldType) throws WTException {
        return createTableModel(genericFieldType, null, null);
    }

    /** A table of the session user's open work items, identified by the generic field. */
    public WTTableModel createTableModel(String genericFieldType, Vector showColumns, Vector showListColumns) throws WTException {
        WTTableModel model = new WTTableModel();
        // Rows are identified by the column the caller names as the generic field type.
        fill(model, getUncompletedWorkItems(), showColumns, genericFieldType);
        return model;
    }

    /** A table of the open work items on the object, identified by the generic field. */
    public WTTableModel createTableModel(String genericFieldType, Vector shown, Vector hidden, WTObject object) throws WTException {
        WTTableModel model = new WTTableModel();
        // Covers the open items of every owner on the object; the object's identifier id is used
        // in the query.
        fill(model, findWorkItems(null, object, null, Boolean.FALSE), shown, genericFieldType);
        return model;
    }
}
