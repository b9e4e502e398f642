package wt.projmgmt.monitor;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.method.RemoteMethodServer;
import wt.notify.NotificationHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.ownership.OwnershipServerHelper;
import wt.pom.ObjectIsStaleException;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableLink;
import wt.projmgmt.resource.Work;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.ProcessingQueue;
import wt.queue.QueueEntryInfo;
import wt.queue.QueueHelper;
import wt.queue.QueueInfo;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.work.WorkflowHelper;

/**
 * The default service used to implement <CODE>ProjMonitorService</CODE>.
 */

public class StandardProjMonitorService
    extends StandardManager
    implements ProjMonitorService, ProjMonitorServiceSvr, Serializable
{
    private ScheduleQueue projectScheduleQueue;
    /**
     * Looks up the shared queue once and caches it in the field. Callers that race here may each
     * look it up, but they all end up with the same named queue.
     */
    private ScheduleQueue getScheduleQueue() throws WTException {
        if (projectScheduleQueue == null) {
            projectScheduleQueue = (ScheduleQueue)
                QueueHelper.manager.getQueue("ProjectScheduleQueue", ScheduleQueue.class);
            if (projectScheduleQueue == null) {
                // A stale or uniqueness failure means another caller created the queue first, so
                // it is read back instead.
                try {
                    projectScheduleQueue =
                        QueueHelper.manager.createScheduleQueue("ProjectScheduleQueue");
                } catch (ObjectIsStaleException oise) {
                    // thread safe code
                     projectScheduleQueue = (ScheduleQueue)
                        QueueHelper.manager.getQueue("ProjectScheduleQueue", ScheduleQueue.class);
                } catch (UniquenessException ue) {
                    // thread safe code
                     projectScheduleQueue = (ScheduleQueue)
                        QueueHelper.manager.getQueue("ProjectScheduleQueue", ScheduleQueue.class);
                }
            }
        }
        return projectScheduleQueue;
    }

    /**
     * Elements may be references or persistables; anything else never matches. Persistables are
     * wrapped in a reference so both forms compare the same way.
     */
    private boolean containsSubscriber(Vector subscribers, ObjectReference subscriber)
        throws WTException
    {
        for (Enumeration enumeration = subscribers.elements(); enumeration.hasMoreElements(); ) {
            Object subscriberFromVector = enumeration.nextElement();
            if (subscriberFromVector instanceof ObjectReference) {
                if (subscriber.equals((ObjectReference) subscriberFromVector)) {
                    return true;
                }

            } else if (subscriberFromVector instanceof Persistable) {
                ObjectReference subscriberRef =
                    ObjectReference.newObjectReference((Persistable)subscriberFromVector);
                if (subscriber.equals(subscriberRef)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when at least one DeliverableLink has this deliverable in the holder role.
     */
    private boolean isHeld(Deliverable deliv) throws WTException {
        boolean held = ((Enumeration)PersistenceHelper.manager.navigate(deliv,"holder",
             DeliverableLink.class)).hasMoreElements();
        if (VERBOSE) {
           System.out.println("   " + deliv.getName() + " is held = " + held);
        }
        return held;
    }

    /**
     * Any element that is not a reference or a user adds no name but still gets a separator,
     * giving output such as "[a, , b]". A reference whose target is not a WTUser fails the cast.
     */
    private String getSubscriberString(Vector subscribers) throws WTException {
        StringBuffer buf = new StringBuffer("[");
        for (Enumeration enumeration = subscribers.elements(); enumeration.hasMoreElements(); ) {
            Object subscriberFromVector = enumeration.nextElement();
            WTUser user = null;
            if (subscriberFromVector instanceof ObjectReference) {
                user = (WTUser) ((ObjectReference)subscriberFromVector).getObject();
            } else if (subscriberFromVector instanceof WTUser) {
                user = (WTUser) subscriberFromVector;
            }
            if (user != null) {
                buf.append(user.getName());
            }
            if (enumeration.hasMoreElements()) {
                buf.append(", ");
            }
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * Finds every clazz row whose keyAttr equals the plan's identifier, then returns the user's
     * subscriptions on those rows with no further filters.
     */
    private QueryResult getObjectSubscriptionsForContainedObjects(ProjectPlan planObject, WTUser wtUser, Class clazz, String keyAttr) throws WTException {
        // get the contained objects
        QuerySpec querySpec = new QuerySpec(clazz);

        SearchCondition searchCondition =
            new SearchCondition(clazz, keyAttr, "=", getOid(planObject));

        // The index 0 selects the first and only class in the query.
        querySpec.appendWhere(searchCondition, new int[]{0});

        QueryResult containedRecords = PersistenceHelper.manager.find(querySpec);
        WTArrayList containedObjects = new WTArrayList(containedRecords);

        // get state notification subscriptions for these objects for wtUser
        QueryResult objectSubscriptions =
            NotificationHelper.manager.getNotificationSubscriptionsAsObjectSubscriptions(
                containedObjects, wtUser, (String) null, (String) null);
        return objectSubscriptions;
    }

    /**
     * A stale or uniqueness failure means the queue already exists, so the existing one is
     * returned. Access enforcement is restored in finally, even if creation or lookup throws.
     * processCount is not read here.
     */
    private ProcessingQueue createQueue(String name, int processCount)
        throws WTException
    {
        ProcessingQueue queue = null;
        boolean enforce          = false;

        // Create the queue with access enforcement off, then restore
        // the previous access enforcement setting.
        enforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            queue = QueueHelper.manager.createQueue(name);
        } catch (ObjectIsStaleException oise) {
            queue = QueueHelper.manager.getQueue(name);
        } catch (UniquenessException ue) {
            queue = QueueHelper.manager.getQueue(name);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        return queue;
    }

    /**
     * Takes an identifier rather than the object, so the work item is re-read from the database
     * before completion.
     */
    public static void workComplete(ObjectIdentifier oid, WTPrincipalReference pref,
        Vector resultIds) throws WTException
    {
        //Need to get a fresh copy of the work item object
        ProjectWorkItem workItem = (ProjectWorkItem) PersistenceHelper.manager.refresh(oid);
        WorkflowHelper.service.workComplete(workItem, pref, resultIds);
    }

    /**
     * Removes a scheduled call to the given method for this activity. Every entry's first argument
     * must be a MethodArgument holding the target's ObjectIdentifier, or the casts below fail.
     */
    private void deletePreviousEntries(String method, ExecutionObject activity)
        throws WTException
    {
        if (VERBOSE) {
            System.out.println("=> deletePreviousEntries: " + method + ", object = " + activity.getName());
        }
        // find existing 'method' entries for this activity

        QuerySpec querySpec = new QuerySpec(ScheduleQueueEntry.class);
        SearchCondition searchCondition =
            new SearchCondition(ScheduleQueueEntry.class, "targetMethod", "=",
                          method);
        querySpec.appendWhere(searchCondition, 0);

        ObjectIdentifier activityOid = getOid(activity);

        QueryResult result = PersistenceHelper.manager.find(querySpec);
        int n = 0;
        while (result.hasMoreElements()) {
            ScheduleQueueEntry qe = (ScheduleQueueEntry) result.nextElement();
            Vector vargs = qe.getArgs();
            if (vargs.size() == 0) {
                QueueHelper.manager.deleteEntry(new QueueInfo(qe.getQueue()), new QueueEntryInfo(qe));
                continue;
            }
            MethodArgument argument = (MethodArgument) vargs.get(0);
            ObjectIdentifier oid = (ObjectIdentifier) argument.getObject();
            if (VERBOSE) {
               System.out.println("   entry: " + getOid(qe) + ", target oid = " + oid);
            }
            // Only the first entry whose target matches is deleted, so n ends at 0 or 1; entries
            // with no arguments met before it are removed whatever their target.
            if (activityOid.equals(oid)) {
                // Delete the queue entry for this object
                QueueHelper.manager.deleteEntry(new QueueInfo(qe.getQueue()), new QueueEntryInfo(qe));
                n++;

                // Only do for the first entry found
                break;
            }   // end if activityOid.equals(oid)
        }   // end while there are entries in the schedule queue
        if (VERBOSE) {
            System.out.println("   deletePreviousEntries - OUT: " + n);
        }
    }

    // Return true if the work of the given containedObj should be added to the containerPlanObj.
    private boolean addComponentWork(ExecutionObject containerPlanObj, ExecutionObject containedObj)
        throws WTException {
        if (VERBOSE) {
           System.out.println("=> addComponentWork: container = " + getOidString(containerPlanObj)  +
               ", component = " + getOidString(containedObj) + ", roll up delis = " +
               containerPlanObj.getPlan().getConfiguration().isRollUpDeliverables());
        }
        boolean addWork = false;
        if (containerPlanObj instanceof Milestone) {
            addWork = true;
        } else if (containedObj instanceof SummaryActivity) {
            addWork = true;
        } else if (containerPlanObj instanceof ProjectProxy) {
            addWork = true;
        } else if (containedObj instanceof ProjectWorkItem) {
            addWork = true;
        } else if (containedObj instanceof ProjectProxy) {
            addWork = true;
        } else if (containerPlanObj.getPlan().getConfiguration().isRollUpDeliverables()) {
            // In this case, we will roll up proj. work items to their plans
            if (containedObj instanceof Milestone) {
                addWork = true;
            } else if (containedObj instanceof Deliverable) {
                // Deliverables are only added to the project plan itself
                if (containerPlanObj instanceof ProjectPlan) {
                    addWork = true;
                }
            }
        } else {
            // Without deliverable roll up, only activities add their work
            if (containedObj instanceof ProjectActivity) {
                addWork = true;
            }
        }
        if (VERBOSE) {
           System.out.println("   addComponentWork - OUT: " + addWork);
        }
        return addWork;
    }

    /**
     * Strictly earlier than the current millisecond; a time equal to now is not past. time must
     * not be null.
     */
    private boolean inThePast(Timestamp time) {
        if (time.getTime() < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Builds a trace string; elements with no name fall back to their short identifier.
     */
    private String showVector(List vec) {
        if (vec == null) {
            return "null";
        }
        StringBuffer buf = new StringBuffer("{");
        int len = vec.size();
        for (int i = 0; i < len; i++) {
            Object object = vec.get(i);
            if (object instanceof ExecutionObject) {
                buf.append(((ExecutionObject)object).getName());
            } else if (object instanceof WTPrincipal) {
                buf.append(((WTPrincipal)object).getName());
            } else if (object instanceof WTPrincipalReference) {
                buf.append(((WTPrincipalReference)object).getName());
            } else if (object instanceof ObjectReference) {
                buf.append(((ObjectReference)object).getKey().toString());
            } else {
                buf.append(getOidString(object));
            }
            if (i < len - 1) {
                buf.append(", ");
            }
        }
        buf.append("}");
        return buf.toString();
    }

    /**
     * Keeps the text after the last '.', so an identifier printed as a.b.C:42 becomes C:42. A
     * non-persistable object gives its class name.
     */
    private String getOidString(Object obj) {
        if (obj == null) {
            return "null";
        }
        if (!(obj instanceof Persistable)) {
            return obj.getClass().getName();
        }
        String str = getOid(obj).toString();
        int ix = str.lastIndexOf('.');
        return str.substring(ix+1);
    }

    /**
     * Returns the node link templates whose parent is this container's template. The container
     * must have a template reference resolving to a WfContainerTemplate.
     */
    private Vector getContainedLinkTemplates(WfContainer containerObj)
        throws WTException
    {
        WfContainerTemplate parentTemplate = (WfContainerTemplate) containerObj.getTemplate().getObject();

        QuerySpec querySpec = new QuerySpec(NodeTemplateLink.class);

        SearchCondition searchCondition =
            new SearchCondition(NodeTemplateLink.class, "parentTemplate.key", "=",
                getOid(parentTemplate));

        querySpec.appendWhere(searchCondition, 0);

        QueryResult result = PersistenceHelper.manager.find(querySpec);
        return result.getObjectVectorIfc().getVector();
    }

    /**
     * A two-argument overload, not an override of Object.equals; it treats two nulls as equal, as
     * same does.
     */
    private boolean equals(Object obj0, Object obj1) {
        if (obj0 == null) {
            return obj1 == null;
        }
        return obj0.equals(obj1);
    }

    /**
     * Copies schedule, status, risk, cost and owner values onto toObj. Events fire only where a
     * value differs, and each old value is read before its setter runs. Start, end, enabled and
     * the other plain fields are copied with no event.
     */
    private void setAttributes(ExecutionObject fromObj, ExecutionObject toObj) throws WTException {
        // Built once, before any setter below runs; the status and percent events both receive
        // this same object.
        MonitorInfo info = MonitorInfo.newMonitorInfo(toObj);

        // Set the given object's attributes to those from the source object,
        // sending out change events where values differ.
        if (!same(toObj.getDeadline(), fromObj.getDeadline())) {
            Timestamp oldDeadline = toObj.getDeadline();
            toObj.setDeadline(fromObj.getDeadline());
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.DEADLINE_CHANGE,
                toObj, oldDeadline);
        }

        toObj.setStartTime(fromObj.getStartTime());
        toObj.setEndTime(fromObj.getEndTime());
        toObj.setEnabled(fromObj.isEnabled());

        if (!same(toObj.getEstimatedFinishDate(), fromObj.getEstimatedFinishDate())) {
            Timestamp oldFinish = toObj.getEstimatedFinishDate();
            // Set the estimated finish from the sender into this object
            toObj.setEstimatedFinishDate(fromObj.getEstimatedFinishDate());
            // Synchronize the finish date flags
            toObj.getConfiguration().setRollUpFinishDate(true);
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.FINISH_CHANGE,
                toObj, oldFinish);
        }

        if (!same(toObj.getHealthStatus(), fromObj.getHealthStatus())) {
            toObj.setHealthStatus(fromObj.getHealthStatus());
            // Fire a status change event
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.STATUS_CHANGE, toObj, info);
        }
        toObj.setStatusDescription(fromObj.getStatusDescription());

        // Performed work is rescaled from the new percentage, e.g. total work 40 at 25 percent
        // gives 40 * 0.25 = 10.
        if (toObj.getPercentComplete() != fromObj.getPercentComplete()) {
            toObj.setPercentComplete(fromObj.getPercentComplete());
            double ratio = toObj.getPercentComplete() / 100.0;
            toObj.setPerformedWork(new Work(toObj.getTotalWork().doubleValue() * ratio));
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.PERCENT_CHANGE, toObj, info);
        }

        toObj.setInheritedDeadline(fromObj.getInheritedDeadline());

        // A change to the risk value, its description or both fires a single risk event.
        boolean riskChanged = false;
        if (!same(toObj.getRiskValue(), fromObj.getRiskValue())) {
            toObj.setRiskValue(fromObj.getRiskValue());
            riskChanged = true;
        }
        if (!same(toObj.getRiskDescription(), fromObj.getRiskDescription())) {
            toObj.setRiskDescription(fromObj.getRiskDescription());
            riskChanged = true;
        }
        if (riskChanged) {
            // Fire a risk change event
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.RISK_CHANGE, toObj, null);
        }

        toObj.setAfterDeadline(fromObj.getAfterDeadline());
        toObj.setBeforeDeadline(fromObj.getBeforeDeadline());

        toObj.setProjectCategory(fromObj.getProjectCategory());

        toObj.setTotalWorkCost(fromObj.getTotalWorkCost());
        toObj.setCurrentWorkCost(fromObj.getCurrentWorkCost());

        // The owner event carries the owner read after replaceOwnership has run.
        if (!OwnershipHelper.getOwner(toObj).equals(OwnershipHelper.getOwner(fromObj))) {
            OwnershipServerHelper.service.replaceOwnership(fromObj, toObj, false);
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OWNER_CHANGE,
                toObj, OwnershipHelper.getOwner(toObj));
        }
    }

    /**
     * Sets the rolled up estimated finish date of this plan object.
     */
    public ExecutionObject rollUpChangeEstimatedFinish(ExecutionObject source, Timestamp finish)
        throws WTException
    {
        if (VERBOSE) {
            System.out.println("=> StandardProjMonitorService.rollUpChangeEstimatedFinish: " +
                source.getName() + "\n      old finish = " + source.getEstimatedFinishDate() +
                ", new finish = " + finish + ", roll up finish = " +
                source.getConfiguration().isRollUpFinishDate());
        }
        // enabled and not closed check
        checkEnabledNotClosed(source);

        // do the work for this roll up
        Transaction trx = new Transaction();
        try {
            trx.start();

            // Get a pristine, updateable copy
            ExecutionObject object = (ExecutionObject) ProjMgmtServerHelper.lock(source);

            Timestamp prevFinish = object.getEstimatedFinishDate();

            if (ProjMonitorHelper.sameTime(prevFinish, finish)) {
                if (VERBOSE) {
                   System.out.println("   nothing to do: same finish");
                }
                // Nothing to do, same roll up finish
            } else {
                // We have a new roll up estimated finish
                if (isManualOrRunning(object)) {
                    // Manual or running objects no longer take their finish from roll up
                    object.getConfiguration().setRollUpFinishDate(false);
                }
                object = SchedulerHelper.setNewFinish(object, finish, null, true);
                // Always synch the deliverable

                synchDeliverable(object);

                if (!ProjMonitorHelper.sameTime(finish, prevFinish)) {
                    // Propagate the new finish date
                    SchedulerHelper.propagateFinishDate(object, prevFinish);
                }
            }
            trx.commit();
            trx = null;
            if (VERBOSE) {
                System.out.println("   rollUpChangeEstimatedFinish - OUT: roll up finish = " +
                    object.getConfiguration().isRollUpFinishDate());
            }
            return object;
        }
        finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    private boolean same(Object obj0, Object obj1) {
        if (obj0 != null) {
            return obj0.equals(obj1);
        }
        if (obj1 == null) {
            return true;
        }
        return false;
    }

    /**
     * Null gives null; any other non-persistable fails the cast.
     */
    private ObjectIdentifier getOid(Object obj) {
        return obj == null ? null : PersistenceHelper.getObjectIdentifier((Persistable)obj);
    }

    /**
     * These helpers require a WfExecutionObject and throw on any other type.
     */
    private boolean isStartComputed(Object obj) {
        return ((WfExecutionObject) obj).getEventConfiguration().isStartComputed();
    }

    private Timestamp getTimeToStart(Object obj) {
        return ((WfExecutionObject) obj).getTimeToStart();
    }

    private Timestamp getStartTime(Object obj) {
        return ((WfExecutionObject) obj).getStartTime();
    }

    // Copy the duration from the Deliverable to the ProjectActivity's template object
    protected void syncDuration(Deliverable deliv, ProjectActivity pa,
        boolean persisted) throws WTException
    {
        if (deliv == null || pa == null) {
            return;
        }
        WfTemplateObject templateObj = pa.getTemplateObject();

        if (templateObj != null) {
            // compare durations, if different then sync the template duration with the deliv duration
            boolean updt = false;
            if (templateObj.getDuration() == null && deliv.getDuration() != null) {
                updt = true;
            }
            else if (templateObj.getDuration() != null && deliv.getDuration() == null) {
                updt = true;
            } else if (templateObj.getDuration() != null && !templateObj.getDuration().equals(deliv.getDuration())) {
                updt = true;
            }
            if (updt) {
                if (persisted) {
                    templateObj = (WfTemplateObject)
                        PersistenceHelper.manager.lockAndRefresh(templateObj);
                }
                templateObj.setDuration(deliv.getDuration());
                if (persisted) {
                    PersistenceServerHelper.manager.update(templateObj);
                }
            }
        }
    }

    // Copy from ProjectActivity to Deliverable
    protected void syncDuration(ProjectActivity pa, Deliverable deliv)
        throws WTException
    {
        if (pa == null || deliv == null) {
            return;
        }
        WfTemplateObject templateObj = pa.getTemplateObject();
        if (templateObj != null) {
            deliv.setDuration(templateObj.getDuration());
        }
    }

    /**
     * Returns null unless running inside the method server.
     */
    public static StandardProjMonitorService getStandardProjMonitorService () {
        StandardProjMonitorService serv = null;
        if (RemoteMethodServer.ServerFlag) {
            serv = (StandardProjMonitorService) ManagerServiceFactory.getDefault()
                .getManager(ProjMonitorService.class);
        }
        return serv;
    }

    /**
     * Guards all console tracing in this class.
     */
    static final private boolean VERBOSE;

}
