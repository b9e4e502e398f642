package wt.projmgmt.monitor;

import java.io.Serializable;
import java.sql.Timestamp;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.delete.DeleteHelper;
import wt.inf.team.ContainerTeamManagedState;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.msproject.Utils;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableHolder;
import wt.projmgmt.resource.DeliverableLink;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.util.ProjectManagementException;
import wt.queue.ProcessingQueue;
import wt.queue.ScheduleQueue;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.definer.TimeToElapse;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.ProjResourceServerHelper;
import wt.projmgmt.resource.Work;
import wt.session.SessionContext;
import wt.session.SessionServerHelper;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfState;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.notify.NotificationHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.OwnershipServerHelper;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.ProjMgmtServiceEvent;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.execution.ProjectProxy;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.EnumeratorVector;
import wt.util.WTRuntimeException;
import wt.workflow.work.WorkflowHelper;
import java.util.ArrayList;
import java.util.Collection;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTHashSet;
import wt.projmgmt.execution.ExecutionConfiguration;
import wt.query.ArrayExpression;
import wt.events.summary.CompleteSummaryEvent;
import wt.projmgmt.execution.StandardProjExecService;
import wt.session.SessionHelper;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfConnectorAction;
import wt.workflow.engine.WfTransition;
import wt.workflow.work.WfAssignedActivity;
import wt.fc.ObjectVector;
import wt.queue.QueueHelper;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfRequester;
import wt.workflow.work.WfAssignmentState;
import wt.fc.ObjectNoLongerExistsException;
import java.util.List;
import wt.method.RemoteMethodServer;
import wt.pom.ObjectIsStaleException;
import wt.pom.UniquenessException;
import wt.queue.MethodArgument;
import wt.queue.QueueEntryInfo;
import wt.queue.QueueInfo;
import wt.queue.ScheduleQueueEntry;
import wt.services.ManagerServiceFactory;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfContainerTemplate;

public class StandardProjMonitorService extends StandardManager
    implements ProjMonitorService, ProjMonitorServiceSvr, Serializable {

    private static final String RESOURCE =
        "wt.projmgmt.monitor.monitorResource";

    // Queue entries name their target by this class name, a method name string and parameter
    // types. processTimeToDeadline, processTimePastDeadline, propagateInfo and propagateState must
    // keep those names and parameter types to match the entries added here.
    private static final String CLASSNAME = StandardProjMonitorService.class.getName();

    private static final String PROJECT_SCHEDULE_QUEUE_NAME = "ProjectScheduleQueue";
    private ScheduleQueue projectScheduleQueue;

    private static final String PROJMGMT_PROPAGATION_QUEUE_NAME = "ProjMgmtPropagationQueue";
    private   ProcessingQueue  projmgmtPropagationQueue ;

    // define whether the propagation should be done using queues or not
    private static final boolean USE_QUEUE;
    private   static final  int  PROPAGATION_QUEUE_INTERVAL ;

/*=========================================================================
      M E M B E R      C O N S T A N T   V A R I A B L E S
  =======================================================================*/

   /** Switches for debug output. */
   private static final boolean VERBOSE;
    private static final boolean VERBOSE_INFO ;
    private static final boolean VERBOSE_SCHEDULE;

    // Gates copying the status and risk descriptions from the plan to the Project2 in
    // propagateToProject2.
    private static final boolean PROPAGATE_STATUS_DESCRIPTION;

    static {
        try {
            WTProperties props = WTProperties.getLocalProperties();
            VERBOSE = props.getProperty("wt.projmgmt.monitor.verbose", false);
            VERBOSE_INFO = props.getProperty("wt.projmgmt.monitor.info.verbose", false);
            VERBOSE_SCHEDULE = props.getProperty("wt.projmgmt.monitor.schedule.verbose", false);
            USE_QUEUE = props.getProperty("wt.projmgmt.useQueue", true);
            PROPAGATION_QUEUE_INTERVAL =
                props.getProperty("wt.projmgmt.defaultPropagationQueueInterval", 60);
            PROPAGATE_STATUS_DESCRIPTION =
                props.getProperty("wt.projmgmt.propagateStatusDescription", true);
        } catch (Throwable t) {
            System.err.println("Error initializing " + StandardProjMonitorService.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Called for a deadline scheduled earlier, with the object id and the time it was scheduled
     * for. The object is reloaded by id because it may have changed since. DEADLINE fires only
     * while the current deadline still matches that time, so an entry left behind after the
     * deadline moved does nothing.
     */
    public static void processDeadline
        (ObjectIdentifier id, Timestamp time) throws WTException {

        ExecutionObject exec_obj =
            (ExecutionObject) PersistenceHelper.manager.refresh(id);

        // No deadline event is raised unless the owning project's container state is RUNNING.
        if (!isProjectStateRunning(exec_obj))
            return;

        // Deleted, marked-for-delete, manual and completed, or automatic and not running objects
        // get no event.
        if (PersistenceHelper.isDeleted(exec_obj) ||
                isManualAndCompleted(exec_obj) ||
                    isAutoAndNotRunning(exec_obj) ||
                        DeleteHelper.isMarkedForDelete(exec_obj)) {
            if (VERBOSE) {
                System.out.println("  processDeadline - OUT: "+
                    "object deleted, manual and completed or not running == " + exec_obj);
            }
            return;
        }

        if (VERBOSE) {
            System.out.println("=> ProjMonitorService.processDeadline: " + exec_obj.getName()
                + ", deadline = " + exec_obj.getDeadline() + ", time = " + time);
        }

        if (ProjMonitorHelper.sameTime(exec_obj.getDeadline(), time)) {
            ProjMgmtServerHelper.service.processProjMgmtEvent
                (ProjectEventType.DEADLINE, exec_obj, time);
        }

        if (VERBOSE) {
            System.out.println("   processDeadline - OUT");
        }
    }

    /**
     * Same pattern as processDeadline, matched against the computed time-to-deadline instead of
     * the deadline.
     */
    public static void processTimeToDeadline
        (ObjectIdentifier id, Timestamp time) throws WTException {

        ExecutionObject exec_obj =
            (ExecutionObject) PersistenceHelper.manager.refresh(id);

        if (!isProjectStateRunning(exec_obj))
            return;

        if (PersistenceHelper.isDeleted(exec_obj) ||
                isManualAndCompleted(exec_obj) ||
                    isAutoAndNotRunning(exec_obj) ||
                        DeleteHelper.isMarkedForDelete(exec_obj)) {
            if (VERBOSE) {
                System.out.println("  processTimeToDeadline - OUT: "+
                    "object deleted, manual and completed or not running == " + exec_obj);
            }
            return;
        }

        Timestamp ttd =
            ProjMonitorServerHelper.computeTimeToDeadline(exec_obj);

        if (VERBOSE) {
            System.out.println("=> ProjMonitorService.processTimeToDeadline: "
                + exec_obj.getName() + ", time to deadline = " + ttd + ", time = " + time);
        }

        if (ProjMonitorHelper.sameTime(ttd, time)) {
            ProjMgmtServerHelper.service.processProjMgmtEvent
                (ProjectEventType.TIME_TO_DEADLINE, exec_obj, time);
        }

        if (VERBOSE) {
            System.out.println("   processTimeToDeadline - OUT");
        }
    }

    /**
     * Same pattern as processDeadline, matched against the computed time-past-deadline.
     */
    public static void processTimePastDeadline
        (ObjectIdentifier id, Timestamp time) throws WTException {

        ExecutionObject exec_obj =
            (ExecutionObject) PersistenceHelper.manager.refresh(id);

        if (!isProjectStateRunning(exec_obj))
            return;

        if (PersistenceHelper.isDeleted(exec_obj) ||
                isManualAndCompleted(exec_obj) ||
                    isAutoAndNotRunning(exec_obj) ||
                        DeleteHelper.isMarkedForDelete(exec_obj)) {
            if (VERBOSE) {
                System.out.println("  processTimePastDeadline - OUT: "+
                    "object deleted, manual and completed or not running == " + exec_obj);
            }
            return;
        }

        Timestamp tpdl =
            ProjMonitorServerHelper.computeTimePastDeadline(exec_obj);

        if (VERBOSE) {
            System.out.println("=> ProjMonitorService.processTimePastDeadline: "
                + exec_obj.getName() + ", time past deadline = " + tpdl + ", time = " + time);
        }

        if (ProjMonitorHelper.sameTime(tpdl, time)) {
            ProjMgmtServerHelper.service.processProjMgmtEvent
                (ProjectEventType.TIME_PAST_DEADLINE, exec_obj, time);
        }

        if (VERBOSE) {
            System.out.println("   processTimePastDeadline - OUT");
        }
    }


    /**
     * False for a marked-for-delete or null object, a missing plan or project, or any project
     * container state other than RUNNING.
     */
    private static boolean isProjectStateRunning(ExecutionObject exec_obj) throws WTException
    {
        if ( VERBOSE ) {
            System.out.println( "   isProjectStateRunning - IN" );
        }

        if ( DeleteHelper.isMarkedForDelete(exec_obj) || (exec_obj == null) ) {
            if ( VERBOSE ) {
                System.out.println( "  isProjectStateRunning - OUT: exec_obj is null or marked for delete- return false" );
            }
            return false;
        }

        ProjectPlan plan = exec_obj.getPlan();

        if (plan == null) {
            if ( VERBOSE ) {
                System.out.println( "   isProjectStateRunning - OUT: plan is null - return false " );
            }
            return false;
        }
        Project2 project = plan.getProject();

        if (project == null) {
            if ( VERBOSE ) {
                System.out.println( "   isProjectStateRunning - OUT: project is null - return false" );
            }
            return false;
        }

        if (ContainerTeamManagedState.RUNNING.equals(project.getCtmState())) {
            if ( VERBOSE ) {
                System.out.println( "   isProjectStateRunning - OUT: return true" );
            }
            return true;
        }

        if ( VERBOSE ) {
            System.out.println( "   isProjectStateRunning - OUT: - return false" );
        }

        return false;
    }


    /**
     * initialize() runs before the instance is returned, so callers get a ready manager.
     */
    public static StandardProjMonitorService newStandardProjMonitorService()
        throws WTException {

        StandardProjMonitorService instance = new StandardProjMonitorService();
        instance.initialize();
        return instance;
    }

    // ProjMonitorService

    @Override
    public ExecutionObject addDeliverable(ExecutionObject exec_obj, Deliverable deliverable)
        throws WTException {

        // Attaches a deliverable to a plan, activity or milestone. Changes happen in one
        // transaction: the holder's flags, a move off a previous activity, plan roll-up, deadline
        // and finish inheritance, state, the link, subscriptions and propagation.
        if (VERBOSE) {
            System.out.println("=> addDeliverable: " + exec_obj.getName()
                + ", info = " + MonitorInfo.newMonitorInfo(exec_obj)
                + "\n   deliverable = " + deliverable.getName()
                + ", deliverable info = " + MonitorInfo.newMonitorInfo(deliverable));
        }

        checkEnabledNotClosed(exec_obj);

        ProjectActivity old_activity = null;
        ProjectPlan plan = exec_obj.getPlan();

        // When the plan links deliverables, an activity delegates to linkDeliverable and none of
        // the steps below run.
        if (exec_obj instanceof ProjectActivity &&
            plan.getConfiguration().isLinkDeliverables())
            return ProjExecHelper.service.linkDeliverable(
                (ProjectActivity) exec_obj, deliverable);

        // A new deliverable put on a milestone without a finish date takes the plan's estimated
        // finish.
        if (!PersistenceHelper.isPersistent(deliverable)) {
            if (deliverable.getEstimatedFinishDate() == null &&
                exec_obj instanceof Milestone) {
                deliverable = (Deliverable)
                    SchedulerHelper.setNewFinish(deliverable,
                        exec_obj.getPlan().getEstimatedFinishDate(),
                        null,
                        false);
            }
        } else {
            // An existing project deliverable added to a plan is already held by it, so nothing is
            // linked and exec_obj comes back unchanged.
            if (exec_obj instanceof ProjectPlan &&
                deliverable.isProjectDeliverable()) {
                deliverable =
                    (Deliverable) PersistenceHelper.manager.refresh(deliverable);
                if (deliverable.getEstimatedFinishDate() == null) {
                    Deliverable modifiedDeliverable = (Deliverable)
                        SchedulerHelper.setNewFinish(deliverable,
                            exec_obj.getEstimatedFinishDate(),
                            null,
                            false);
                }

                if (VERBOSE) {
                    System.out.println("   addDeliverable - OUT - 1: nothing to do: project deliverable");
                }

                return exec_obj;
            }

            old_activity = ProjResourceHelper.service.getActivityHolder(deliverable);

            // Holders are compared by object id, not by reference. Re-adding to the current holder
            // is a no-op.
            if (exec_obj instanceof ProjectActivity && old_activity != null && getOid(old_activity).equals(getOid(exec_obj))) {
                if (VERBOSE) {
                    System.out.println("   addDeliverable - OUT - 2: nothing to do: same holder");
                }

                 return exec_obj;
            }

            // A milestone can be one of several holders; if it already holds the deliverable there
            // is nothing to do.
            if (exec_obj instanceof Milestone) {
                QueryResult qr =
                    ProjResourceHelper.service.getMilestoneHolders(deliverable);
                while (qr.hasMoreElements()) {
                    Milestone m = (Milestone) qr.nextElement();
                    if (getOid(m).equals(getOid(exec_obj))) {
                        if (VERBOSE) {
                            System.out.println("   addDeliverable - OUT - 3: nothing to do: already holds");
                        }
                        return exec_obj;
                    }
                }
            }
        }

        // Access is checked before the transaction starts, so a denial leaves nothing to roll
        // back.
        AccessControlHelper.manager.
            checkAccess(exec_obj, AccessPermission.MODIFY);

        // Commit then null the reference, so the finally block rolls back only when something
        // failed before commit.
        Transaction transaction = new Transaction();
        try {
            transaction.start();

            exec_obj =
                (ExecutionObject) ProjMgmtServerHelper.lock(exec_obj);

            if (VERBOSE) {
                System.out.println("   flags: " + showFlags(exec_obj));
            }

            // On the first deliverable of an object with no tasks, the override is undone. If it
            // stays overridden, percent-complete and work roll-up are turned off.
            if (!ProjExecHelper.hasTasks(exec_obj) &&
                    ProjResourceHelper.service.getDeliverables(exec_obj).size() == 0) {

                exec_obj = unoverride(exec_obj);

                if (!isUnoverride(exec_obj)) {
                    exec_obj.getConfiguration().setRollUpPercentComplete(false);
                    exec_obj.getConfiguration().setRollUpWork(false);
                }
            }
            exec_obj.getConfiguration().setHasDeliverables(true);
            exec_obj = (ExecutionObject)
                PersistenceHelper.manager.save(exec_obj);

            MonitorInfo d_info = null;

            // A new deliverable keeps a zero duration, so its finish below is the holder's finish
            // date for zero duration.
            TimeToElapse duration =
                new TimeToElapse(0L);

            if (PersistenceHelper.isPersistent(deliverable)) {
                deliverable =
                    (Deliverable) ProjMgmtServerHelper.lock(deliverable);

                duration = deliverable.getDuration();
                d_info = MonitorInfo.newMonitorInfo(deliverable);
            }

            if (VERBOSE) {
                System.out.println("   duration = " + duration.getDays());
            }

            // Moving off a previous activity: the old link is removed first, and the deliverable
            // is re-read because the removal may have saved it.
            if (old_activity != null &&
                    (exec_obj instanceof ProjectActivity || exec_obj instanceof ProjectPlan)) {
                removeDeliverable(old_activity, deliverable);
                deliverable =
                    (Deliverable) PersistenceHelper.manager.refresh(deliverable);
            }

            // For summary activities and milestones under deliverable roll-up, the plan is
            // recomputed. Save, event and propagation happen only when the computed info differs.
            // The plan finish is then reset if it changed and propagated only when it is not
            // sameTime as before.
            if ((exec_obj instanceof SummaryActivity ||
                    exec_obj instanceof Milestone) &&
                    plan.getConfiguration().isRollUpDeliverables() &&
                    PersistenceHelper.isPersistent(deliverable)) {

                ProjectPlan planObject = deliverable.getPlan();

                MonitorInfo cmp_info = computeInfo(planObject, deliverable, false);
                MonitorInfo old_info = MonitorInfo.newMonitorInfo(planObject);
                if (!cmp_info.equals(old_info)) {

                    ProjectPlan modifyPlan = (ProjectPlan)
                         cmp_info.setToObject(planObject);

                    planObject = (ProjectPlan)
                        PersistenceHelper.manager.save(modifyPlan);

                    ProjMgmtServerHelper.service.processProjMgmtEvent(null,
                        planObject, old_info);

                    propagateChange(planObject, d_info);
                }

                Timestamp eft = SchedulerHelper.computeFinish(planObject, deliverable);
                Timestamp pft = planObject.getEstimatedFinishDate();

                if (!eft.equals(pft)) {
                    ProjectPlan new_proj = (ProjectPlan)
                        SchedulerHelper.setNewFinish(planObject,
                            eft, null, false);
                    if (!ProjMonitorHelper.sameTime(eft, pft)) {
                        SchedulerHelper.propagateFinishDate(new_proj, pft);
                    }
                }
            }

            // The effective deadline is the earlier of the object's own deadline and its inherited
            // one. With an own deadline on day 10 and an inherited one on day 5, day 5 is used.
            Timestamp deadline = exec_obj.getDeadline();

            Timestamp exec_inherited = exec_obj.getInheritedDeadline();
            if (exec_inherited != null &&
                    (deadline == null ||
                        ProjMonitorHelper.afterTime(deadline, exec_inherited))) {
                deadline = exec_inherited;
            }

            // The deliverable only takes this deadline when it has none inherited or when this one
            // is earlier, so an inherited deadline can tighten but never loosen.
            if (deadline != null &&
                    (deliverable.getInheritedDeadline() == null ||
                        ProjMonitorHelper.afterTime(deliverable.getInheritedDeadline(), deadline))) {
                deliverable.setInheritedDeadline(deadline);
            }

            // The finish is recomputed from the holder unless an existing deliverable is being
            // added to a milestone, which keeps its own finish.
            if (!(exec_obj instanceof Milestone) ||
                !PersistenceHelper.isPersistent(deliverable)) {
                Timestamp finish = exec_obj.getFinishDate(duration);

                deliverable = (Deliverable)
                    SchedulerHelper.setNewFinish(deliverable, finish, null, false);

                if (VERBOSE) {
                    System.out.println("   new finish date = " + finish);
                }
            }

            // Deliverables held by an activity are never project deliverables.
            if (exec_obj instanceof ProjectActivity) {
                deliverable.setProjectDeliverable(false);
            }

            ProjectState old_state = deliverable.getExecutionState();
            ProjectState hldr_state = exec_obj.getExecutionState();

            // A project deliverable follows the plan's state rather than the holder's.
            if (deliverable.isProjectDeliverable()) {
                hldr_state = plan.getExecutionState();
            }
            // Only a deliverable still DEFINED takes the holder's state. If the holder has moved
            // past DEFINED, a missing start time is stamped with the current time aligned for the
            // owner.
            if (old_state.equals(ProjectState.DEFINED)) {
                if (VERBOSE) {
                    System.out.println("   updating deliverable state");
                }

                if ((!hldr_state.equals(ProjectState.DEFINED)) &&
                        deliverable.getStartTime() == null) {
                    WTUser owner = (WTUser) OwnershipHelper.getOwner(deliverable);
                    deliverable.setStartTime(Utils.alignTime(new Timestamp(System.currentTimeMillis()), owner, false));
                }

                deliverable.setExecutionState(hldr_state);
            }

            deliverable = (Deliverable)
                PersistenceHelper.manager.save(deliverable);

            // Only holders that are DeliverableHolder get a link row.
            if (exec_obj instanceof DeliverableHolder) {
                DeliverableLink link = DeliverableLink.
                    newDeliverableLink((DeliverableHolder) exec_obj, deliverable);
                PersistenceHelper.manager.save(link);
            }

            if (VERBOSE) {
                System.out.println("   allow state change = " +
                    deliverable.getPlan().getConfiguration().isAllowStateChange() +
                    ", new state = " + hldr_state + ", old state = " + old_state);
            }

            // Without state change allowed, subscriptions are made only while the project is
            // RUNNING. With it, moving from DEFINED to RUNNING also queues the deadline and raises
            // STATE_CHANGE.
            if (!deliverable.getPlan().getConfiguration().isAllowStateChange()) {
                if (VERBOSE) {
                    System.out.println("   creating deliverable default subscriptions");
                }

                Project2 project = plan.getProject();
                if (project != null && project.getCtmState().equals
                    (ContainerTeamManagedState.RUNNING)) {
                    deliverable = (Deliverable)
                        ProjectNotification.createDefaultSubscriptions(deliverable);
                }
            } else if (hldr_state.equals(ProjectState.RUNNING) &&
                    old_state.equals(ProjectState.DEFINED)) {

                if (VERBOSE) {
                    System.out.println("   updating deliverable subscriptions, queuing deadline");
                }

                deliverable = (Deliverable)
                    ProjectNotification.createDefaultSubscriptions(deliverable);

                queueDeadline(deliverable);

                ProjMgmtServerHelper.service.processProjMgmtEvent
                    (ProjectEventType.STATE_CHANGE, deliverable, ProjectState.DEFINED);
            }

            // Propagation runs after the save so it sees the stored deliverable.
            propagateChange(deliverable, null);

            SchedulerHelper.propagateFinishDate(deliverable, null);

            transaction.commit();
            transaction = null;

            if (VERBOSE) {
                System.out.println("   addDeliverable - OUT: exec_obj = " + exec_obj.getName()
                    + ", info = " + MonitorInfo.newMonitorInfo(exec_obj)
                    + "\n      deliverable = " + deliverable.getName()
                    + ", info = " + MonitorInfo.newMonitorInfo(deliverable)
                    + ", project deliverable = " + deliverable.isProjectDeliverable());
            }

            // With the queue on, the saved object is returned as is; otherwise it is re-read after
            // commit.
            if (USE_QUEUE) {
                return exec_obj;
            }

            ExecutionObject exec_refresh =
                (ExecutionObject) PersistenceHelper.manager.refresh(exec_obj);

            return exec_refresh;
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    @Override
    public ExecutionObject changeActualFinish(ExecutionObject exec_obj, Timestamp time)
        throws WTException {

        // Manual objects only. A null time is a no-op when there is no end time and an error when
        // one exists.
        checkEnabledManual(exec_obj);

        if (time == null) {
            if (exec_obj.getEndTime() == null) {
                return exec_obj;
            }

            throw new ProjectManagementException(RESOURCE, "63", null);
        }

        // A finish needs a start, and the start must not be after the new finish.
        if (exec_obj.getStartTime() == null) {
            throw new ProjectManagementException(RESOURCE,
                "64", new Object[] { exec_obj.getName() });
        }

        if (ProjMonitorHelper.afterTime(exec_obj.getStartTime(), time)) {
            throw new ProjectManagementException(RESOURCE,
                "65",  new Object[] { exec_obj.getName() });
        }

        // The alignment flag is true for finish times and false for start times.
        Timestamp date = Utils.alignTime(time,
            (WTUser) OwnershipHelper.getOwner(exec_obj), true);

        return SchedulerHelper.changeActualFinish(exec_obj, date);
    }

     @Override
     public ExecutionObject changeActualStart(ExecutionObject exec_obj, Timestamp time)
         throws WTException {
         
         if (VERBOSE || VERBOSE_SCHEDULE) {
             System.out.println("***changeActualStart: " + exec_obj.getName());
         }

         // A null time when a start exists is passed on as null to the scheduler.
         checkEnabledManual(exec_obj);

         if (time == null && exec_obj.getStartTime() == null) {
             return exec_obj;
         }

         if (exec_obj.getEndTime() != null &&
             ProjMonitorHelper.afterTime(time, exec_obj.getEndTime())) {
             throw new ProjectManagementException(RESOURCE,
                 "66", new Object[] { exec_obj.getName() });
         }

         Timestamp date = null;

         if (time != null) {
             date = Utils.alignTime(time,
                 (WTUser) OwnershipHelper.getOwner(exec_obj), false);
         }

         return SchedulerHelper.changeActualStart(exec_obj, date);
     }

     @Override
     public ExecutionObject changeCompletionTime(ExecutionObject exec_obj,
         Timestamp time)
         throws WTException {

         // Completion time can only change on COMPLETED or CANCELLED objects, and must lie between
         // start and end.
         ProjMonitorServerHelper.checkEnabled(exec_obj);

         if (!exec_obj.getExecutionState().equals(ProjectState.COMPLETED) &&
             !exec_obj.getExecutionState().equals(ProjectState.CANCELLED)) {

             throw new ProjectManagementException(RESOURCE, "51",
                 new Object [] { exec_obj.getName()});
         }

         if (ProjMonitorHelper.afterTime(exec_obj.getStartTime(), time)) {
             throw new ProjectManagementException(RESOURCE, "52",
                 new Object [] { exec_obj.getName() });
         }

         if (ProjMonitorHelper.afterTime(time, exec_obj.getEndTime())) {
             throw new ProjectManagementException(RESOURCE, "53",
                 new Object [] { exec_obj.getName() });
         }

         // Manager access is checked last among the checks, before the transaction starts.
         ProjMonitorServerHelper.checkManagerAccess(exec_obj, "54");

         Transaction transaction = new Transaction();
         try {
             transaction.start();

             ExecutionObject exec_lock = (ExecutionObject)
                 ProjMgmtServerHelper.lock(exec_obj);

             exec_lock.setEndTime(time);

             // The deliverable is synchronized with the locked object before it is saved.
             synchDeliverable(exec_lock);

             ExecutionObject exec_save =
                 (ExecutionObject) PersistenceHelper.manager.save(exec_lock);

             transaction.commit();
             transaction = null;

             return exec_save;
         } finally {
             if (transaction != null) {
                 transaction.rollback();
             }
         }
     }

  /*=========================================================================
      P U B L I C   M E T H O D S
  =======================================================================*/

   /**
    * Changes the cost of an execution object.  This includes the total cost
    * and the current cost.  The change is then propagated.
    * @param object The ExecutionObject that has it's cost changed.
    * @param newTotalWorkCost The new total cost.
    * @param newCurrentWorkCost The new current cost.
    * @return The ExecutionObject that has been changed and saved.
    * @exception wt.util.WTException If problems occur in cost change operation.
    */
   public ExecutionObject changeCost (ExecutionObject object,
                                      Currency newTotalWorkCost,
                                      Currency newCurrentWorkCost)
                                      throws WTException {
      if (VERBOSE) {
         System.out.println("=> ProjMonitorService.changeCost: " + object.getName() +
               "\n      old total cost = " + object.getTotalWorkCost() +
               ", new total cost = " + newTotalWorkCost.doubleValue() +
               ", current cost = " + object.getCurrentWorkCost() +
               ", new current cost = " + newCurrentWorkCost.doubleValue());
      }

      // Enabled and not-closed checks run before the transaction and lock, so a rejected call
      // starts nothing.
      checkEnabledNotClosed(object);

      Transaction tx = new Transaction();

      try {
         tx.start();

         ExecutionObject execObject = (ExecutionObject)ProjMgmtServerHelper.lock(object);

         // Nothing to do if total and current cost are unchanged.
         if (newTotalWorkCost.equals(execObject.getTotalWorkCost()) &&
             newCurrentWorkCost.equals(execObject.getCurrentWorkCost())) {

            if (VERBOSE)  System.out.println ("   nothing to do: same costs" );
         } else {

            // Cost is being forced, so stop rolling it up
            if (isManualOrRunning(execObject)) {
               execObject.getConfiguration().setRollUpCost(false);
            }

            // Make a copy of current monitor info.
            MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(execObject);

            // Set the new costs to the object
            execObject.setTotalWorkCost(newTotalWorkCost);
            execObject.setCurrentWorkCost(newCurrentWorkCost);

            // Synchronize the deliverable, save and propagate the change.
            this.synchDeliverable(execObject);
            execObject = (ExecutionObject)PersistenceHelper.manager.save(execObject);
            this.propagateChange(execObject, oldInfo);
         }

         // Clearing tx after the commit marks success; the finally block rolls back only when an
         // exception left the transaction open.
         tx.commit();
         tx = null;

         if (VERBOSE)  System.out.println("   changeCost - OUT" );
         return execObject;
      } finally {
         if (tx != null) {
            tx.rollback();
         }
      }
   }

  /**
   * Changes the deadline of the execution object.  A deadline forced to the
   * inherited deadline may not be after it.
   * @param object The ExecutionObject that will have it's deadline changed.
   * @param newDeadline The new deadline.
   * @return The ExecutionObject with the new deadline.
   * @exception WTException If problems exist in changing the deadline.
   */
   public ExecutionObject changeDeadline (ExecutionObject object,
                                          Timestamp newDeadline)
                                          throws WTException {
      if (VERBOSE) {
         System.out.println("=> ProjMonitorService.changeDeadline: " + object.getName() +
	    ", force to inherited = " + object.getConfiguration().isForceDeadlineToInherited() +
	    "\n      old deadline = " + object.getDeadline() + ", new deadline = " +
            newDeadline + ", state = " + object.getExecutionState());
      }

      checkEnabledNotClosed(object);
      // The manager access check also runs before the lock.
      ProjMonitorServerHelper.checkManagerAccess(object, "34");

      Transaction tx = new Transaction();

      try {
         tx.start();

         ExecutionObject execObject = (ExecutionObject)ProjMgmtServerHelper.lock(object);

         // A deadline forced to the inherited one may not be after it
	 if (execObject.getConfiguration().isForceDeadlineToInherited() &&
            execObject.getInheritedDeadline() != null &&
            ProjMonitorHelper.afterTime(newDeadline, execObject.getInheritedDeadline())) {
            Object[] objs = { execObject.getName() };
            throw new ProjectManagementException("wt.projmgmt.monitor.monitorResource", "50", objs);
	 }

         Timestamp oldDeadline = execObject.getDeadline();

         // Nothing to do if the deadline is unchanged.
         if (ProjMonitorHelper.sameTime(oldDeadline, newDeadline)) {
            if (VERBOSE)  System.out.println ("   nothing to do: same deadline" );
         } else {
            // Set the new deadline to the object
            execObject.setDeadline(newDeadline);
            execObject = (ExecutionObject)PersistenceHelper.manager.save(execObject);

            // Propagate deadline unless object changed is a Deliverable
            if (!(execObject instanceof Deliverable)) {
               propagateNewDeadline(execObject, newDeadline);
            }

            // If object is manual, running or suspended queue up new deadline events and process event
            if (isManualOrRunning(execObject) ||
                execObject.getExecutionState().equals(ProjectState.SUSPENDED)) {
               queueDeadline(execObject);
               queueTimeToDeadline(execObject);
               queueTimePastDeadline(execObject);
               ProjMgmtServerHelper.service.processProjMgmtEvent (
                                  ProjectEventType.DEADLINE_CHANGE, execObject, oldDeadline);
            }
         }

         // Runs even when the deadline is unchanged, so the deliverable is synchronized on every
         // call that gets this far.
         this.synchDeliverable(execObject);

         tx.commit();
         tx = null;

         if (VERBOSE)  System.out.println("   changeDeadline - OUT: " +
	    execObject.getDeadline());
         return execObject;
      } catch (WTPropertyVetoException wtpe) {
         throw new WTException(wtpe);
      } finally {
         if (tx != null) {
            tx.rollback();
         }
      }
   }

   /**
    * Changes the duration of an execution object and computes the new finish
    * date from it.  The finish date change is propagated to the container.
    * @param object The ExecutionObject that has it's duration changed.
    * @param newDuration The new duration.
    * @return The ExecutionObject that has been changed based on new duration.
    * @exception wt.util.WTException If problems occur in duration change operation.
    */
   public ExecutionObject changeDuration(ExecutionObject object,
                                         TimeToElapse newDuration)
                                         throws WTException {
      if (VERBOSE || VERBOSE_SCHEDULE) {
         System.out.println("=> changeDuration: " + object.getName() +
                            ", duration = " + newDuration.getDays() +
                            ", finish = " + object.getEstimatedFinishDate());
      }

      checkEnabledNotClosed(object);
      // The duration is validated before any early return or lock.
      ProjMonitorServerHelper.checkDuration(newDuration);

      // check if the duration is not changed.
      WfTemplateObject template = object.getTemplateObject();
      // The "unchanged" test compares against the template's duration. It runs before locking, and
      // an early return gives back the passed object unsaved. With no template the change always
      // proceeds.
      if (template != null) {
        TimeToElapse oldDuration = template.getDuration();
        if (oldDuration != null && oldDuration.equals(newDuration)) {
          if (VERBOSE || VERBOSE_SCHEDULE)
            System.out.println("   changeDuration - OUT: same duration");
          return object;
        }
      }

      Transaction tx = null;
      WTPrincipal saveUser = null;
      ExecutionObject execObject;

      try {
	tx = new Transaction();
	tx.start();

	execObject = (ExecutionObject)ProjMgmtServerHelper.lock(object);

	// save old finish date.  it will be used to propagate finish date change to container.
	Timestamp oldFinishDate = execObject.getEstimatedFinishDate();

	// compute new finish date
	Timestamp newFinish = execObject.getFinishDate(newDuration);
	execObject = SchedulerHelper.setNewFinish(execObject, newFinish, null,
	                                          true);

	// Only work items and activities carry resource allocations.
	if (execObject instanceof ProjectWorkItem ||
	    execObject instanceof ProjectActivity) {

	  // update resource allocations.
	  ProjResourceServerHelper.service.updateResourceAllocation(execObject);
	}

	// propagate finish date to container.
	if (!ProjMonitorHelper.sameTime(newFinish, oldFinishDate)) {
	  SchedulerHelper.propagateFinishDate(execObject, oldFinishDate);
	}

	tx.commit();
	tx = null;
      } finally {
	if (saveUser != null)
	  SessionContext.setEffectivePrincipal(saveUser);
	if (tx != null)
	  tx.rollback();
      }

      if (VERBOSE || VERBOSE_SCHEDULE) {
         System.out.println("   changeDuration - OUT: " + execObject.getEstimatedFinishDate());
      }

      return execObject;
   }

   /**
    * Changes the estimated finish of the ExecutionObject and turns off the
    * roll up of the finish date.  The duration of the template object is
    * updated, and a Deliverable takes its own duration when that differs.
    * @param object The ExecutionObject that has it's estimated finish changed.
    * @param newFinish The new estimated finish.
    * @return The ExecutionObject that has been changed and saved.
    * @exception wt.util.WTException If problems occur in finish change operation.
    */
   public ExecutionObject changeEstimatedFinish (ExecutionObject object,
                                                 Timestamp newFinish)
                                                 throws WTException {
      if (VERBOSE || VERBOSE_SCHEDULE) {
         System.out.println("=> ProjMonitorService.changeEstimatedFinish: " + object.getName() +
         "\n      old finish = " + object.getEstimatedFinishDate() + ", new finish = " +
         newFinish + ", roll up finish = " +
         object.getConfiguration().isRollUpFinishDate());
      }

      checkEnabledNotClosed(object);

      Timestamp oldFinishTime = object.getEstimatedFinishDate();

      // If new finish time equals the old one just return
      if (ProjMonitorHelper.sameTime(oldFinishTime, newFinish)) {
         if (VERBOSE) System.out.println ("   nothing to do: same finish");
      } else {

         Transaction tx = new Transaction();

         try {
            tx.start();

            ExecutionObject execObject = (ExecutionObject)ProjMgmtServerHelper.lock(object);

	    WfTemplateObject template = execObject.getTemplateObject();
	    TimeToElapse newDuration = null;

            // The finish is set before the duration is read below, so the duration comes from the
            // object with the new finish in place.
            execObject.setEstimatedFinishDate(newFinish);

            // Update roll up to false because value is being forced.
            execObject.getConfiguration().setRollUpFinishDate(false);

            // update duration for the template object.
            if (template != null) {
              newDuration = ProjExecHelper.service.getDuration(execObject);
              TimeToElapse oldDuration = template.getDuration();
              if (!newDuration.equals(oldDuration)) {
                // The template is locked and refreshed before its duration is changed, so the
                // change is applied to the stored copy.
                template =
                   (WfTemplateObject)PersistenceHelper.manager.lockAndRefresh(template);
                template.setDuration(newDuration);

                // Save the template without access enforcement.
                boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                  PersistenceHelper.manager.save(template);
                } finally {
                  SessionServerHelper.manager.setAccessEnforced(accessEnforced);
                }
              }
            }

            // update the duration for Deliverable obj.
            if (execObject instanceof Deliverable) {
              Deliverable deliver = (Deliverable)execObject;
              TimeToElapse deliveryDuration = deliver.getDuration1();
              // A Deliverable keeps its own duration when it has one that differs; a null
              // duration1 leaves the object's duration as set.
              if (deliveryDuration != null &&
                  !deliveryDuration.equals(execObject.getDuration())) {
                // use duration from deliver obj if not null and different from
                // value set to the obj.
                execObject.setDuration(deliveryDuration);
              }
            } // end update duration for Deliverable

	    // update resource allocations.
	    if (execObject instanceof ProjectWorkItem ||
		execObject instanceof ProjectActivity) {
	      ProjResourceServerHelper.service.updateResourceAllocation(execObject);
	    }

            // Save with estimated finish date and push through event
            object = (ExecutionObject)PersistenceHelper.manager.save(execObject);
            ProjMgmtServerHelper.service.processProjMgmtEvent(
                     ProjectEventType.FINISH_CHANGE, object, oldFinishTime);

            this.synchDeliverable(object);

            tx.commit();
            tx = null;

            // Propagate the finish date change.
            if (!ProjMonitorHelper.sameTime(newFinish, oldFinishTime)) {
               SchedulerHelper.propagateFinishDate(object, oldFinishTime);
            }

         } finally {
            if (tx != null) {
               tx.rollback();
            }
         }
      }

      if (VERBOSE)  System.out.println ("   changeEstimatedFinish - OUT: " +
                                        "roll up finish = " +
                                        object.getConfiguration().isRollUpFinishDate());
      return object;
   }

   /**
    * Changes the execution state of the given ExecutionObject.  If the state is
    * "Running" and the current state is "Defined", dependencies violated by a
    * ProjectNode are removed.
    * @param object The given ExecutionObject.
    * @param newState The new ProjectState that the ExecutionObject will be.
    * @return ExecutionObject
    * @exception WTException If problems occur in state changing operation
    */
   public ExecutionObject changeExecutionState (ExecutionObject object,
                                                ProjectState newState)
                                                throws WTException {
      if (VERBOSE) {
         System.out.println("=> ProjMonitorService.changeExecutionState: " + object.getName() +
                            ", allow state change = " +
                            object.getPlan().getConfiguration().isAllowStateChange() +
                            "\n     current state = " + object.getExecutionState() +
                            ", new state = " + newState);
      }

      ProjMonitorServerHelper.checkEnabled(object);

      // if flag 'allow state change' is off, return the object unchanged
      if (!object.getConfiguration().isAllowStateChange()) {
         if (VERBOSE) System.out.println ("   changeExecutionState - OUT: " +
                                          "no state change allowed");
         return object;
      }

      ProjectState oldState = object.getExecutionState();

      if (oldState.equals(newState)) {
         if (VERBOSE) System.out.println ("   changeExecutionState - OUT: " +
                                          "new state equals old state");
         return object;
      }

      // Suspending a not started plan does nothing
      if (object instanceof ProjectPlan &&
          oldState.equals (ProjectState.DEFINED) &&
          newState.equals (ProjectState.SUSPENDED)) {

         if (VERBOSE) System.out.println ("   changeExecutionState - OUT: " +
                                          "suspending not started plan.");
         return object;
      }

      // allow change state for task object only if its plan's state is Running
      if (!(object instanceof ProjectPlan) &&
          !object.getPlan().getExecutionState().equals(ProjectState.RUNNING)) {
         Object[] objs = { object.getName(), object.getPlan().getName() };
         throw new ProjectManagementException("wt.projmgmt.monitor.monitorResource", "44", objs);
      }

      /* Allow the change only if the container is running or its state equals the new state */
      if (object instanceof ProjectNode) {
         ProjectNode node = (ProjectNode)object;
         WfContainer container = (WfContainer)node.getParentProcessRef().getObject();
         if (VERBOSE) System.out.println ("   container's state = " +
                                           container.getState());
         // A node may change state while its container is Running, or when its new state matches
         // the container's state.
         if (!newState.equals(ProjExecHelper.getProjectState(container.getState())) &&
             !container.getState().equals(WfState.OPEN_RUNNING)) {
            Object[] objs = { node.getName(), container.getName() };
            throw new ProjectManagementException("wt.projmgmt.monitor.monitorResource", "44", objs);
         }
      }

      Transaction tx = new Transaction();
      ExecutionObject result = null;

      try {
         tx.start();

         ExecutionObject senderLock = (ExecutionObject)ProjMgmtServerHelper.lock(object);

         // Mark the start as computed.
         if (senderLock instanceof WfExecutionObject &&
             !isStartComputed(senderLock)) {
            WfExecutionObject execObject = (WfExecutionObject)senderLock;
            execObject.getEventConfiguration().setStartComputed(true);
            senderLock = (ExecutionObject)PersistenceHelper.manager.save(senderLock);
         }

         // A plan completed from defined or suspended is first set to running
         if ((senderLock instanceof ProjectPlan) &&
             newState.equals(ProjectState.COMPLETED) &&
             (oldState.equals(ProjectState.DEFINED) ||
              oldState.equals(ProjectState.SUSPENDED))) {
            // A plan completed from Defined or Suspended is saved as Running first, so changeState
            // always starts from Running. oldState still holds the original state, so the roll-up
            // block below does not apply to this path.
            senderLock.setExecutionState(ProjectState.RUNNING);
            senderLock = (ExecutionObject)PersistenceHelper.manager.save(senderLock);
         }

         // When starting a defined node, remove the dependencies it violates.
         if (newState.equals (ProjectState.RUNNING) &&
             oldState.equals (ProjectState.DEFINED) &&
             (senderLock instanceof ProjectNode)) {

            senderLock = removeViolatedDependencies ((ProjectNode)senderLock);
         }

         // When completing a running object that is not at 100%, stop rolling up
         // percent complete and work.
         if (newState.equals(ProjectState.COMPLETED) &&
             (oldState.equals(ProjectState.RUNNING)) &&
             (senderLock.getPercentComplete() != 100)) {
           senderLock.getConfiguration().setRollUpPercentComplete(false);
           senderLock.getConfiguration().setRollUpWork(false);
           senderLock = (ExecutionObject)PersistenceHelper.manager.save(senderLock);
         }

         // Change state in the object passed in.
         result = senderLock.changeState(newState);

         this.synchDeliverable(result);

         tx.commit();
         tx = null;
      } finally {
         if (tx != null) {
            tx.rollback();
         }
      }

      if (VERBOSE)  System.out.println("   changeExecutionState - OUT: " + result.getExecutionState());
      return result;
   }

   /**
    * Changes the information on an ExecutionObject along with overriding any
    * automatic roll up information.  Values missing in the MonitorInfo are
    * not changed.  The change is then propagated.
    * @param object The ExecutionObject that will be changed and saved.
    * @param newInfo The new information for the ExecutionObject.
    * @return The ExecutionObject which was changed and saved.
    * @exception WTException If problems exist in changing execution object with
    * new monitor info.
    */
   public ExecutionObject changeMonitorInfo (ExecutionObject object,
                                          MonitorInfo newInfo)
                                          throws WTException {
      if (VERBOSE || VERBOSE_INFO) {
         System.out.println("=> ******* ProjMonitorService.changeMonitorInfo: " + object.getName() +
                            "\n      old info: " + MonitorInfo.newMonitorInfo(object) +
                            "\n      new info: " + newInfo +
                            "\n      roll ups: status = " + object.getConfiguration().isRollUpStatus() +
                            ", percent = " + object.getConfiguration().isRollUpPercentComplete() +
                            ", finish = " + object.getConfiguration().isRollUpFinishDate() +
                            ", work = " + object.getConfiguration().isRollUpWork() +
                            ", cost = " + object.getConfiguration().isRollUpCost());
      }

      ProjMonitorServerHelper.checkEnabled(object);

      // Not allowed to change info of Cancelled object
      if (object.getExecutionState().equals(ProjectState.CANCELLED)) {
         Object[] objs = { object.getName() };
         throw new ProjectManagementException("wt.projmgmt.monitor.monitorResource", "37", objs);
      }

      Transaction tx = new Transaction ();

      try {
         tx.start();

         ExecutionObject execObject = (ExecutionObject)ProjMgmtServerHelper.lock(object);

         // Make a copy of current monitor info.
         MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(execObject);

         // If new info is same as old one just return
         if (oldInfo.equals(newInfo)) {
            // Equal info returns the locked copy without saving, propagating or raising an event.
            if (VERBOSE || VERBOSE_INFO) System.out.println ("   nothing to do: same info");
            object = execObject;
         } else {
            // If the execution status is different to the old one then set it to object.
            // Force change to rollup if status is changing.
            if (newInfo.getExecStatus() != null &&
		!equals(execObject.getHealthStatus(), newInfo.getExecStatus())) {

               // Changing the status is only allowed when the object passes checkManualOrRunning.
               // The status roll up is then turned off so the forced value is kept.
               checkManualOrRunning(execObject);
               execObject.getConfiguration().setRollUpStatus(false);
            }

            // If the performed work is different from the current performed work
            if (newInfo.getPerformedWork() != null &&
		!ProjMonitorHelper.sameWork(execObject.getPerformedWork(), newInfo.getPerformedWork())) {

               if (execObject.getExecutionState().equals(ProjectState.COMPLETED)) {
                  // If changing performed work set newTotalWork to performedWork
                  checkClosedAccess(execObject);
                  // On a completed object, performed and total work are kept equal: a new
                  // performed work also becomes the total work, and roll ups of percent, work and
                  // cost stop. The total-work block below then compares this copied value against
                  // the stored total.
                  newInfo.setTotalWork(newInfo.getPerformedWork());
                  execObject.getConfiguration().setRollUpPercentComplete(false);
                  execObject.getConfiguration().setRollUpWork(false);
                  execObject.getConfiguration().setRollUpCost(false);

                  // If ProjectWorkItem or ProjectActivity compute the cost of the performed work too
                  if (execObject instanceof ProjectWorkItem) {
                     ProjectWorkItem wki = (ProjectWorkItem)execObject;
                     Currency performedWorkCost =
                        ProjResourceServerHelper.service.computeWorkItemCost(wki,
                        newInfo.getPerformedWork(), new Work(0.0));
                     newInfo.setCurrentWorkCost(performedWorkCost);
                  } else if (execObject instanceof ProjectActivity) {
                     ProjectActivity act = (ProjectActivity)execObject;
                     Currency performedWorkCost = new Currency(0.0);
                     // An activity that has not started has zero performed cost;
                     // computeActivityCost is called only when a start time exists.
                     if (act.getStartTime() != null) performedWorkCost =
                        ProjResourceServerHelper.service.computeActivityCost(act,
                        newInfo.getPerformedWork());
                     newInfo.setCurrentWorkCost(performedWorkCost);
                  }
               }
               // if its state is not COMPLETED.
               else {
                  checkManualOrRunning(execObject);
                  execObject.getConfiguration().setRollUpPercentComplete(false);
                  execObject.getConfiguration().setRollUpWork(false);
                  execObject.getConfiguration().setRollUpCost(false);

                  // If it is a ProjectWorkItem then compute work and cost too
                  if (execObject instanceof ProjectWorkItem) {
                     Work perfWork = newInfo.getPerformedWork();

                     // Without total work, the performed work is a fraction of the current total work.
                     if (newInfo.getTotalWork() == null) {
                        double newPerfWork = perfWork.doubleValue() *
                                             execObject.getTotalWork().doubleValue();
                        perfWork = new Work(newPerfWork);
                        // Both fields are rewritten so the saved info and the cost below use the
                        // absolute value, not the fraction.
                        newInfo.setPerformedWork(perfWork);
                        newInfo.setTotalWork(execObject.getTotalWork());
                     }

                     ProjectWorkItem wki = (ProjectWorkItem)execObject;
                     Currency performedWorkCost =
                        ProjResourceServerHelper.service.computeWorkItemCost(wki,
                        perfWork, new Work(0.0));
                     newInfo.setCurrentWorkCost(performedWorkCost);
                  }
                  // If it is a ProjectActivity then compute new cost too
                  else if (execObject instanceof ProjectActivity) {
                     ProjectActivity act = (ProjectActivity)execObject;
                     Currency performedWorkCost = new Currency(0.0);
                     if (act.getStartTime() != null) performedWorkCost =
                        ProjResourceServerHelper.service.computeActivityCost(act,
                        newInfo.getPerformedWork());
                     newInfo.setCurrentWorkCost(performedWorkCost);
                  }
               }
            }

	    boolean updateResourceAllocation = false;

            // If the total work is different from the current new total work
            if (newInfo.getTotalWork() != null &&
		!ProjMonitorHelper.sameWork(execObject.getTotalWork(),
		                            newInfo.getTotalWork())) {
               if (execObject.getExecutionState().equals(ProjectState.COMPLETED)) {
                  checkClosedAccess(execObject);
                  // Mirror of the performed-work rule: on a completed object a new total work also
                  // becomes the performed work, so the two stay equal.
                  newInfo.setPerformedWork(newInfo.getTotalWork());
                  execObject.getConfiguration().setRollUpPercentComplete(false);
                  execObject.getConfiguration().setRollUpWork(false);
                  execObject.getConfiguration().setRollUpCost(false);

                  // If ProjectWorkItem or ProjectActivity compute the total cost too
                  if (execObject instanceof ProjectWorkItem) {
                     ProjectWorkItem wki = (ProjectWorkItem)execObject;
                     Currency totalWorkCost = ProjResourceServerHelper.service.
                        computeWorkItemCost(wki, newInfo.getTotalWork(), new Work(0.0));
                     newInfo.setTotalWorkCost(totalWorkCost);
                  } else if (execObject instanceof ProjectActivity) {
                     ProjectActivity act = (ProjectActivity)execObject;
                     Currency totalWorkCost = ProjResourceServerHelper.service
                        .computeActivityCost(act, newInfo.getTotalWork());
                     newInfo.setTotalWorkCost(totalWorkCost);
                  }
               }
               // if its state is not COMPLETED.
               else {
                 // Resource allocation is refreshed only for a total-work change on an object that
                 // is not completed, and only after the save below.
                 updateResourceAllocation = true;
                 ProjMonitorServerHelper.checkNotClosed(execObject);

                 execObject.getConfiguration().setRollUpPercentComplete(false);
                 execObject.getConfiguration().setRollUpWork(false);
                 execObject.getConfiguration().setRollUpCost(false);

                 // If it is a Task/Activity then compute work cost too
                 if (execObject instanceof ProjectWorkItem) {
                    ProjectWorkItem wki = (ProjectWorkItem)execObject;
                    Currency newtotalCost =
                      ProjResourceServerHelper.service.computeWorkItemCost(wki,
                      newInfo.getTotalWork(), new Work(0.0));
                    newInfo.setTotalWorkCost(newtotalCost);
                 } else if (execObject instanceof ProjectActivity) {
                    ProjectActivity act = (ProjectActivity)execObject;
                    Currency newtotalCost =
                      ProjResourceServerHelper.service.computeActivityCost(act,
                      newInfo.getTotalWork());
                    newInfo.setTotalWorkCost(newtotalCost);
                 }
               }
            }

            // If the total work cost is different from the current new total work cost
            if (newInfo.getTotalWorkCost() != null &&
                !ProjMonitorHelper.sameCurrency(execObject.getTotalWorkCost(),
                                                newInfo.getTotalWorkCost())) {
               // Update rollup cost flag to false if cost changed.
               if (!ProjMonitorHelper.sameCurrency(
                     execObject.getTotalWorkCost(), newInfo.getTotalWorkCost()) &&
                    isManualOrRunning(execObject)) {

                  execObject.getConfiguration().setRollUpCost(false);
               }

            }

            // Apply information to node.
            object = newInfo.setToObject(execObject);

            // Save the changed object.
            object = (ExecutionObject)PersistenceHelper.manager.save(object);

            // Update resource allocation and only for work item and activity.
	    if (updateResourceAllocation &&
		(object instanceof ProjectWorkItem || object instanceof ProjectActivity)) {
               ProjResourceServerHelper.service.updateResourceAllocation(object);
            }

            boolean syncDeliver = false;

            // Check if it is manual mode

            if (ProjExecHelper.isManual(object)) {
               // If new percentd is different to old info percent let dependencies
               // process the work done.
               if (oldInfo.getPercentComplete() != object.getPercentComplete()) {
                  // Process performed work.
                  object = SchedulerHelper.processPerformedWork(object, oldInfo, newInfo, true);

                  // Crossing 100% in either direction marks the deliverable and allocations for an
                  // update.
                  if ((oldInfo.getPercentComplete() == 100) ||
		      (object.getPercentComplete() == 100)) {

		     // Percent complete is changing to/from 100%.
                     syncDeliver = true;
                  }
               }
            } else {
               // In automatic mode
               // complete a running object that reached 100%
               if (object.getPercentComplete() == 100 &&
                   object.getExecutionState().equals(ProjectState.RUNNING)) {

                  object = completeExecObject(object);
                  syncDeliver = true;
                  SchedulerHelper.propagateFinishDate(object, null);

                  if (MethodContext.getContext()
                                   .get("usePlanConfiForFinishDtRollup") != null)  {
                     // The context key is removed after propagation so it does not stay set in the
                     // method context for later work in the same call.
                     MethodContext.getContext().remove("usePlanConfiForFinishDtRollup");
                  }
               } else if (oldInfo.getPercentComplete() == 100) {
                  // percent complete is changing from 100%
                  syncDeliver = true;
               }
            }

            // If percent complete changed to or from 100%, update resource allocation
            if (syncDeliver == true) {
               if (object instanceof ProjectWorkItem || object instanceof ProjectActivity) {
                  ProjResourceServerHelper.service.updateResourceAllocation(object);
               }
            }

            this.synchDeliverable(object);
            this.propagateChange(object, oldInfo);

            // Process project event
            ProjMgmtServerHelper.service.processProjMgmtEvent(null, object, oldInfo);
         } // end else of "if (oldInfo.equals(newInfo))"

         tx.commit();
         tx = null;

         if (VERBOSE || VERBOSE_INFO) {
            System.out.println("   changeMonitorInfo - OUT: " +
                               "\n      roll ups: status = " + object.getConfiguration().isRollUpStatus() +
                               ", percent = " + object.getConfiguration().isRollUpPercentComplete() +
                               ", finish = " + object.getConfiguration().isRollUpFinishDate() +
                               ", work = " + object.getConfiguration().isRollUpWork() +
                               ", cost = " + object.getConfiguration().isRollUpCost());
         }
      } finally {
         if (tx != null) {
            tx.rollback();
         }
      }
      return object;
   }

	/**
	 * change the owner of this ExecutionObject, reassign its owner
	 * subscriptions and update the cost of an activity without resources.
	 * @param	object	the execution object to start on
	 * @param	newOwner	the new component owner
	 * @return	ExecutionObject	the new object
	 * @exception	WTException	if the operation fails
	 */
 	@Override
 	public ExecutionObject changeOwner(ExecutionObject object, WTPrincipal newOwner)
 		throws WTException
 	{
 		if ( VERBOSE ) {
 			System.out.println("=> ProjMonitorService.changeOwner: "
 					+ object.getName()
 					+ ", new owner = " + (newOwner == null ? "null" : newOwner.getName()));
 		}

 		// Only enabled, non-closed objects pass, and this check comes before the Ownable test, so
 		// a non-ownable object must also pass it.
 		checkEnabledNotClosed(object);
 		if ( !(object instanceof Ownable) ) {
 			if ( VERBOSE ) {
 				System.out.println("   changeOwner - OUT: not ownable");
 			}
 			return object;
 		}

 		WTPrincipal oldOwner = OwnershipHelper.getOwner(object);
 		// Both owners null, or both equal, count as no change and return the object without a
 		// transaction.
 		if ( (newOwner == null && oldOwner == null)
 			|| (newOwner != null && newOwner.equals(oldOwner)) ) {

 			// no new owner assigned
 			if ( VERBOSE ) {
 				System.out.println("   changeOwner - OUT: nothing to do");
 			}
 			return object;
 		}
 		
 		// Manager access is checked only after the no-op returns, so a call that changes nothing
 		// succeeds without manager access.
 		ProjMonitorServerHelper.checkManagerAccess(object, "35");

 		Transaction trx = new Transaction();
 		try {
 			trx.start();

			// change the owner
           System.out.println("reassing flag is "+object.isReassigned());
           // The reassigned flag is set before the save so that it is stored together with the
           // owner change.
           object.setReassigned(true);	
 			ExecutionObject saved = (ExecutionObject)PersistenceHelper.manager.save(object);
 			// The saved copy is locked and assigned back to object, so the ownership change and
 			// everything after it run on the locked instance, not on the one passed in.
 			object = (ExecutionObject)ProjMgmtServerHelper.lock(saved);
 			OwnershipServerHelper.service.changeOwner(object, newOwner, true);

 			// reassign the subscriptions to the new owner and fire the owner change event,
 			// unless the plan allows state changes and the object is still defined
 			if(!(object.getPlan().getConfiguration().isAllowStateChange()
 					&&object.getExecutionState().equals(ProjectState.DEFINED))){
 			WTCollection objCol = new WTArrayList();
 		    objCol.add(object);
 		   // Subscription reassignment runs with access enforcement off, and the finally block
 		   // restores the previous setting even when the call throws.
 		   boolean currentAccessFlag = SessionServerHelper.manager.setAccessEnforced(false);
 	      try
 	      {
   		     NotificationHelper.manager.reassignOwnerSubscriptions(objCol, oldOwner, newOwner);
           }
           catch (WTException e)
           {
   		      // A failed subscription reassignment is only logged. The transaction still commits,
   		      // and the owner change event is still fired.
   		      if ( VERBOSE ) {
   				System.out.println("The reassignOwnerSubscriptions failed..Error :: "+e.getMessage());
   			 } 
   		      e.printStackTrace();
          }
          finally
          {
             SessionServerHelper.manager.setAccessEnforced(currentAccessFlag);
          }
 	     ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OWNER_CHANGE, object, oldOwner);
 			}
 			if ( object instanceof ProjectActivity ) {
				// if activity has no assigned resources then change its cost
 				ProjectActivity activity = (ProjectActivity)object;
 				if ( !ProjResourceHelper.service.getActivityResources(activity)
 						.hasMoreElements() ) {
 				// The old cost comes from total work. The new cost is zero unless the activity has
 				// started, and then it comes from performed work. For example, with 40 total hours
 				// and 10 performed, the cost moves from the 40-hour figure to the 10-hour figure.
 				Currency newCost = new Currency(0.0);
 				if (activity.getStartTime() != null)
 				{
 				   newCost = ProjResourceServerHelper.service.computeActivityCost(activity, activity.getPerformedWork());
 		        }
 				changeCost(activity,ProjResourceServerHelper.service.computeActivityCost(activity,activity.getTotalWork()),newCost);
 				}
 			}

 			// inform of change in deliverables status/url
 			synchDeliverable(object);

 			trx.commit();
 			// Clearing trx marks the commit as done, so the finally block does not roll back.
 			trx = null;

 			if ( VERBOSE ) {
 				System.out.println("   changeOwner - OUT: "
 					+ OwnershipHelper.getOwner(object));
 			}
 			return object;
 		}
 		finally {
 			// trx is set to null only after a successful commit. Any exception before that point
 			// leads to a rollback here.
 			if ( trx != null ) {
 				trx.rollback();
 			}
 		}
 	}

     /**
      * change the percent complete of this ExecutionObject
      * @param       object  the execution object to start on
      * @param       percent the new percent
      * @param       work    the total work
      * @return      ExecutionObject the new component
      * @exception   WTException if the operation fails
      */
     @Override
     public ExecutionObject changePercentComplete(ExecutionObject object,
       int percent, Work work)
         throws WTException
     {
 		if ( VERBOSE ) {
 			System.out.println("=> ProjMonitorService.changePercentComplete: "
 				+ object.getName()
 				+ "\n      old percent = " + object.getPercentComplete()
 				+ ", new percent = " + percent
 				+ ", total work = " + work
 				+ ", roll up percent = "
	 				+ object.getConfiguration().isRollUpPercentComplete());
 		}

 		checkEnabledRunning(object);

 		Transaction trx = new Transaction();

 		try {
 			trx.start();

 			object = (ExecutionObject)ProjMgmtServerHelper.lock(object);

			// The old percentage is read after locking, so the no-change test uses the locked
			// state.
			int oldValue = object.getPercentComplete();
			// The object counts as unchanged only when both the percentage and the total work
			// match. A change to work alone still goes through the update path.
			if ( oldValue == percent && object.getTotalWork().equals(work) ) {
				if ( VERBOSE ) {
					System.out.println("   nothing to do: same percentage and same total work");
				}
 			}
 			else {
 				// remember the old values, then set percent, total and performed work
				MonitorInfo oldObject = MonitorInfo.newMonitorInfo(object);
				object.setPercentComplete(percent);
				object.setTotalWork(work);
				if ( VERBOSE ) {
					System.out.println("   performed work = " + (percent*work.doubleValue()/100));
				}
				// Performed work is derived from the percentage as a double, so no integer
				// truncation occurs: 30 percent of 25 work gives 7.5.
				object.setPerformedWork(new Work(percent*work.doubleValue()/100));

 				// A manual percent or work value switches off both roll-up flags, so roll-up from
 				// children no longer overwrites it.
 				object.getConfiguration().setRollUpPercentComplete(false);
 				object.getConfiguration().setRollUpWork(false);
 				object = (ExecutionObject)PersistenceHelper.manager.save(object);
 				if ( object instanceof ProjectWorkItem || object instanceof ProjectActivity )
 				   ProjResourceServerHelper.service.updateResourceAllocation(object);
 				if ( ProjExecHelper.isManual(object) ) {
 					// change work, start and estimated effort
 					if ( oldValue != percent  ){
 						// Performed-work scheduling runs only when the percentage changed. A
 						// change to total work alone skips it but is still propagated.
 						object = SchedulerHelper.processPerformedWork(object,
 							oldObject, MonitorInfo.newMonitorInfo(object), true);
 					}

 					// propagate up the percent changes
 					propagateChange(object, oldObject);
 				}
 				else {
 					// For non-manual objects, reaching 100 completes the object instead of
 					// propagating the change. Any other value only propagates.
 					if ( percent == 100 ) {
 						// will complete the execution object
 						object = completeExecObject(object);
 					}
 					else {
 						// propagate up the percent changes
 						propagateChange(object, oldObject);
 					}
 				}
 				// The percent change event carries the snapshot taken before the update as its old
 				// value.
 				ProjMgmtServerHelper.service.processProjMgmtEvent(
 					ProjectEventType.PERCENT_CHANGE, object, oldObject);
 	
 			}
 	
 			// inform of change in deliverables status/url
 			synchDeliverable(object);

 			trx.commit();
 			trx = null;

 			if ( VERBOSE ) {
 				System.out.println("   changePercentComplete - OUT: roll up percent = "
 					+ object.getConfiguration().isRollUpPercentComplete());
 			}
 			return object;
 		}
 		finally {
 			if ( trx != null ) {
 				trx.rollback();
 			}
 		}
 	}

	/**
	 * change the rollUpDeliverables flag for this ExecutionObject.
	 * If the old flag is different from the new flag and the object has started,
	 * the method rolls up its values.
	 * @param	object	the execution object to start on
	 * @param	newValue	the new flag
	 * @return	ExecutionObject	the new object
	 * @exception	WTException	if the operation fails
	 */
	@Override
	public ExecutionObject changeRollUpDeliverables(ExecutionObject object,
		boolean newValue)
		throws WTException
	{
		// When the flag already has the requested value, the object is returned before the enabled
		// check and without a transaction.
		if ( object.getConfiguration().isRollUpDeliverables() == newValue ) {
			return object;
		}

		checkEnabledNotClosed(object);

		Transaction trx = new Transaction();

		try {
			trx.start();

			object.getConfiguration().setRollUpDeliverables(newValue);
			object = (ExecutionObject)PersistenceHelper.manager.save(object);
			// Values are rolled up only for objects that have started. An unstarted object just
			// stores the new flag.
			if ( object.getStartTime() != null ) {
				object = rollUpValues(object, object.getConfiguration());
			}

			trx.commit();
			trx = null;
			return object;
		}
		finally {
			if ( trx != null ) {
				trx.rollback();
			}
		}
	}
	
     /**
      * change the status of this ExecutionObject and
      * propagate the status change up.
      * @param       object  the execution object to start on
     * @param       status  the new status
     * @param       statusText      the descriptive text for the status
      * @return      ExecutionObject the new object
      * @exception   WTException if the operation fails
      */
     @Override
     public ExecutionObject changeStatus(ExecutionObject object,
 		ProjectHealthStatus status, String statusText)
         throws WTException
     {
 		if ( VERBOSE ) {
 			System.out.println("=> ProjMonitorService.changeStatus: "
 				+ object.getName()
 				+ "\n      old status = " + object.getHealthStatus()
 				+ ", new status = " + status
 					+ ", roll up status = "
 						+ object.getConfiguration().isRollUpStatus());
 		}

 		checkEnabledRunning(object);

 		Transaction trx = new Transaction();
 		try {
 			trx.start();

 			// The snapshot is taken from the object as passed, before locking. Events and
 			// propagation compare against these values.
 			MonitorInfo oldObject = MonitorInfo.newMonitorInfo(object);
           	object = (ExecutionObject)ProjMgmtServerHelper.lock(object);

 			if ( equals(status, object.getHealthStatus()) ) {
 				if ( VERBOSE ) {
 					System.out.println("   nothing to do: same status");
 				}
 			}
 			else {
 				// change status and its description
 				object.setHealthStatus(status);
     			// A null description falls back to the object's name, so the description is never
     			// left empty by this path.
     			if ( statusText == null ) {
     				object.setStatusDescription(object.getName());
     			}
     			else {
     				object.setStatusDescription(statusText);
     			}
 				// A manual status switches off status roll-up for this object.
 				object.getConfiguration().setRollUpStatus(false);
 				object = (ExecutionObject)PersistenceHelper.manager.save(object);
 				ProjMgmtServerHelper.service.processProjMgmtEvent(
 					ProjectEventType.STATUS_CHANGE, object, oldObject);
 	
 				// inform of change in deliverables status/url
 				synchDeliverable(object);
 	
 				// propagate up the status changes
 				propagateChange(object, oldObject);
 			}
 	
 			trx.commit();
 			trx = null;

 			if ( VERBOSE ) {
 				System.out.println("   changeStatus - OUT: roll up status = "
 					+ object.getConfiguration().isRollUpStatus());
 			}
 			return object;
 		}
 		finally {
 			if ( trx != null ) {
 				trx.rollback();
 			}
 		}
 	}
     
     /**
      * Change the time that can elapse past the deadline and queue
      * the past-deadline notification again.
      * @param object the execution object to change
      * @param time the new time
      * @return the object changed
      * @exception WTException if the operation fails
      */
     @Override
     public ExecutionObject changeTimePastDeadline(
 		ExecutionObject object,
         TimeToElapse time)
         throws WTException
     {
 		if ( VERBOSE ) {
 			System.out.println("=> ProjMonitorService.changeTimePastDeadline: "
 				+ object.getName()
 				+ ", new time = " + (time == null ? "null" : Integer.toString(time.getDays()))
 				+ ", state = " + object.getExecutionState());
 		}

 		// The time must not be null. A zero time returns the object unchanged, without the enabled
 		// check or a transaction.
 		if ( time.longValue()==0 ) {
 			if ( VERBOSE ) {
 				System.out.println("   changeTimePastDeadline - OUT: zero new elapsed time");
 			}
 			return object;
 		}

 		checkEnabledNotClosed(object);

 		Transaction trx = new Transaction();
 		try {
 			trx.start();

 			object = (ExecutionObject)ProjMgmtServerHelper.lock(object);

 			TimeToElapse oldTime = object.getAfterDeadline();
 			if ( ProjMonitorHelper.sameElapsedTime(oldTime, time) ) {
 				if ( VERBOSE ) {
 					System.out.println("   changeTimePastDeadline - OUT: same time, old = " + oldTime
 						+ ", new = " + time);
 				}
 			}
 			else {
 				// time different
 				if ( !object.getAfterDeadline().equals( time ) ) {
 					object.setAfterDeadline(time);
 					object = (ExecutionObject)PersistenceHelper.manager.save(object);
 				}

 				// queue the notification if the object is manual or running
 				if ( isManualOrRunning(object) ) {
 					queueTimePastDeadline(object);
 				}
 			}

 			trx.commit();
 			trx = null;

 			if ( VERBOSE ) {
 				System.out.println("   changeTimePastDeadline - OUT");
 			}
 			return object;
 		}
 		finally {
 			if ( trx != null ) {
 				trx.rollback();
 			}
 		}
 	}

     /**
      * Change the time that can elapse before the deadline and queue
      * the to-deadline notification again.
      * @param object the execution object to change
      * @param time the new time
      * @return the object changed
      * @exception WTException if the operation fails
      */
     @Override
     public ExecutionObject changeTimeToDeadline(
 		ExecutionObject object,
         TimeToElapse time)
         throws WTException
     {
 		if ( VERBOSE ) {
 			System.out.println("=> ProjMonitorService.changeTimeToDeadline: "
 				+ object.getName()
 				+ ", new time = " + (time == null ? "null" : Integer.toString(time.getDays()))
 				+ ", state = " + object.getExecutionState());
 		}

 		// The time must not be null. A zero time returns the object unchanged, without the enabled
 		// check or a transaction.
 		if ( time.longValue()==0 ) {
 			if ( VERBOSE ) {
 				System.out.println("   changeTimeToDeadline - OUT: zero new elapsed time");
 			}
 			return object;
 		}

 		checkEnabledNotClosed(object);

 		Transaction trx = new Transaction();
 		try {
 			trx.start();

 			object = (ExecutionObject)ProjMgmtServerHelper.lock(object);

 			TimeToElapse oldTime = object.getBeforeDeadline();
 			if ( ProjMonitorHelper.sameElapsedTime(oldTime, time) ) {
 				if ( VERBOSE ) {
 					System.out.println("   changeTimeToDeadline - OUT: same time, old = " + oldTime
 						+ ", new = " + time);
 				}
 			}
 			else {
 				// time different
 				if ( !object.getBeforeDeadline().equals( time ) ) {
 					object.setBeforeDeadline(time);
 					object = (ExecutionObject)PersistenceHelper.manager.save(object);
 				}

 				// queue the notification if the object is manual or running
 				if ( isManualOrRunning(object) ) {
 					queueTimeToDeadline(object);
 				}
 			}

 			trx.commit();
 			trx = null;

 			if ( VERBOSE ) {
 				System.out.println("   changeTimeToDeadline - OUT");
 			}
 			return object;
 		}
 		finally {
 			if ( trx != null ) {
 				trx.rollback();
 			}
 		}
 	}

	/**
	 * Changes the start time of this ExecutionObject.
	 * @param	object	the execution object to change
	 * @param	newTime	the new time
	 * @return	ExecutionObject	the object changed
	 * @exception	WTException	if the operation fails
	 */
 	@Override
 	public ExecutionObject changeTimeToStart(ExecutionObject object,
 		Timestamp newTime)
 		throws WTException
 	{
 		if ( VERBOSE ) {
 			System.out.println("=> changeTimeToStart: "
 				+ object.getName()
 				+ ", start computed = " + isStartComputed(object)
 				+ ", time = " + newTime);
 		}

 		// check if the object is enabled for changes
 		checkEnabledNotClosed(object);

 		// propagate time to start information and change the expected time to start of the activity
 		object = SchedulerHelper.changeTimeToStart(object, newTime);

 		if ( VERBOSE ) {
 			System.out.println("   changeTimeToStart - OUT: "
 				+ getTimeToStart(object) + ", start computed = "
 				+ isStartComputed(object));
 		}

 		return object;
 	}

	
     /**
      * completes this work item, publishes its events, propagates the
      * changes to its parent and completes the workflow work item
      * @exception WTException if the operation fails
      */
    @Override
    public void completeWorkItem(ProjectWorkItem workItem,
	    WTPrincipalReference oldAssignee, Vector queryResult)
        throws WTException
    {
		if ( VERBOSE ) {
			System.out.println("=> completeWorkItem: "
				+ MonitorInfo.newMonitorInfo(workItem)
				+ ", update work = "
				+ workItem.getPlan().getConfiguration().isUpdateWorkComputePerComp());
		}

		Transaction trx = new Transaction();
		try {
			trx.start();

			MonitorInfo oldObject = MonitorInfo.newMonitorInfo(workItem);
			workItem.setPercentComplete(100);
			// When the plan does not update work on completion, performed work is raised to total
			// work. Otherwise total work is cut to performed work. With 8 total and 6 performed,
			// the first gives 8/8 and the second gives 6/6.
			if ( !workItem.getPlan().getConfiguration().isUpdateWorkComputePerComp() ) {
				// update performed work
				workItem.setPerformedWork(workItem.getTotalWork());
			}
			else {
				// update total work
				workItem.setTotalWork(workItem.getPerformedWork());
			}
			workItem.getExecutionState();
			workItem.getConfiguration().setRollUpPercentComplete(false);
			workItem.getConfiguration().setRollUpWork(false);
			// A completed work item has its health status set to UNAVAILABLE.
			workItem.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
			ProjectWorkItem newWrkItem 
				= (ProjectWorkItem)PersistenceHelper.manager.save(workItem);

			// publish the event
			ProjMgmtServerHelper.service.processProjMgmtEvent(
				ProjectEventType.PERCENT_CHANGE, newWrkItem, oldObject);

			// emit the task completion event
			ProjMgmtHelper.service.emitEvent("TASK_COMPLETION",
					        		newWrkItem, this);

           	// propagate the changes in the Percent and Work to the parent object if auto roll up is selected
           	propagateChange(newWrkItem, oldObject);
 
			// complete the work item in the bus object.
			WorkflowHelper.service.workComplete(newWrkItem, oldAssignee, new Vector());

			// propagate the finish time to the parent, using the plan configuration for activities
			if ( newWrkItem.getSource().getObject() instanceof ProjectActivity ) {
				// The key is put into the method context just before the finish date is propagated
				// and removed right after. This keeps it from reaching later calls in the same
				// method context.
				MethodContext.getContext().put("usePlanConfiForFinishDtRollup", Boolean.TRUE);
			}
			// The finish date is propagated only after the workflow work item has been completed.
			SchedulerHelper.propagateFinishDate(newWrkItem, null);
			if ( MethodContext.getContext().get("usePlanConfiForFinishDtRollup") != null )
			{ 
				MethodContext.getContext().remove("usePlanConfiForFinishDtRollup");
			}

           	// inform of change in deliverables status/url
           	synchDeliverable((ProjectActivity)PersistenceHelper.manager
                .refresh(newWrkItem.getSource().getObject(), true, true));

   			trx.commit();
   			trx = null;

   			if ( VERBOSE ) {
   				System.out.println("   completeWorkItem - OUT: "
   					+ MonitorInfo.newMonitorInfo(newWrkItem));
   			}
       }
       finally {
           if (trx != null) {
               trx.rollback();
 			}
		}
    }
    
     /**
     * Returns the history of this project.
      * @param	plan	the project plan
      * @param	sourceObjects	the sources to scan (optional)
      * @param	eventTypes	the events to report (optional)
      * @return	QueryResult <ProjMgmtEvent> of events
      * @exception	WTException	if the operation failed
      */
	@Override
	public QueryResult getProjectHistory(
			ProjectPlan plan, Vector sourceObjects, Vector eventTypes)
      throws WTException
  {
		if ( VERBOSE ) {
			System.out.println("=> ProjMonitorgetProjectHistory: "
				+ plan + ", source objects = " + sourceObjects
				+ ", event types = " + eventTypes);
		}

		// At least one of plan and sourceObjects is required. When both are null, a runtime
		// exception is thrown instead of querying every event.
		if ( plan == null && sourceObjects == null ) {
			throw new WTRuntimeException("Plan and objects can't be null at the same time");
		}

      QuerySpec qs = new QuerySpec(ProjMgmtEvent.class);
		ClassAttribute eventTimeAtt = new ClassAttribute(ProjMgmtEvent.class,
			"eventTime");
       OrderBy eventOrder = new OrderBy(eventTimeAtt, true);
		// Events are sorted by event time.
		qs.appendOrderBy(eventOrder, new int[] { 0 });

		if ( plan != null ) {
			qs.appendWhere(new SearchCondition(ProjMgmtEvent.class,
				"planRef.key",
          	"=",
				getOid(plan)), 0);
		}

		if ( sourceObjects != null ) {
			Enumeration i = sourceObjects.elements();
			// An empty source vector adds no condition, so only the plan filter applies.
			if ( i.hasMoreElements() ) {
				// AND is added only when a plan condition comes before it.
				if ( plan != null ) {
					qs.appendAnd();
				}
				qs.appendOpenParen();
				while (i.hasMoreElements()) {
            	ExecutionObject source = (ExecutionObject)i.nextElement();
					qs.appendWhere(new SearchCondition(ProjMgmtEvent.class,
						"sourceReference.key",
	            	"=",
						getOid(source)), 0);
            	// The source conditions are joined by OR inside one parenthesis, with no OR after
            	// the last one.
            	if (i.hasMoreElements()) {
                	qs.appendOr();
            	}
				}
            qs.appendCloseParen();
        }
		}

		if ( eventTypes != null ) {
			Enumeration i = eventTypes.elements();
			if ( i.hasMoreElements() ) {
				if ( plan != null || !sourceObjects.isEmpty() ) {
					qs.appendAnd();
				}
				qs.appendOpenParen();
				while (i.hasMoreElements()) {
					ProjectEventType et = (ProjectEventType)i.nextElement();
					qs.appendWhere(new SearchCondition(ProjMgmtEvent.class,
						"eventType",
						"=",
						et), 0);
					// The event type conditions are joined by OR, with no OR after the last one.
					if (i.hasMoreElements()) {
						qs.appendOr();
					}
				}
				qs.appendCloseParen();
			}
		}

      QueryResult qr = PersistenceHelper.manager.find(qs);

		if ( VERBOSE ) {
			System.out.println("   getProjectHistory - OUT: " + qr.size());
		}

      return qr;
  }

	/**
   	 * Returns all the subscriptions in this project.
   	 * Column 0 type wt.notify.ObjectSubscription
   	 * @param		plan	the plan to scan
   	 * @param		recipient	the subscriber (optional)
   	 * @return	QueryResult <ObjectSubscription>
   	 * @exception	WTException	if the operation fails
   	 */
 @Override
 public QueryResult getProjectSubscriptions(ProjectPlan plan, WTUser recipient)
    	throws WTException
    {
 		if ( VERBOSE ) {
 			System.out.println("=> ProjMonitor.getProjectSubscriptions "
 				+ plan.getName());
 		}

 		// get all the subscriptions related to the deliverables under
 		// the current plan.
 		QueryResult queryResult = getObjectSubscriptionsForContainedObjects(
 			plan, recipient, Deliverable.class, "planReference.key");

 		// get all the subscriptions related to the different objects in the
 		// current plan.
 		QueryResult objectSubscriptions = getObjectSubscriptionsForContainedObjects(
 			plan, recipient, ProjectNode.class, "planReference.key");

 		// get all the subscriptions related to the plan root node.
 		QueryResult planSubscription = getSubscriptions(plan, recipient);

 		// get all the three results into a single query
 		QueryResult finalResult = queryResult;
 		// finalResult is the same object as queryResult and is extended in place. Deliverable
 		// subscriptions come first, then node subscriptions, then plan subscriptions.
 		finalResult.append(objectSubscriptions.getObjectVectorIfc());
 		finalResult.append(planSubscription.getObjectVectorIfc());

 		if ( VERBOSE ) {
 			System.out.println("   getProjectSubscriptions - OUT: "
 				+ finalResult.size());
 		}

 		return finalResult;
    }

     /**
      * calculate the rolled up values (i.e. actuals) for this
      * ExecutionObject
      * @param   object the object to compute the values for
      * @return  MonitorInfo the rolled up values
      * @exception WTException if the operation fails
      */
     @Override
     public MonitorInfo getRolledUpValues(ExecutionObject object)
         throws WTException
     {
 		// these classes have no values to roll up
 		if(  object instanceof ProjectWorkItem ||
 			object instanceof ProjectProxy ||
 			 object instanceof Deliverable )
 		{
 			// Work items, proxies and deliverables always get a runtime exception instead of
 			// rolled-up values.
 			throw new WTRuntimeException("Can't roll up values for this object class: " + getOid(object));
 		}

 		return computeInfo(object, null, false);
     }
           
     /**
      * Returns an Enumeration of the principal references subscribed to
      * this ExecutionObject and the related event.
      * @param object the object to scan
      * @param event the event to consider
      * @return Enumeration of principal references
      * @exception WTException if operation fails
      */
	@Override
	public Enumeration getSubscribers(
			ExecutionObject object, ProjectEventType event) throws WTException
	{
		EnumeratorVector subs = new EnumeratorVector();

		// Recipients are looked up under the event key built from the project event type.
		Iterator i = NotificationHelper.manager
			.getNotificationSubscriptionRecipients(object, null,
				ProjMgmtServiceEvent.generateEventKey(event), null)
			.referenceIterator();
     	// Each reference is copied into a new EnumeratorVector, so the caller gets a separate
     	// enumeration.
     	while (i.hasNext()) {
			subs.add(i.next());
		}
		return subs;
     }
 
	/**
	 * Returns all the subscriptions of this object for this user.
	 * @param	object	the object to scan
	 * @param	user	the recipient
	 * @return QueryResult <ObjectSubscriptions>
	 * @exception	WTException	if the operation fails
	 */
	@Override
	public QueryResult getSubscriptions(ExecutionObject object, WTUser user)
		throws WTException
    {
 		return NotificationHelper.manager
 			.getNotificationSubscriptionsAsObjectSubscriptions(object, user, null, null);
    }

    /**
     * Returns true if the WTUser is the manager of this project.
     * @param plan the ExecutionPlan to scan
     * @param user the WTUser
     * @return boolean
     * @exception wt.util.WTException
     */
    @Override
    public boolean isManager(ProjectPlan plan, WTUser user)
       throws WTException
    {
 		if ( VERBOSE ) {
 			System.out.println("=> isManager: " + plan.getName());
 		}

 		boolean ok = false;
 		// Managers are inflated with access enforcement off. The finally block restores the
 		// earlier setting even if inflate throws.
 		boolean current = SessionServerHelper.manager.setAccessEnforced(false);

 		try {
 			Enumeration managers = plan.getManagers();
 			// The scan stops at the first matching manager. If there are no managers, the result
 			// is false.
 			while ( managers.hasMoreElements() ) {
 				if ( user.equals((WTUser)OrganizationServicesHelper.manager
 					.inflate((WTUser)managers.nextElement())) )
 				{
 					ok = true;
 					break;
 				}
 			}
 		} finally {
 			SessionServerHelper.manager.setAccessEnforced(current);
 		}

 		if ( VERBOSE ) {
 			System.out.println("   isManager - OUT: " + ok);
 		}
 		return ok;
    }

    /**
     * Remove a deliverable from an object's deliverables
     * @param obj the object whose deliverable list from which the deliverable is to be removed
     * @param deliv the deliverable that is to be removed
     * @return the object from which the deliverable was removed
     **/
    public DeliverableHolder removeDeliverable(DeliverableHolder obj, 
                                               Deliverable deliv) throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjMonitorService.removeDeliverable: " +
                getOid(obj) + ", deliverable = " + deliv.getName());
        // In linked-deliverable mode an activity holds at most one deliverable through its link,
        // so removal means unlinking, and only when deliv is that linked deliverable; any other
        // deliverable leaves the activity unchanged.
        checkEnabledNotClosed((ExecutionObject)obj);
        AccessControlHelper.manager.checkAccess(obj, AccessPermission.MODIFY);
        if (obj instanceof ProjectActivity && deliv.getPlan().getConfiguration().isLinkDeliverables())
        {
            Deliverable linked = ((ProjectActivity)obj).getLinkedDeliverable();
            if (getOid(deliv).equals(getOid(linked)))
                return ProjExecHelper.service.unlinkDeliverable((ProjectActivity)obj);
            else
            {
                if (VERBOSE)
                    System.out.println("   removeDeliverable - OUT: nothing to remove");
                return obj;
            }
        }
        // The transaction is set to null only after a successful commit, so the finally block
        // rolls back on any exception thrown before that point.
        Transaction trx = new Transaction();
        try 
        {
            trx.start();
            // Both sides are locked inside the transaction so that the link delete, the holder's
            // recomputed values and the deliverable's flag are written without concurrent edits.
            deliv = (Deliverable)ProjMgmtServerHelper.lock(deliv);
            obj = (DeliverableHolder)ProjMgmtServerHelper.lock(obj);
            // find the link
            QuerySpec qs = new QuerySpec(DeliverableLink.class);
			// This selects every link whose A side is this holder; the loop below picks the one
			// whose deliverable is deliv.
			SearchCondition sc = new SearchCondition(DeliverableLink.class, "roleAObjectRef.key", "=", getOid(obj));
            qs.appendWhere(sc, 0);
            QueryResult qr = PersistenceHelper.manager.find(qs);
            if (!qr.hasMoreElements() && VERBOSE)
                System.out.println("   no link to delete");
            boolean deleted = false;
            while (qr.hasMoreElements())
            {
                DeliverableLink link = (DeliverableLink)qr.nextElement();
                if (getOid(link.getDeliverable()).equals(getOid(deliv)))
                {
                    // The info is recomputed after the delete, so the deliverable no longer
                    // counts, while oldInfo is read from the holder's fields, which still hold the
                    // values from before the removal.
                    PersistenceHelper.manager.delete(link);
                    MonitorInfo newInfo = computeInfo((ExecutionObject)obj, deliv, false);
                    MonitorInfo oldInfo = MonitorInfo.newMonitorInfo((ExecutionObject)obj);
                    // The holder is saved, and the event and propagation are raised, only when the
                    // removal actually changed the monitored values.
                    if (!newInfo.equals(oldInfo))
                    {
                        obj = (DeliverableHolder)newInfo.setToObject((ExecutionObject)obj);
                        obj = (DeliverableHolder)PersistenceHelper.manager.save(obj);
                        ProjMgmtServerHelper.service.processProjMgmtEvent(null, (ExecutionObject)obj,
                                oldInfo);
                        propagateChange((ExecutionObject)obj, oldInfo);
                    }
                    Timestamp calculatedFinish = SchedulerHelper.computeFinish((ExecutionObject)obj, deliv);
                    Timestamp oldFinish = ((ExecutionObject)obj).getEstimatedFinishDate();
                    // A finish that differs at all is stored, but it is propagated only when
                    // sameTime reports a real difference, so a change within sameTime's tolerance
                    // is stored without rippling further.
                    if (!calculatedFinish.equals(oldFinish))
                    {
                        obj = (DeliverableHolder)SchedulerHelper.
                            setNewFinish((ExecutionObject)obj, calculatedFinish, null, false);
                        if (!ProjMonitorHelper.sameTime(calculatedFinish, oldFinish))
                        	SchedulerHelper.propagateFinishDate((ExecutionObject)obj, oldFinish);
                    }
                    // A deliverable that no other holder keeps becomes a project-level deliverable
                    // again instead of being left orphaned.
                    if (!isHeld(deliv))
                    {
                        deliv.setProjectDeliverable(true);
                        deliv = (Deliverable)PersistenceHelper.manager.save(deliv);
                    }
                    deleted = true;
                    // Only the first matching link is removed; if duplicates exist, they remain.
                    break;
                }
            }
            // qr.size() counts the links found before the delete, so 1 means the removed link was
            // the holder's last one and its hasDeliverables flag must be cleared.
            if (deleted && qr.size() == 1)
                if (obj instanceof ExecutionObject)
                {
                    ((ExecutionObject)obj).getConfiguration().setHasDeliverables(false);
                    obj = (DeliverableHolder)PersistenceHelper.manager.save(obj);
                }
            trx.commit();
            trx = null;
            if (VERBOSE)
                System.out.println("   removeDeliverable - OUT");
            return obj;
        }
        finally
        {
            if (trx != null)
                trx.rollback();
        }
    }
    
    /**
     * Overridable method to control the roll-up of planned start date
     * @param obj the object whose components are searched
     * @return the earliest time to start among the object's workflow components
     **/
    public Timestamp rollUpPlannedStart(ExecutionObject obj) throws WTException
    {
    	// Stays null when no workflow component has a time to start; callers get null rather than
    	// a default date.
    	Timestamp start = null;
    	Enumeration children = ProjMonitorServerHelper.getComponents(obj);
		WfExecutionObject child = null;
		Object fromDate = null, toDate = null;
		while (children.hasMoreElements())
		{
			Object comp = children.nextElement();
			// Components that are not workflow execution objects are ignored.
			if (comp instanceof WfExecutionObject)
			{
				// Keeps the earliest non-null time to start, replacing the current value whenever
				// it lies after a later component's time.
				if (((WfExecutionObject)comp).getTimeToStart() != null &&
						(start == null || ProjMonitorHelper.afterTime(start, ((WfExecutionObject)comp).getTimeToStart())))
				{	
					start = ((WfExecutionObject)comp).getTimeToStart();
					child = (WfExecutionObject)comp;
				}
			}
    	}
    	return start;	
    }

    /**
     * Roll values up from components of object and save.
     **/
   public ExecutionObject rollUpValues(ExecutionObject obj, ExecutionConfiguration config) throws WTException
    {
        if (VERBOSE)
        {
            System.out.println("=> ProjMonitor.rollUpValues " + obj.getName() + ": " +  
                MonitorInfo.newMonitorInfo(obj) + "\n      roll ups: status = " + 
                obj.getConfiguration().isRollUpStatus() + ", percent = " +  
                obj.getConfiguration().isRollUpPercentComplete() + ", finish = " +  
                obj.getConfiguration().isRollUpFinishDate() + ", work = " +  
                obj.getConfiguration().isRollUpWork() + ", cost = " + 
                obj.getConfiguration().isRollUpCost());
            if (config != null)
                System.out.println("      status = " + 
                    config.isRollUpStatus() + ", percent = " +  
                    config.isRollUpPercentComplete() + ", finish = " +  
                    config.isRollUpFinishDate() + ", work = " +  
                    config.isRollUpWork() + ", cost = " + config.isRollUpCost());
        }
        // Deliverables and work items have no components, so they are returned unchanged and
        // unsaved.
        if (obj instanceof Deliverable || obj instanceof ProjectWorkItem)
        {
            if (VERBOSE)
                System.out.println("   rollUpValues - OUT: " + getOid(obj));
            return obj;
        }
        if ( obj instanceof ProjectActivity &&
                !ProjMonitorServerHelper.getComponents(obj).hasMoreElements() )
        {
            if (VERBOSE)
                System.out.println("   rollUpValues - OUT: nothing to roll up for project activity");
            return obj;
        }
            
        // A null config means every roll-up is switched on. Each roll-up that is turned on first
        // passes its own state or access check, so a refused check aborts the whole call.
        ProjMonitorServerHelper.checkEnabled(obj);
        Transaction trx = new Transaction();
        try 
        {
            trx.start();
            obj = (ExecutionObject)ProjMgmtServerHelper.lock(obj);
            MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(obj);
            // if called to roll up values, we must be able to retrieve
            // and set the appropriate values
            if (config == null || config.isRollUpStatus())
            {
                checkManualOrRunning(obj);
                obj.getConfiguration().setRollUpStatus(true);
            }
            if (config == null || config.isRollUpPercentComplete())
            {
                // A completed object can only change its roll-up under closed-object access;
                // otherwise it must be manual or running.
                if (obj.getExecutionState().equals(ProjectState.COMPLETED))
                    checkClosedAccess(obj);
                else
                    checkManualOrRunning(obj);
                // Percent complete and work are always turned on together, whichever of the two
                // was requested.
                obj.getConfiguration().setRollUpPercentComplete(true);
                obj.getConfiguration().setRollUpWork(true);
            }
            if (config == null || config.isRollUpWork())
            {
                if (obj.getExecutionState().equals(ProjectState.COMPLETED))
                    checkClosedAccess(obj);
                else
                    ProjMonitorServerHelper.checkNotClosed(obj);
                obj.getConfiguration().setRollUpPercentComplete(true);
                obj.getConfiguration().setRollUpWork(true);
            }
            if (config == null || config.isRollUpCost())
                obj.getConfiguration().setRollUpCost(true);
            MonitorInfo newInfo = computeInfo(obj, null, false);
            if (VERBOSE)
                System.out.println("   newInfo: " + newInfo);
            // don't set to object unless something changed
            if (oldInfo.equals(newInfo))
            {
                if (VERBOSE)
                    System.out.println("   same info: just save the object");
                obj = (ExecutionObject)PersistenceHelper.manager.save(obj);
            }
            else
            {
                ExecutionObject newObj = newInfo.setToObject(obj);
                // Completion overrides the rolled-up numbers: a completed object is forced to 100
                // percent and its total work equals its performed work.
                if (newObj.getExecutionState().equals(ProjectState.COMPLETED))
                {
                    newObj.setPercentComplete(100);
                    newObj.setTotalWork(newObj.getPerformedWork());
                }
                obj = (ExecutionObject)PersistenceHelper.manager.save(newObj);
                // Manual objects adjust performed work; automatic objects that reach 100 percent
                // while running are completed here.
                if (ProjExecHelper.isManual(obj))
                    SchedulerHelper.processPerformedWork(obj, oldInfo, newInfo, true);
                else
                if (obj.getPercentComplete() == 100 && obj.getExecutionState().equals(ProjectState.RUNNING))
                    obj = completeExecObject(obj);
                ProjMgmtServerHelper.service.processProjMgmtEvent(null, obj, oldInfo);
                propagateChange(obj, oldInfo);
            }
            if (config == null || config.isRollUpFinishDate())
            {
                ProjMonitorServerHelper.checkNotClosed(obj);
                obj.getConfiguration().setRollUpFinishDate(true);
                // Saved before the old finish is read, so the roll-up finish flag is persisted
                // before the scheduler computes the new finish.
                obj = (ExecutionObject)PersistenceHelper.manager.save(obj);
                Timestamp oldFinish = obj.getEstimatedFinishDate();
                Timestamp calculatedFinish = SchedulerHelper.computeFinish(obj, null);
                if (!calculatedFinish.equals(oldFinish))
                {
                    obj = SchedulerHelper.setNewFinish(obj, calculatedFinish, null, false);
                    if (!ProjMonitorHelper.sameTime(calculatedFinish, oldFinish))
                    	SchedulerHelper.propagateFinishDate(obj, oldFinish);
                }
            }
            trx.commit();
            trx = null;
            if (VERBOSE)
                System.out.println("   rollUpValues - OUT: " + 
                    MonitorInfo.newMonitorInfo(obj) + 
                    "\n      roll ups: status = " + 
                    obj.getConfiguration().isRollUpStatus() + 
                    ", percent = " +  
                    obj.getConfiguration().isRollUpPercentComplete() + 
                    ", finish = " +  
                    obj.getConfiguration().isRollUpFinishDate() + 
                    ", work = " +  
                    obj.getConfiguration().isRollUpWork() + 
                    ", cost = " +  
                    obj.getConfiguration().isRollUpCost());
            return obj;
        }
        finally
        { 
            if (trx != null)
                trx.rollback();
        }
    }
    
    /**
     * Roll values up from components of object and save.
     **/
    public ExecutionObject rollUpValues(ExecutionObject obj) throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjMonitor.rollUpValues: '" + obj.getName() + "': " +  
                MonitorInfo.newMonitorInfo(obj) + "\n      roll ups: status = " + 
                obj.getConfiguration().isRollUpStatus() + ", percent = " +  
                obj.getConfiguration().isRollUpPercentComplete() + ", finish = " +  
                obj.getConfiguration().isRollUpFinishDate() + ", work = " +  
                obj.getConfiguration().isRollUpWork() + ", cost = " + 
                obj.getConfiguration().isRollUpCost());
        // Since && binds tighter than ||, an object is skipped when it is a deliverable or work
        // item, an activity whose plan does not create tasks, a defined activity or proxy, or any
        // completed or cancelled object.
        if (obj instanceof Deliverable || 
                obj instanceof ProjectWorkItem || 
                obj instanceof ProjectActivity 
                    && !obj.getPlan().getConfiguration().isCreateTask() ||
                obj instanceof ProjectActivity && 
                    obj.getExecutionState().equals(ProjectState.DEFINED) ||
                obj instanceof ProjectProxy && 
                    obj.getExecutionState().equals(ProjectState.DEFINED) ||
                obj.getExecutionState().equals(ProjectState.COMPLETED) ||
                obj.getExecutionState().equals(ProjectState.CANCELLED))
        {
            if (VERBOSE)
                System.out.println("   rollUpValues - OUT: nothing to roll up");
            return obj;
        }
        if ( obj instanceof ProjectActivity &&
                !ProjMonitorServerHelper.getComponents(obj).hasMoreElements() )
        {
            if (VERBOSE)
                System.out.println("   rollUpValues - OUT: nothing to roll up for project activity");
            return obj;
        }
        // Unlike the overload with a config, this one changes no roll-up flags and does no
        // finish-date handling; it only recomputes from the flags already set.
        ProjMonitorServerHelper.checkEnabled(obj);
        Transaction trx = new Transaction();
        try 
        {
            trx.start();
            obj = (ExecutionObject)ProjMgmtServerHelper.lock(obj);
            MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(obj);
            MonitorInfo newInfo = computeInfo(obj, null, true);
            if (VERBOSE)
                System.out.println("   newInfo: " + newInfo);
            // don't set to object unless something changed
            if (oldInfo.equals(newInfo))
            {
                if (VERBOSE)
                    System.out.println("   rollUpValues - OUT: same info");
                // The transaction is committed, not rolled back, even when nothing changed, which
                // ends it normally and releases the lock.
                trx.commit();
                trx = null;
                return obj;
            }
            ExecutionObject newObj = newInfo.setToObject(obj);
            obj = (ExecutionObject)PersistenceHelper.manager.save(newObj);
            if (ProjExecHelper.isManual(obj))
                SchedulerHelper.processPerformedWork(obj, oldInfo, newInfo, false);
            else
            if (obj.getPercentComplete() == 100 && obj.getExecutionState().equals(ProjectState.RUNNING))
                obj = completeExecObject(obj);
            ProjMgmtServerHelper.service.processProjMgmtEvent(null, obj, oldInfo);
            // Only a plan pushes its values on to its project; other objects are not propagated
            // from here.
            if (obj instanceof ProjectPlan)
                propagateToProject2((ProjectPlan)obj);
            trx.commit();
            trx = null;
            if (VERBOSE)
                System.out.println("   rollUpValues - OUT: " + 
                    MonitorInfo.newMonitorInfo(obj));
            return obj;
        }
        finally
        { 
            if (trx != null)
                trx.rollback();
        }
    }
    
    /**
     * Create a notification subscription for projet management events relative to an object.
     * @param obj the object for which events are to be communicated
     * @param event the event for which subscribers are to be notified
     * @param subscribers the notification subscribers to be notified when the event occurs
     * @param sub a String for a notification subscription
     **/
    public void subscribe(ExecutionObject obj, ProjectEventType event, Vector subscribers, 
                          String sub) throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjMonitorService.subscribe: " + obj.getName() +
                "\n    event = " + event + 
                "\n    subscribers = " + getSubscriberString(subscribers) +
                "\n    msg = " + sub);
        // The plain form creates the subscription with no body, subject or type.
        ProjectNotification.createSubscription
            (obj, event, subscribers, sub, null, null, null);
        if (VERBOSE)
            System.out.println("   subscribe - OUT");
    }
    
    /**
     * Remove a specific notification subscription from for projet management events relative to an object.
     * @param obj the object for which events are to be communicated
     * @param event the event for which subscribers are to be notified
     * @param subscribers the notification subscribers to be notified when the event occurs
     **/
    public void unsubscribe(ExecutionObject obj, ProjectEventType event, 
                            Vector subscribers) throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjMonitorService.unsubscribe: " + obj.getName() +  
                ", event = " + event +
                ", subscribers = " + subscribers);
		Collection subs = NotificationHelper.manager.getNotificationSubscriptions
                (ObjectReference.newObjectReference(obj), null,
                ProjMgmtServiceEvent.generateEventKey(event));
		// The count printed below is the number of matching subscriptions found, not the number of
		// subscribers removed.
		if (!subs.isEmpty())
			NotificationHelper.manager.unsubscribe(subs, subscribers, true);
		if (VERBOSE)
		{
		    System.out.println("   unsubscribe - OUT: " + subs.size());
		}
    }

    /**
     * Create a notification subscription for projet management events relative to an object.
     * @param obj the object for which events are to be communicated
     * @param event the event for which subscribers are to be notified
     * @param subscribers the notification subscribers to be notified when the event occurs
     * @param sub a String for a notification subscription
     **/
    public void subscribe(ExecutionObject obj, ProjectEventType event, Vector subscribers, 
                          String sub, String body, String subject, String type) throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjMonitorService.subscribe: " + obj.getName() +
                "\n    event = " + event + 
                "\n    subscribers = " + getSubscriberString(subscribers) +
                "\n    msg = " + sub);
        ProjectNotification.createSubscription
            (obj, event, subscribers, sub, body, subject, type);
        if (VERBOSE)
            System.out.println("   subscribe - OUT");
    }
    
    /**
     * Remove a specific notification subscription from for projet management events relative to an object.
     * @param obj the object for which events are to be communicated
     * @param event the event for which subscribers are to be notified
     * @param subscribers the notification subscribers to be notified when the event occurs
     * @param sub a String for a notification subscription
     **/
    public void unsubscribe(ExecutionObject obj, ProjectEventType event, 
                            Vector subscribers, String sub, String body, 
                            String subject, String type) throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjMonitorService.unsubscribe: " + obj.getName() +  
                ", event = " + event +
                ", subscribers = " + subscribers);
		ProjectNotification.unsubscribe(obj, event, subscribers, sub, body, subject, type);
		if (VERBOSE)
		    System.out.println("   unsubscribe - OUT: ");
    }

    /**
     * Clean up after deletion by removing deliverable links as appropriate
     * and propagating the status change.
     * @param obj the object that is being deleted
     **/
    public void propagateDeletion(ExecutionObject obj) throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjMonitorService.propagateDeletion: " + obj.getName());
        // Access checks are switched off so that links and deliverables the caller cannot modify
        // are still cleaned up; the previous setting is restored in finally.
        boolean enforce = wt.session.SessionServerHelper.manager.setAccessEnforced(false);
        try 
        {
	        // A defined holder has its links left in place; every other state removes its
	        // deliverable links. Status propagation below runs in every state.
	        if (!obj.getExecutionState().equals(ProjectState.DEFINED))
	            if (obj instanceof DeliverableHolder)
	            {
                    Enumeration links = PersistenceHelper.manager.navigate
                            ((DeliverableHolder)obj, "deliverable", 
                        			DeliverableLink.class, false);
	                while (links.hasMoreElements())
	                {
	                    DeliverableLink link = (DeliverableLink)links.nextElement();
	    	            Deliverable deliv = link.getDeliverable();
	    	            PersistenceHelper.manager.delete(link);
	    	            // A deliverable that no remaining holder keeps is reset to defined.
	    	            if (!isHeld(deliv))
	    	            {
	    		            deliv = (Deliverable)ProjMgmtServerHelper.lock(deliv);
				            deliv.setExecutionState(ProjectState.DEFINED);
	    		            deliv = (Deliverable)PersistenceHelper.manager.save(deliv);
	    		        }
	                }
	            }
            propagateStatusAfterRemoval(obj);
        }
        finally
        {
            wt.session.SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        if (VERBOSE)
            System.out.println("   propagateDeletion - OUT");
    }

    /**
     * Method to delete the ProjMgmtEvents corresponding to the oids passed in.
     * 
     * @param _nutToDelete the plan ids, as strings
     * @throws WTException
     */
	public void deleteContainedObjects(ArrayList _nutToDelete) throws WTException
	{
		// Each element must be a String holding a decimal plan id, else the cast or parse throws;
		// for example "1001" and "1002" become 1001L and 1002L in the IN list.
		Object[] nutList = _nutToDelete.toArray();
		long[] nutsToDeleteArray = new long[nutList.length];
		
		int i = 0;
		for(Object obj : nutList )
		{
			// The element is read by index through i; the loop variable is not used.
			nutsToDeleteArray[i] = Long.valueOf((String)nutList[i]);
			i++;
		}
		
    	WTHashSet deleted = new WTHashSet();
    	QueryResult qr = null;
    	ClassAttribute ca = new ClassAttribute(ProjMgmtEvent.class,"planRef.key.id");
    	QuerySpec qs = new QuerySpec(ProjMgmtEvent.class);

    	SearchCondition sc = new SearchCondition(ca , "IN",new ArrayExpression((nutsToDeleteArray)));
    	qs.appendWhere(sc, 0);
		qr = PersistenceHelper.manager.find(qs);
		while(qr.hasMoreElements())
		{
			deleted.add( (Persistable) qr.nextElement() );
		}
		// All matching events are removed in one batch call, and only when at least one was found.
		if(deleted.size() > 0)
    	PersistenceServerHelper.manager.remove(deleted);
	}
    /**
     * Method to delete the ProjMgmtEvents associated with the plan passed in.
     * 
     * @param plan the plan whose events are removed
     * @throws WTException
     */
	public void deleteContainedObjects(ProjectPlan plan) throws WTException {
		{
        	// remove events
            QuerySpec qs = new QuerySpec(ProjMgmtEvent.class);
		    SearchCondition sc = new SearchCondition(
		        		ProjMgmtEvent.class, "planRef.key", "=", 
		        		getOid(plan));
            qs.appendWhere(sc, 0);
            QueryResult qr = PersistenceHelper.manager.find(qs);
            while (qr.hasMoreElements())
            {
            	Persistable event = (Persistable)qr.nextElement();
                // Events are removed one at a time as they are read.
                PersistenceServerHelper.manager.remove(event);
            }
        }	
	}

    /**
     * Process the object's deadline now if it has passed, otherwise queue it
     * for processing at the deadline.
     * @param obj the object whose deadline is processed
     **/
    public void queueDeadline(ExecutionObject obj) throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjMonitorService.queueDeadline, exec_obj = " 
            		+ obj.getName() + ", deadline = " + obj.getDeadline());
        Timestamp deadline = obj.getDeadline();
        // An object without a deadline is neither processed nor queued.
        if (deadline == null)
        {
            if (VERBOSE)
                System.out.println("   queueDeadline - OUT: no deadline");
            return;
        }
        Transaction trx = new Transaction();
        // Access checks are switched off for the work in this transaction; the previous setting is
        // restored after any rollback.
        boolean enforce = wt.session.SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            trx.start();
            // A deadline that has already passed is processed at once inside this transaction; a
            // future one is queued to run at the deadline.
            if (inThePast(deadline))
                processDeadline(getOid(obj), deadline);
            else
            {
                // The parameter classes must match the processDeadline signature, which the queue
                // calls by name on this class as the administrator.
                Class[] paramClasses = new Class[] { ObjectIdentifier.class, Timestamp.class };
                Object[] paramValues = new Object[] { getOid(obj), deadline };
                getScheduleQueue().addEntry
                    (wt.session.SessionHelper.manager.getAdministrator(),
                     "processDeadline", CLASSNAME, paramClasses, paramValues, deadline);
            }
            trx.commit();
            trx = null;
        }
        finally
        {
            if (trx != null)
                trx.rollback();
            wt.session.SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        if (VERBOSE)
            System.out.println("   queueDeadline - OUT");
    }


    @Override
    public void queueTimeToDeadline(ExecutionObject exec_obj) throws WTException {
        if (VERBOSE)
            System.out.println("=> ProjMonitorService.queueTimeToDeadline, exec_obj = " + exec_obj.getName());

        // compute Time to Deadline
        Timestamp timeToDeadline = ProjMonitorServerHelper.computeTimeToDeadline(exec_obj);
        // Nothing is scheduled when no time to deadline can be computed. This return happens
        // before any transaction is started or access setting is changed.
        if (timeToDeadline == null) {
            if (VERBOSE) System.out.println("   queueTimeToDeadline - OUT: no time to deadline");
            return;
        }
        if (VERBOSE) System.out.println("   time To Deadline = " + timeToDeadline);

        Transaction trx = new Transaction();
        // Access enforcement is turned off so the processing and queue work are not limited by the
        // caller's access rights. The previous setting is restored in finally whatever the
        // outcome.
        boolean old = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();

            // add the time to deadline trigger
            if (inThePast(timeToDeadline)) {
                // A timestamp already in the past is processed at once inside this transaction.
                // Otherwise an entry is scheduled on the schedule queue to run at that timestamp.
                processTimeToDeadline(getOid(exec_obj), timeToDeadline);
            }
            else {
                Class[] parameterTypes = {ObjectIdentifier.class, Timestamp.class};
                Object[] parameters = {getOid(exec_obj), timeToDeadline};
                getScheduleQueue().addEntry(SessionHelper.manager.getAdministrator(), "processTimeToDeadline", CLASSNAME, parameterTypes, parameters, timeToDeadline);
            }

            trx.commit();
            // Clearing trx after commit means the finally block rolls back only when an exception
            // escaped before the commit.
            trx = null;
        }
        finally {
            if (trx != null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(old);
        }
        if (VERBOSE) System.out.println("   queueTimeToDeadline - OUT");
    }

  
    @Override
    public void queueTimePastDeadline(ExecutionObject exec_obj) throws WTException {
        if (VERBOSE)
            System.out.println("=> ProjMonitorService.queueTimePastDeadline, exec_obj = " + exec_obj.getName());

        // compute Time past Deadline
        Timestamp timePastDeadline = ProjMonitorServerHelper.computeTimePastDeadline(exec_obj);

        if (timePastDeadline == null) {
            if (VERBOSE) System.out.println("   queueTimePastDeadline - OUT: no time past deadline");
            return;
        }
        if (VERBOSE) System.out.println("   time Past Deadline = " + timePastDeadline);

        Transaction trx = new Transaction();
        boolean old = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();

            // add the time past deadline trigger
            if (inThePast(timePastDeadline)) {
                // Same rule as in queueTimeToDeadline: a past timestamp is processed immediately
                // and a future one is scheduled for that time.
                processTimePastDeadline(getOid(exec_obj), timePastDeadline);
            }
            else {
                Class[] parameterTypes = {ObjectIdentifier.class, Timestamp.class};
                Object[] parameters = {getOid(exec_obj), timePastDeadline};
                getScheduleQueue().addEntry(SessionHelper.manager.getAdministrator(), "processTimePastDeadline", CLASSNAME, parameterTypes, parameters, timePastDeadline);
            }

            trx.commit();
            trx = null;
        }
        finally {
            if (trx != null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(old);
        }
        if (VERBOSE) System.out.println("   queueTimePastDeadline - OUT");
    }

    

    /**
     * Checks whether an objects has an history.
     *
     * @param   subject         the object to check
     * @return  true, if subject has history, otherwise - false
     */
    @Override
    public boolean hasHistory(ExecutionObject subject) throws WTException {
        if (VERBOSE) System.out.println("=> ProjMonitorhasHistory: " + subject.getName());

        QuerySpec query = new QuerySpec(ProjMgmtEvent.class);
        query.appendWhere(new SearchCondition(ProjMgmtEvent.class,
                "sourceReference.key", "=", getOid(subject)), 0);
        // True when at least one ProjMgmtEvent has this subject as its source reference. The query
        // result is only checked for being non-empty.
        boolean retVal = PersistenceHelper.manager.find(query).size() > 0;

        if (VERBOSE) System.out.println("   hasHistory - OUT: " + retVal);
        return retVal;
    }

    /**
     * Propagates the monitor info change.
     * @param   object         the changed object (holder)
     * @param   oldInfo        the old monitoring info of the changed object
     * @exception               WTException         thrown by the internal methods
     */
    @Override
    public void propagateChange(ExecutionObject object, MonitorInfo oldInfo) throws WTException {
        // Returns early only when oldInfo is non-null and equal to the object's current info, so a
        // null oldInfo always propagates. Callers pass null to force propagation.
        if (VERBOSE) System.out.println("=> ProjMonitorService.propagateChange: " + object.getName()
                + "\n      current: " + MonitorInfo.newMonitorInfo(object)
                + "\n      old: " + oldInfo);

        // nothing to propagate if the info did not change
        if (oldInfo != null && oldInfo.equals(MonitorInfo.newMonitorInfo(object))) {
            if (VERBOSE) System.out.println("   propagateChange - OUT: no change");
            return;
        }

        // USE_QUEUE chooses between propagating synchronously in the caller's transaction and
        // adding an asynchronous entry to the propagation queue.
        if (!USE_QUEUE) {
            propagateInfo(object, oldInfo);
        }
        else {
            // add the propagation work to the propagation queue
            // use queue - call the propagation in async mode
            ProcessingQueue queue = getPropagationQueue();
            Class[] parameterTypes = {ObjectIdentifier.class, MonitorInfo.class};
            Object[] parameters = {getOid(object), oldInfo};
            boolean old = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                // Access enforcement is off only while the entry is added. The entry is owned by
                // the administrator and carries the object identifier, not the object itself.
                queue.addEntry(SessionHelper.manager.getAdministrator(), "propagateInfo", CLASSNAME, parameterTypes, parameters);
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(old);
            }
        }
        if (VERBOSE) System.out.println("   propagateChange - OUT");
    }


    /**
     * Propagates the status (progress, deadline, etc.) of an execution object
     * after changing its holder.
     * @param   changedObject   the object whose holder links are removed
     * @exception               WTException         thrown by the internal methods
     */
    @Override
    public void propagateStatusAfterRemoval(ExecutionObject changedObject) throws WTException {
        if (VERBOSE) System.out.println("=> propagateStatusAfterRemoval: " + changedObject.getName());

        Transaction trx = new Transaction();
        boolean old = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();
            // Holder links are deleted before any holder is recomputed. The enumeration yields the
            // holders that must be updated.
            Enumeration holders = deleteHolderLinks(changedObject);
            MonitorInfo changedInfo = MonitorInfo.newMonitorInfo(changedObject);
            Timestamp oldFinish = changedObject.getEstimatedFinishDate();

            ExecutionObject holder;
            MonitorInfo holderInfo;
            Timestamp oldHolderFinish;
            while (holders.hasMoreElements()) {
                holder = (ExecutionObject) holders.nextElement();
                holderInfo = MonitorInfo.newMonitorInfo(holder);
                // Captured before the holder is locked or saved, so the finish comparison below
                // uses the holder's finish from before this removal.
                oldHolderFinish = holder.getEstimatedFinishDate();

                // check if info propagation should be performed
                if (!isPropagateInfo(holder, changedObject, changedInfo, true)) {
                    if (VERBOSE) System.out.println("   * don't propagate info: " + holder.getName());
                }
                else {
                    MonitorInfo newHolderInfo = computeInfo(holder, changedObject, false);

                    if (VERBOSE) System.out.println("   * propagate info: holder = " + holder.getName()
                            + "\n      info = " + holderInfo
                            + "\n      new info = " + newHolderInfo);

                    // update the holder's status
                    // construct the new monitoring info and save the parent
                    holder = (ExecutionObject) ProjMgmtServerHelper.lock(holder);
                    // The holder is locked before the new info is written into it and saved.
                    // holderInfo, taken before the update, is passed as the old info so the event
                    // and the recursive propagateChange compare against the pre-update state.
                    newHolderInfo.setToObject(holder);
                    holder = (ExecutionObject) PersistenceHelper.manager.save(holder);

                    // process the event (e.g. notification)
                    ProjMgmtServerHelper.service.processProjMgmtEvent(null, holder, holderInfo);

                    // propagate the change again
                    propagateChange(holder, holderInfo);
                }

                // check if finishDate propagation should be performed
                if (!SchedulerHelper.isPropagateFinish(holder, changedObject, oldFinish, true)) {
                    if (VERBOSE) System.out.println("   * don't propagate finish: " + holder.getName());
                }
                else {
                    // check the new parent's finish
                    Timestamp newParentFinish = SchedulerHelper.computeFinish(holder, changedObject);

                    // set the new finish date to the parent and propagate its finish
                    if (!ProjMonitorHelper.sameTime(newParentFinish, oldHolderFinish)) {
                        if (VERBOSE) System.out.println("   * propagate finish: holder = " + holder.getName()
                                + ", new finish = " + newParentFinish);

                        // lock the parent and update its finish
                        holder = (ExecutionObject) ProjMgmtServerHelper.lock(holder);
                        holder = SchedulerHelper.setNewFinish(holder, newParentFinish, null, false);

                        // propagate the finish of the parent
                        if (!ProjMonitorHelper.sameTime(newParentFinish, oldFinish)) {
                            SchedulerHelper.propagateFinishDate(holder, oldHolderFinish);
                        }
                    }
                }
            }

            trx.commit();
            trx = null;
            if (VERBOSE) System.out.println("   propagateStatusAfterRemoval - OUT");

        } finally {
            if (trx != null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(old);
        }
    }



    /**
     * Propagates the new state of the object to the parent.
     * @param   object          the node changed its state
     * @exception               WTException         thrown by the internal methods
     * @exception               WTPropertyVetoException  thrown by the internal methods
     */
    @Override
    public void propagateNewState(ExecutionObject object, ProjectState oldState)
        throws WTException, WTPropertyVetoException {
        if (VERBOSE) System.out.println("=> ProjMonitorService.propagateNewState: " + object.getName() + ", old state = " + oldState);

        // Deliverables and milestones return before either branch, so their state change is
        // neither propagated nor queued.
        if (object instanceof Deliverable || object instanceof Milestone) {
            if (VERBOSE) System.out.println("   propagateNewState - OUT: deliverable/milestone (nothing to propagate to)");
            return;
        }

        if (!USE_QUEUE) {
            propagateState(object, oldState);
        }
        else {
            // add the propagation work to the propagation queue
            // use queue - call the propagation in async mode
            ProcessingQueue queue = getPropagationQueue();
            Class[] parameterTypes = {ObjectIdentifier.class, ProjectState.class};
            Object[] parameters = {getOid(object), oldState};
            boolean old = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                queue.addEntry(SessionHelper.manager.getAdministrator(), "propagateState", CLASSNAME, parameterTypes, parameters);
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(old);
            }
        }
        if (VERBOSE) System.out.println("   propagateNewState - OUT");
    }


    /**
     * Propagates the progress (estimated finish, completion status, health status) to the root node
     * that could be a link to a Project2 server object.
     * @param   clientPlan      the computed project plan (client instance)
     * @exception               WTException         thrown by the internal methods
     */
    @Override
    public Project2 propagateToProject2(ProjectPlan clientPlan) throws WTException {
        if (VERBOSE) System.out.println("=> ProjMonitorService.propagateToProject2: " + clientPlan.getName());

        Project2 project = null;
        boolean old = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // A plan without a project link returns null and nothing is saved.
            project = clientPlan.getProject();

            // check if the project2 link exists
            if (project != null) {
                // The project is locked before any setter is called. It is saved, and the plan
                // mapping refreshed, only when at least one value differed.
                project = (Project2) ProjMgmtServerHelper.lock(project);
                boolean changed = false;

                if (!equals(clientPlan.getHealthStatus(), project.getHealthStatus())) {
                    project.setHealthStatus(clientPlan.getHealthStatus());

                    // The status description is copied only when the health status itself changed,
                    // and only if PROPAGATE_STATUS_DESCRIPTION is set.
                    if (PROPAGATE_STATUS_DESCRIPTION) {
                        project.setStatusDescription(clientPlan.getStatusDescription());
                    }

                    changed = true;
                }

                if (clientPlan.getPercentComplete() != project.getCompletionStatus()) {
                    project.setCompletionStatus(clientPlan.getPercentComplete());
                    changed = true;
                }

                // Null-safe comparison. A non-null plan finish that differs is copied, and so is a
                // null plan finish over a non-null project end date. Both null leaves the project
                // unchanged.
                if ((clientPlan.getEstimatedFinishDate() != null && !clientPlan.getEstimatedFinishDate().equals(project.getEstimatedEndDate()))
                        || (clientPlan.getEstimatedFinishDate() == null && project.getEstimatedEndDate() != null)) {
                    project.setEstimatedEndDate(clientPlan.getEstimatedFinishDate());
                    changed = true;                    
                }

                if (!equals(clientPlan.getRiskValue(), project.getRiskValue())) {
                    project.setRiskValue(clientPlan.getRiskValue());
                    changed = true;
                }

                // The risk description is copied only when PROPAGATE_STATUS_DESCRIPTION is set,
                // independently of the health status.
                if (!equals(clientPlan.getRiskDescription(), project.getRiskDescription()) && PROPAGATE_STATUS_DESCRIPTION) {
                    project.setRiskDescription(clientPlan.getRiskDescription());
                    changed = true;
                }

                // save the project if some of its progress data have changed
                if (changed) {
                    project = (Project2) PersistenceHelper.manager.save(project);

                    // modify the mapping in the static mapping project plan - project2
                    StandardProjExecService.projectPlanMap.put(project, clientPlan);
                }
            }
        }
        catch (WTPropertyVetoException e) {
              throw new WTException(e);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(old);
        }
        if (VERBOSE) System.out.println("   propagateToProject2 - OUT");
        return project;
    }



     /**
      * Performs the actions after the execution object changes its state.
      * @param   node            changed activity
      * @param   transition      the transition fired
      * @param   oldState        the current project state (before firing the transition)
      * @exception               WTException         thrown by the internal methods
      */
    @Override
    public ProjectNode propagateStateChange(ProjectNode node, WfTransition transition, ProjectState oldState) throws WTException {
        if (VERBOSE) System.out.println("=> propagateStateChange: " + node.getName()
                + ", transition = " + transition + ", old state = " + oldState + "\n      info = " + MonitorInfo.newMonitorInfo(node));

        Transaction trx = new Transaction();
        // Unlike the queueing and removal methods, this method leaves access enforcement as the
        // caller set it.
        try {
            trx.start();

            // 0. lock the node
            ProjectNode lockedNode = (ProjectNode) ProjMgmtServerHelper.lock(node);
            // The locked copy replaces node so all later setters and saves act on it.
            node = lockedNode;

            // The incoming connector, when present, is enabled and saved for every transition
            // handled here.
            WfConnector connector = node.getInConnector();
            if (connector != null) {
                connector.changeState(WfConnectorAction.ENABLE);
                 PersistenceHelper.manager.save(connector);
            }
            


            // 0. process the new state
            ProjMonitorServerHelper.service.propagateNewState(node, oldState);

            // Only one branch of this else-if chain runs per call, chosen by the transition and,
            // for START, by the old state. START from any state other than COMPLETED, CANCELLED or
            // DEFINED runs none of them. propagateNewState has already run before this point, and
            // every path still reaches the STATE_CHANGE event below.
            if (transition.equals(WfTransition.TERMINATE) || transition.equals(WfTransition.ABORT)) {
                // Pending processDeadline entries are removed so no deadline processing follows a
                // terminated or aborted node. The later propagateChange with null old info
                // bypasses the no-change check, so the health status is always pushed up before
                // the finish date is propagated.
                deletePreviousEntries("processDeadline", node);

                // set the health to Unavailable
                if (!node.getHealthStatus().equals(ProjectHealthStatus.UNAVAILABLE)) {
                    node.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
                    node = (ProjectNode) PersistenceHelper.manager.save(node);
                }

                // propagate the health status
                propagateChange(node, null);

                // propagate finish date
                SchedulerHelper.propagateFinishDate(node, null);
            }


            // 1. restarted after completion - reset the percent complete
            else if (transition.equals(WfTransition.START) && oldState.equals(ProjectState.COMPLETED)) {
                // Restarting a completed node resets percent complete to 0 while its total work is
                // kept.
                node = (ProjectNode) changePercentComplete(node, 0, node.getTotalWork());
            }


            else if (transition.equals(WfTransition.RESET) && node instanceof ProjectActivity) {
                // RESET applies only to project activities. Percent, performed work and current
                // work cost all return to zero, and the change is propagated against the pre-reset
                // snapshot.
                ProjectActivity projectActivity = (ProjectActivity) node;
                MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(projectActivity);

                // reset the data
                projectActivity.setPercentComplete(0);
                projectActivity.setPerformedWork(new Work(0.0));
                projectActivity.setCurrentWorkCost(new Currency(0.0));

                // propagate the changes
                projectActivity = (ProjectActivity) PersistenceHelper.manager.save(projectActivity);
                propagateChange(projectActivity, oldInfo);
            }


            else if (transition.equals(WfTransition.START) && oldState.equals(ProjectState.CANCELLED)) {
                // Passing null as the old info bypasses the no-change check in propagateChange, so
                // the node's current info is always propagated after leaving CANCELLED.
                propagateChange(node, null);
            }


            // 2. deadline - delete the old entries
            else if (transition.equals(WfTransition.SUSPEND)) {
                // delete old entries
                deletePreviousEntries("processDeadline", node);
            }

            // 3. deadline - read the deadline and duration, schedule the time to deadline
            else if (transition.equals(WfTransition.RESUME)) {
               // deadline monitoring
               ProjMonitorServerHelper.service.queueDeadline(node);
               // time to deadline monitoring
               ProjMonitorServerHelper.service.queueTimeToDeadline(node);
               // time past deadline monitoring
               ProjMonitorServerHelper.service.queueTimePastDeadline(node);
            }

            
            // 4. deadline - create the subscription
            // create subscriptions
            // need to schedule the activity for processing
            else if (transition.equals(WfTransition.START) && oldState.equals(ProjectState.DEFINED)) {
                // Starting from DEFINED creates the default subscriptions and queues all three
                // deadline monitors, as RESUME does.
                node = (ProjectNode) ProjectNotification.createDefaultSubscriptions(node);

                // read the deadline and duration, schedule the time to deadline
               // deadline monitoring
               ProjMonitorServerHelper.service.queueDeadline(node);
               // time to deadline monitoring
               ProjMonitorServerHelper.service.queueTimeToDeadline(node);
               // time past deadline monitoring
               ProjMonitorServerHelper.service.queueTimePastDeadline(node);

               // check the status
               if (node instanceof WfExecutionObject) {
                   // save the old info
                   MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(node);

                   // compute the total work cost (activity) and save the node
                   if (node instanceof ProjectActivity) {
                       // Only activities get an initial work cost and a deliverable sync. The cost
                       // is propagated only when it differs from the pre-start snapshot.
                       node.setCurrentWorkCost(ProjResourceServerHelper.service.computeInitialWorkCost((ProjectActivity) node));
                       node = (ProjectNode) PersistenceHelper.manager.save(node);

                       // synch the deliverable
                       synchDeliverable((ProjectActivity) node);
                   }

                   // fire the events and propagate total work cost and current work cost
                   if (!ProjMonitorHelper.sameCurrency(node.getCurrentWorkCost(), oldInfo.getCurrentWorkCost())) {
                       propagateChange(node, oldInfo);
                   }
                   
                   // propagate start and finish
                   Timestamp currentStart = new Timestamp(System.currentTimeMillis());
                   Timestamp startDate = getTimeToStart(node);

                   // A node without a start time fails the whole transition with a runtime
                   // exception, so the transaction is rolled back.
                   if (startDate == null) {
                       throw new WTRuntimeException("Time to start null in " + node.getName());
                   }
                   //start
                   if (isStartComputed(node) || ProjMonitorHelper.afterTime(currentStart, startDate)) {
                       Timestamp oldFinish = node.getEstimatedFinishDate();

                       // set the new finish date and propagate it to the activity
                       node = (ProjectNode) SchedulerHelper.setNewFinish(node, null, startDate, false);

                       // propagate the new finish date up to the root
                       if (!ProjMonitorHelper.sameTime(node.getEstimatedFinishDate(), oldFinish)) {
                           SchedulerHelper.propagateFinishDate(node, oldFinish);
                       }
                   }

               }
            }

            // 5. monitoring - delete the old entries, set the health status unavailable
            //  propagate the new state, percentage data and info to the parent if any
            // create Summary Event entry
            else if (transition.equals(WfTransition.COMPLETE)) {
                // Assigned activities do not contribute to the complete summary event; all other
                // nodes do.
                if (!(node instanceof WfAssignedActivity))
                    CompleteSummaryEvent.getSummaryEvent().contribute(node);

                // delete entries from the scheduling queue
                deletePreviousEntries("processDeadline", node);

                // create the monitor info for the old execution object
                MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(node);
                boolean healthChanged = false, completionChanged = false;

                // set the health to Unavailable
                if (!node.getHealthStatus().equals(ProjectHealthStatus.UNAVAILABLE)) {
                    node.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
                    healthChanged = true;
                }

                // if state is completed, set percent_complete = 100
                // propagate the percent change to the parent
                if (transition.equals(WfTransition.COMPLETE) && node.getPercentComplete() != 100) {
                    node.setPercentComplete(100);

                    // set performed work = total work (if not set)
                    if (node.getPerformedWork().doubleValue() == 0) {
                        node.setPerformedWork(node.getTotalWork());
                    }
                    else {
                        // set the total work to be equal to performed work
                        node.setTotalWork(node.getPerformedWork());
                    }

                    completionChanged = true;
                }

                // propagate the health and progress
                if (healthChanged || completionChanged) {
                    // The node is saved once for both changes, and propagation runs only when at
                    // least one of them actually changed.
                    node = (ProjectNode) PersistenceHelper.manager.save(node);
                    propagateChange(node, oldInfo);
                }

                // process the event
                if (completionChanged) {
                    // PERCENT_CHANGE is fired only when percent complete was raised to 100 here,
                    // not for a health-only change.
                    ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.PERCENT_CHANGE, node, oldInfo);
                }
            }

            // 6. propagate the event
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.STATE_CHANGE, node, oldState);

            trx.commit();
            trx = null;
        }
        catch(WTPropertyVetoException e) {
              throw new WTException(e);
        }
        finally {
            if (trx != null) trx.rollback();
        }
        if (VERBOSE) System.out.println("   propagateStateChange - OUT");
        return node;
    }


    /**
     * Propagates the removal of a node to its holders.
     * @param   node            the removed node
     * @exception               WTException          thrown by the internal methods
     */
    @Override
    public void propagateRemoval(ProjectNode node) throws WTException {
        if (VERBOSE || VERBOSE_SCHEDULE) System.out.println("=> ProjMonitorService.propagateRemoval: " + node.getName());

        Transaction trx = new Transaction();
        boolean old = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();

            // get the remaining holders and delete the old links
            Enumeration holders = deleteHolderLinks(node);
            // As in propagateStatusAfterRemoval, links are deleted first and the removed node's
            // info and finish are read afterwards. Each holder's info and finish are then updated
            // inside the same transaction.
            MonitorInfo changedInfo = MonitorInfo.newMonitorInfo(node);
            Timestamp oldFinish = node.getEstimatedFinishDate();

            ExecutionObject holder;
            MonitorInfo holderInfo;
            while (holders.hasMoreElements()) {
                holder = (ExecutionObject) holders.nextElement();
                holderInfo = MonitorInfo.newMonitorInfo(holder);

                // check if info propagation should be performed
                if (!isPropagateInfo(holder, node, changedInfo, true)) {
                    if (VERBOSE) System.out.println("   * don't propagate info: " + holder.getName());
                }
                else {
                    MonitorInfo newHolderInfo = computeInfo(holder, node, false);

                    if (VERBOSE) System.out.println("   * propagate: holder = " + holder.getName()
                            + "\n      info = " + holderInfo
                            + "\n      new info = " + newHolderInfo);

                    // update the holder's status, construct the new monitoring info and save the parent
                    holder = (ExecutionObject) ProjMgmtServerHelper.lock(holder);
                    newHolderInfo.setToObject(holder);
                    holder = (ExecutionObject) PersistenceHelper.manager.save(holder);

                    // process the event (e.g. notification)
                    ProjMgmtServerHelper.service.processProjMgmtEvent(null, holder, holderInfo);

                    // propagate the change again
                    propagateChange(holder, holderInfo);
                }

                // check if finishDate propagation should be performed
                // check the new parent's finish
                if (!SchedulerHelper.isPropagateFinish(holder, node, oldFinish, true)) {
                    if (VERBOSE || VERBOSE_SCHEDULE) System.out.println("   * don't propagate finish: " + holder.getName());
                }
                else {
                    Timestamp newParentFinish = SchedulerHelper.computeFinish(holder, node);

                    // set the new finish date to the parent and propagate its finish
                    if (!ProjMonitorHelper.sameTime(newParentFinish, oldFinish)) {
                        if (VERBOSE || VERBOSE_SCHEDULE) System.out.println("   * propagate finish: holder = " + holder.getName()
                                + "\n      old Finish = " + oldFinish + ", new finish = " + newParentFinish);

                        // lock the holder
                        holder = (ExecutionObject) ProjMgmtServerHelper.lock(holder);

                        // update the finish of the holder
                        holder = SchedulerHelper.setNewFinish(holder, newParentFinish, null, false);

                        // propagate the finish date
                        if (!ProjMonitorHelper.sameTime(newParentFinish, oldFinish)) {
                            SchedulerHelper.propagateFinishDate(holder, oldFinish);
                        }
                    }
                }
            }

            trx.commit();
            trx = null;
            if (VERBOSE || VERBOSE_SCHEDULE) System.out.println("   propagateRemoval - OUT");

        }
        finally {
            if (trx != null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(old);
        }
    }
    
    
    
    /**
   
   *  get the projmgmtPropagationQueue, creating it if it does not exist yet
     */
    public ProcessingQueue getPropagationQueue()  throws WTException{
        // An existing queue of this name is reused. A new one, with PROPAGATION_QUEUE_INTERVAL, is
        // created only when the lookup returns null.
        if (projmgmtPropagationQueue== null)  {
            projmgmtPropagationQueue = QueueHelper.manager.getQueue("ProjMgmtPropagationQueue");
            if (projmgmtPropagationQueue== null)  {
                projmgmtPropagationQueue= createQueue("ProjMgmtPropagationQueue", PROPAGATION_QUEUE_INTERVAL);
            }
        }
        return  projmgmtPropagationQueue;
    }
    
    
    
    /**
    
   * Roll up this object's time to start based on the current time to start of its contained
   * nodes. This computation will only be performed if the container is not started yet and 
    * its start time is computed.
    * @param obj    The container which is rolling up its earliest start date of its contained nodes.
    * @return  The new WfContainer based on its earliest contained node.
    * @throws WTException
    * @see wt.workflow.engine.WfContainer
    */   
    public WfContainer rollUpTimeToStart(WfContainer obj) throws WTException{
        if (VERBOSE)  { 
        System.out.println("=> rollUpTimeToStart: " + obj.getName() +
                            ", time to start = " + obj.getTimeToStart() +
                           "\n      state = " + obj.getState() +
                           ", is start computed = " + isStartComputed(obj)) ;
        }
        // A container that has started, or whose start time is not computed, is returned
        // unchanged.
        if (!obj.getState().equals(WfState.OPEN_NOT_RUNNING_NOT_STARTED)  ||  !isStartComputed(obj))  {
            if (VERBOSE)  System.out.println("   rollUpTimeToStart - OUT: no change");
            return  obj ;
        }
        
        QueryResult qr = ProjExecHelper.service.getContainedNodes(obj);
        Timestamp earliest = null ;
        ExecutionObject source = null ;
        // The earliest time to start wins, and source records the node that supplied it. With no
        // contained nodes earliest stays null and the container is not changed.
        while (qr.hasMoreElements())  {
            WfExecutionObject node = (WfExecutionObject)qr.nextElement();
            if (earliest == null  ||  ProjMonitorHelper.afterTime(earliest, node.getTimeToStart()))  {
                earliest = node.getTimeToStart() ;
                source = (ExecutionObject)node ;
            }
            if (VERBOSE)
                System.out.println("   node = " + node.getName() + ", earliest = " + earliest + 
                                    ", source = " + (source == null ? "null" : source.getName()));
        }
        if (earliest != null)  {
            obj = (WfContainer)SchedulerHelper.changeTimeToStart((ExecutionObject)obj, source, earliest, 1) ;
        }
        if (VERBOSE)  
            System.out.println("   rollUpTimeToStart - OUT: time to start = " + obj.getTimeToStart());
        return  obj ;
        
    }
    
    
    /**
    
     * Synchronize the information of a linked Deliverable and ProjectActivity. The attributes and duration
     * of the given object are copied to its linked counterpart, which is then saved and its change propagated.
     * Nothing is done unless the plan links deliverables.
     * @param obj The execution object whose information should be sync'd with the linked deliverable
     * @exception WTException
     */
    public void  synchDeliverable (ExecutionObject obj)  throws WTException {
        
        if (!obj.getPlan().getConfiguration().isLinkDeliverables())  {
            return;        // don't do anything
        }
        if (VERBOSE  ||  VERBOSE_INFO)  
        System.out.println("=> synchDeliverable: " + obj.getName() +  ", state = " + obj.getExecutionState());
        
        // Only activities and deliverables are synchronized; any other type, or a missing link,
        // leaves everything unchanged.
        if (obj instanceof ProjectActivity)  {
            ProjectActivity pa = (ProjectActivity)obj ;
            Deliverable d = pa.getLinkedDeliverable() ;
            if (d != null)  {
                // The counterpart is refreshed, and its MonitorInfo is taken before any attribute
                // is copied. propagateChange can then compare the saved old values with the new
                // ones. Saving must come before propagation.
                d = (Deliverable)PersistenceHelper.manager.refresh(d, false, true) ;
                MonitorInfo info = MonitorInfo.newMonitorInfo(d) ;
                setAttributes(pa, d);
                syncDuration(pa, d) ;
                d.getConfiguration().setRollUpPercentComplete(pa.getConfiguration().isRollUpPercentComplete());              
                d = (Deliverable)PersistenceHelper.manager.save(d);
                propagateChange(d, info) ;
                if (VERBOSE  ||  VERBOSE_INFO)  {
                System.out.println("   synchDeliverable - OUT: " + d.getName() + ", new state = " + d.getExecutionState()
                                    + ", new info = " + MonitorInfo.newMonitorInfo(d)) ;
                }
            }
        }
        else  if (obj instanceof Deliverable)  {
            Deliverable d = (Deliverable)obj ;
            ProjectActivity pa = d.getLinkedActivity();
            if (pa != null)  {
                pa = (ProjectActivity)PersistenceHelper.manager.refresh(pa, false, true);
                MonitorInfo info = MonitorInfo.newMonitorInfo(pa) ;
                setAttributes(d, pa);
                // This direction also propagates the finish date. It then completes the activity
                // when the plan allows state changes, the activity is running, and its total and
                // performed work match.
                syncDuration(d, pa, true) ;

                pa.getConfiguration().setRollUpPercentComplete(d.getConfiguration().isRollUpPercentComplete()) ;                 
                pa = (ProjectActivity)PersistenceHelper.manager.save(pa) ;
                propagateChange(pa, info);           
                SchedulerHelper.propagateFinishDate(pa, null);
                if (pa.getPlan().getConfiguration().isAllowStateChange()  &&  
                    pa.getExecutionState().equals(ProjectState.RUNNING)  &&
                    ProjMonitorHelper.sameWork(pa.getTotalWork(), pa.getPerformedWork()))  {
                    pa = (ProjectActivity)changeExecutionState(pa, ProjectState.COMPLETED) ;
                }
                if (VERBOSE  ||  VERBOSE_INFO)  {
                System.out.println("   synchDeliverable - OUT: " + pa.getName() +  ", new info = " + MonitorInfo.newMonitorInfo(pa)) ;
                }
            }
        }
    }
    
    



    private  ExecutionObject  completeExecObject (ExecutionObject eo)  throws WTException {
       if (VERBOSE)  System.out.println("=> completeExecObject: " + eo.getName()) ;
        eo.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
       // save before the state change
       eo = (ExecutionObject)PersistenceHelper.manager.save(eo) ;
       eo = eo.changeState(ProjectState.COMPLETED) ;     
       if (eo instanceof  ProjectWorkItem  )  {       
           WTPrincipalReference wtprincipalreference= WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()); 
           WorkflowHelper.service.workComplete((ProjectWorkItem)eo,wtprincipalreference,  new Vector());   
           // This flag goes into the method context only for work items, so later code in the same
           // call can read it.
           MethodContext.getContext().put("usePlanConfiForFinishDtRollup",Boolean.TRUE); 
       }        
       else  if (eo instanceof ProjectActivity)  {
           ProjectPlan plan = eo.getPlan();
           // An activity's work items are completed only when its plan both allows state changes
           // and creates tasks. A deliverable checks its own configuration flags instead, and
           // needs a linked activity.
           if (plan.getConfiguration().isAllowStateChange()  &&  plan.getConfiguration().isCreateTask())  {
               markWorkItemsComplete((ProjectActivity)eo) ;
           }

       }
       else  if (eo instanceof Deliverable  &&
                 eo.getConfiguration().isAllowStateChange()  &&
                 eo.getConfiguration().isCreateTask()  &&                   
                 eo.getConfiguration().isLinkDeliverables() 
        )  {
            ProjectActivity pa = ((Deliverable)eo).getLinkedActivity();
            if (pa != null)  {
                markWorkItemsComplete(pa) ;          
            }
       }

       if (VERBOSE)  System.out.println("   completeExecObject - OUT: " + MonitorInfo.newMonitorInfo(eo));
       return   eo;
    
    }
    
    
    
    
    private void markWorkItemsComplete(ProjectActivity pa)  throws WTException   {  
        if (VERBOSE)  System.out.println("=> markWorkItemsComplete for activity [" + pa.getName() + "]");
        QueryResult qr = ProjExecHelper.service.getWorkItems(pa, null) ;
        Vector empty = new Vector() ;

        // All work items are completed in one transaction. The handle is set to null only after
        // commit, so an exception from any save or workComplete rolls back every item done so far.
        Transaction trans = new Transaction();

        try    {
        trans.start() ;
    
        while (qr.hasMoreElements())  {
            ProjectWorkItem workItem = (ProjectWorkItem)qr.nextElement() ;
            // Items that are already completed are left alone. The others get 100 percent, an
            // estimated finish equal to their end time, and are saved before workComplete runs.
            // They are completed as the activity's owner, not as the session user.
            if (!workItem.getStatus().equals(WfAssignmentState.COMPLETED))  {               
                workItem.setPercentComplete(100);
                workItem.setEstimatedFinishDate(workItem.getEndTime()) ;                                               
                workItem= (ProjectWorkItem)PersistenceHelper.manager.save(workItem);
                 WorkflowHelper.service.workComplete(workItem, pa.getOwnership().getOwner(), empty);
            }
            if (VERBOSE)  System.out.println ("  Done with workItem [" + workItem + "] now in state [" + workItem.getStatus()+ "]");

        
        }
        trans.commit() ;
        trans = null ;
        }
        finally  {
            if (trans != null)  trans.rollback() ;
        }
        if (VERBOSE)  System.out.println("<= markWorkItemsComplete for activity [" + pa.getName() + "]");
        
    }
    


    
    
    /**
     * Every work item of the activity is deleted, one delete call each.
     */
    private void removeWorkItems(ProjectActivity pa)  throws WTException   {  
        QueryResult qr = ProjExecHelper.service.getWorkItems(pa, null) ;
    
        while (qr.hasMoreElements())  {
            ProjectWorkItem workItem = (ProjectWorkItem)qr.nextElement() ;
            PersistenceHelper.manager.delete(workItem) ;
        }
        
    }
    
    
    
    
        /**
         * For activities this is true only when the plan links or rolls up deliverables. Every
         * other type always returns true.
         */
        private boolean isUnoverride (ExecutionObject eo)  throws WTException  {
        if (eo instanceof ProjectActivity)  {            
            ProjectPlan obj = eo.getPlan() ;
            if  (obj.getConfiguration().isLinkDeliverables()  ||  obj.getConfiguration().isRollUpDeliverables())  
             return  true ;
            else
             return false ;
        }
        else   
        return  true ;
    }
    
    
    
        /**
         * Turns on the status, percent, work and finish date roll ups. For workflow objects it
         * also marks the start as computed. The object is returned without being saved.
         */
        private ExecutionObject unoverride (ExecutionObject eo)  {
        if (VERBOSE)  System.out.println("=> unoverride: " + showFlags(eo));
        eo.getConfiguration().setRollUpStatus(true);
        eo.getConfiguration().setRollUpPercentComplete(true);
        eo.getConfiguration().setRollUpWork(true);
        eo.getConfiguration().setRollUpFinishDate(true) ; 
        if ( eo instanceof WfExecutionObject)
            ((WfExecutionObject)eo).getEventConfiguration().setStartComputed(true);
        if (VERBOSE)  System.out.println("   unoverride - OUT:" + showFlags(eo));
        return  eo ;
    }
    
    
    

        /**
         * Lists only the status, percent and finish flags, for verbose output.
         */
        private String showFlags (ExecutionObject eo)  {
        StringBuffer buf = new StringBuffer() ;
        buf.append("status = " + eo.getConfiguration().isRollUpStatus());
        buf.append(", percent = " + eo.getConfiguration().isRollUpPercentComplete());
        buf.append(", finish = " + eo.getConfiguration().isRollUpFinishDate());
        return  buf.toString();
    }
    
    
    
     /**
      * The queue calls "workComplete" on this class by name, so a method with exactly the
      * parameter types ObjectIdentifier, WTPrincipalReference and Vector must stay in this class.
      * The work item is passed by its OID.
      */
     private void queueWorkComplete(ProjectWorkItem pwi, WTPrincipalReference  principalRef,  Vector empty)
    throws WTException
    {
        ProcessingQueue propagationQueue = getPropagationQueue();
        Class[] cArgs = new Class[]  {ObjectIdentifier.class, WTPrincipalReference.class,
                                     Vector.class} ;
        Object[] oArgs =  new Object[] {getOid(pwi), principalRef,empty} ;
        // Access enforcement is off only while the entry is added. The finally block restores the
        // caller's earlier setting, so an enclosing caller that had it off keeps it off.
        boolean oldVal = SessionServerHelper.manager.setAccessEnforced(false) ;
        try  {
               propagationQueue.addEntry(SessionHelper.manager.getAdministrator(), "workComplete",
                                        StandardProjMonitorService.CLASSNAME, cArgs, oArgs) ;
        }
        finally  {
               SessionServerHelper.manager.setAccessEnforced(oldVal) ;
        }
    }   
    
        private void checkClosedAccess (ExecutionObject eo)  throws WTException  {
        // The session principal must be a WTUser, or this cast fails. A user who is not a manager
        // of the plan gets an exception with message key 37.
        WTUser wtuser=(WTUser)SessionHelper.manager.getPrincipal();  
        if (!isManager(eo.getPlan(), wtuser))  {
            Object[]   objs = new Object[] {eo.getName()} ;
            throw new ProjectManagementException("wt.projmgmt.monitor.monitorResource", "37", objs) ;
        }    
    }

    
    /**
     * True when the plan is manual (no automatic state change) or the object is running.
     * isAutoAndNotRunning returns exactly the opposite.
     */
    private static boolean  isManualOrRunning (ExecutionObject eo)  throws WTException {
        if (eo.getPlan().getConfiguration().isAllowStateChange()  &&  
        !eo.getExecutionState().equals(ProjectState.RUNNING))  {
            return  false ;
        }   
        else
            return  true;
    }

             
    /**
     * Completion in a manual plan is judged by percent complete reaching 100, not by execution
     * state.
     */
    private static  boolean isManualAndCompleted(ExecutionObject eo)  throws WTException   {
        if (!eo.getPlan().getConfiguration().isAllowStateChange()  &&  
        eo.getPercentComplete() >= 100)  {
            return true ;
        }
        else
            return false ;
      
    }
    
        private static  boolean isAutoAndNotRunning(ExecutionObject eo)  throws WTException   {
        if (eo.getPlan().getConfiguration().isAllowStateChange()  &&  
        !eo.getExecutionState().equals(ProjectState.RUNNING))  {
            return true ;
        }
        else
            return false ;
      
    }



    
       /**
        * Manual plans always pass. Plans that allow state changes require the object to be
        * running, or an exception with message key 38 is thrown.
        */
       private void checkManualOrRunning (ExecutionObject eo)  throws WTException  {
        if (!eo.getPlan().getConfiguration().isAllowStateChange())
            return ;       // done
        if (!eo.getExecutionState().equals(ProjectState.RUNNING))  {
            Object[]   objs = new Object[] {eo.getName()};
            throw new ProjectManagementException("wt.projmgmt.monitor.monitorResource", "38", objs);
        }  
    }
    
    
    
       private void checkEnabledNotClosed(ExecutionObject eo) throws WTException  {
        ProjMonitorServerHelper.checkEnabled(eo) ;
        ProjMonitorServerHelper.checkNotClosed(eo) ;
    }
    
    
    /**
     * Throws for plans that allow state changes, after the enabled check.
     */
    private void  checkEnabledManual (ExecutionObject eo)  throws WTException, WTRuntimeException  {
        ProjMonitorServerHelper.checkEnabled(eo) ;
        if (eo.getPlan().getConfiguration().isAllowStateChange())
        throw   new WTRuntimeException("Operation only allowed in manual mode"); 
    }
    
    private void checkEnabledRunning(ExecutionObject eo) throws WTException  {
        ProjMonitorServerHelper.checkEnabled(eo) ;
        ProjMonitorServerHelper.checkRunning(eo) ;
    }

    
    
    
    /**
     * Returns the objects affected by removing eo. Only deliverable links are actually deleted;
     * for plans the requesters are just collected. Any other type throws.
     */
    private QueryResult  deleteHolderLinks(ExecutionObject eo)  throws WTException {
        if  (VERBOSE)  System.out.println("=> ProjMonitor.deleteLinks: " + eo.getName());
        //  delete the deliverable links of this object and collect the holders and parents
        //  that are affected
        Vector links = new Vector() ;
        if (eo instanceof  Deliverable)  {
            Deliverable d = (Deliverable)eo ;
            Enumeration e = PersistenceHelper.manager.navigate(d, "holder", DeliverableLink.class, false) ;           
            while (e.hasMoreElements())  {
                DeliverableLink link = (DeliverableLink)e.nextElement() ;
                DeliverableHolder holder = link.getHolder() ;
                if  (VERBOSE)  System.out.println("   deleting: " + getOid(link)) ;
                PersistenceHelper.manager.delete(link) ;
                // Remaining deliverables are counted after the link is deleted, so the removed
                // deliverable no longer keeps hasDeliverables set. A holder linked more than once
                // is added once per link.
                if  (holder instanceof ExecutionObject  &&  
                     !((Enumeration)ProjResourceHelper.service.getDeliverables((ExecutionObject)holder)).hasMoreElements())  {
                    ((ExecutionObject)holder).getConfiguration().setHasDeliverables(false);
                    holder = (DeliverableHolder)PersistenceHelper.manager.save(holder) ;
                }
                links.add(holder) ;
            }
            if  (d.isProjectDeliverable())  {
                links.add(d.getPlan()) ;
            }
        }
        else   if (eo instanceof ProjectWorkItem)  {
            links.add(((ProjectWorkItem)eo).getSource().getObject());
        }
        else if (eo instanceof ProjectNode)  {
            WfContainer container = (WfContainer)((WfNode)eo).getParentProcessRef().getObject() ;
            // The parent is affected only when it is a summary activity. The plan is added for
            // every node except a summary activity.
            if (container instanceof SummaryActivity)  {
                links.add(container) ;
            }
            if (!(eo instanceof SummaryActivity))  {
                links.add(((ProjectNode)eo).getPlan()) ;
            }
        }
        else if (eo instanceof ProjectPlan)   {
           // collect the plan's requesters
           Enumeration e = ProjExecHelper.service.getRequesters((ProjectPlan)eo);    
           while  (e.hasMoreElements())  {
               WfRequester r = (WfRequester)e.nextElement() ;
               if  (VERBOSE)  System.out.println("   requester = " + getOid(r));
               links.add(r);
           }
        }
        else   {
            throw new WTRuntimeException("...getHolderLinks: class not handled: " +  eo.getClass().getName());
        }
        if  (VERBOSE)  System.out.println("   deleteLinks - OUT: " + showVector(links));
        return  new QueryResult(new ObjectVector(links)) ;   
    }
    
    
    
    
    /**

     * Test whether propagation to parent is needed. Take into account roll up information and whether removal
     * or change set. If false,  no propagation can occur.
     * @return true if propagating the information to its parent is needed
     */
    private boolean isPropagateInfo (ExecutionObject to, ExecutionObject source, MonitorInfo oldInfo,  boolean removal) throws WTException {
        
        if (VERBOSE)  System.out.println("=> isPropagateInfo: " + 
        " roll ups: status = " + to.getConfiguration().isRollUpStatus() +
        ", percent = " + to.getConfiguration().isRollUpPercentComplete() +
        ", finish = " + to.getConfiguration().isRollUpFinishDate() + 
        ", work = " + to.getConfiguration().isRollUpWork() +
        ", cost = " + to.getConfiguration().isRollUpCost() + 
        "\n      to  : " + to.getName() + ", info = " + MonitorInfo.newMonitorInfo(to) +
        "\n      from: " + source.getName() + ", info = "+ MonitorInfo.newMonitorInfo(source) + 
        ", is removal = " + removal +
        "\n      old : " + oldInfo);
        MonitorInfo info = MonitorInfo.newMonitorInfo(source) ;
        
        
        // Status is checked before the addComponentWork gate, so a status change can propagate
        // even when component work is not added. On removal the parent propagates when its health
        // still equals the old health, since that status may have come from the removed source.
        if (to.getConfiguration().isRollUpStatus())  {
        // only if this property enabled should we take action
            ProjectHealthStatus healthStatus = to.getHealthStatus();
            ProjectHealthStatus oldHealth = oldInfo.getExecStatus() ;
            if  (removal  &&  equals(healthStatus, oldHealth))  {
                if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (status)");
                return  true ;
            }       
            else if (!removal  &&  
                     info.getExecStatus() !=  null &&
                     !equals(info.getExecStatus(), oldHealth)  &&
                     (healthStatus.equals(oldHealth)  ||
                      ProjectHealthStatus.betterThan(healthStatus,info.getExecStatus())))
            {
                if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (status)");
                return  true ;
            }
        }
        
        
        // Once this returns false, percent complete, work and cost changes never propagate,
        // whatever their roll up flags say.
        if (!addComponentWork(to, source))  {
            if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: false (don't add component work)");
            return  false ;
        }
        
        if (to.getConfiguration().isRollUpPercentComplete())  {
            // only if this property enabled should we take action
            if (removal)  {
                if (to.getPercentComplete() != oldInfo.getPercentComplete())  {
                    // old info was percent complete from source being removed
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (percent complete)");
                    return   true;
                }
            }
            else  {
                if (info.getPercentComplete() != oldInfo.getPercentComplete())  {
                    // use current computed info from source. old info was what we had before the change
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (percent complete)");
                    return  true ;
                }
                else  if (info.getPerformedWork() !=  oldInfo.getPerformedWork())  {
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (performed work)");
                    return  true ;
                }
        }
        }

        if (to.getConfiguration().isRollUpWork())  {
            // only if this property enabled should we take action
            if (info == null)  {
                if  (!to.getTotalWork().equals(oldInfo.getTotalWork()))  {
                    // work element has changed its total work
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (total work)");
                    return  true ;
                }  
            }
            else  if (!info.getTotalWork().equals(oldInfo.getTotalWork()))   {                   
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (total work)");
                    return  true ;
            }
        }
        if (to.getConfiguration().isRollUpCost())  {
            // only if this property enabled should we take action
            if (removal)  {
                if  (!to.getTotalWorkCost().equals(oldInfo.getTotalWorkCost()))  {
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (total work cost)");
                    return  true ;
                }
            }
            else {
                if  (!info.getTotalWorkCost().equals(oldInfo.getTotalWorkCost()))  {
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (total work cost)");
                    return  true ;
                }
                else  if  (!info.getCurrentWorkCost().equals(oldInfo.getCurrentWorkCost()))  {
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (current work cost)");
                    return  true ;
                }
            }
        }
        if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: false");
        return  false ;
    }

    private MonitorInfo computeInfo(ExecutionObject eo, ExecutionObject from, boolean recurse) throws WTException {
        if(VERBOSE) {
            System.out.println("=> ProjMonitorService.computeInfo: " + eo.getName() + "\n" +
                "      roll ups: status = " + eo.getConfiguration().isRollUpStatus() +
                ", percent = "+ eo.getConfiguration().isRollUpPercentComplete() +
                ", finish = " + eo.getConfiguration().isRollUpFinishDate() +
                ", work = " + eo.getConfiguration().isRollUpWork() +
                ", cost = " + eo.getConfiguration().isRollUpCost()+
                ", skip = " + (from == null ? "null" : from.getName())+
                ", recurse = " + recurse);
        }
        ExecutionObject comp;
        ProjectHealthStatus healthStatus;
        ProjectHealthStatus parentStatus = ProjectHealthStatus.UNAVAILABLE;
        double percentComplete = 0.0;
        double totalWork = 0.0;
        double totalCost = 0.0;
        double performedCost = 0.0;
        ObjectIdentifier oid = null;
        if (from!=null) oid = getOid(from);
        for (Enumeration e = ProjMonitorServerHelper.getComponents(eo); e.hasMoreElements(); ) {
            comp = (ExecutionObject)e.nextElement();
            if (comp.getExecutionState().equals(ProjectState.CANCELLED)) continue;
            // Components are matched by oid rather than by reference, so the caller's copy of
            // "from" need not be the instance returned here.
            if (oid!=null && oid.equals(getOid(comp))) continue;
            if (VERBOSE) System.out.println("   component = " + comp.getName() + ", info = " + MonitorInfo.newMonitorInfo(comp));
            // With recursion, the component's own roll-up is computed first and its fresh values
            // are used below.
            if (recurse) comp = rollUpValues(comp);
            healthStatus = comp.getHealthStatus();
            // Keeps the worst status seen. If every component is cancelled or skipped, the result
            // stays UNAVAILABLE.
            if (ProjectHealthStatus.betterThan(parentStatus, healthStatus))
                parentStatus = healthStatus; //worse status (overall status)
            if (addComponentWork(eo, comp)) { //work and cost always rolled up together, if applicable
                // If the total work is 0 or percent complete is negative,
				// the performedWork and totalWork are undefined, or indeterminate.
				if(comp.getPercentComplete() >= 0 && comp.getTotalWork().doubleValue() > 0) {
					totalWork += comp.getTotalWork().doubleValue();
					// This adds performed work, not a percentage. For components with 4 of 10 and
					// 6 of 30 done, the result is 10 of 40.
					percentComplete += comp.getPerformedWork().doubleValue();
				}
				
                totalCost += comp.getTotalWorkCost().doubleValue();
                performedCost += comp.getCurrentWorkCost().doubleValue();
            }
            if (VERBOSE) System.out.println("   after: " + comp.getName() + ", " + parentStatus + ", " + percentComplete + "/" + totalWork + ", " + performedCost + "/" + totalCost);
        }
        MonitorInfo mi = MonitorInfo.newMonitorInfo(eo);
        if (VERBOSE) System.out.println("   object's info = " + mi + "\n      new computed info: " + parentStatus +
            ", " + percentComplete + "/" + totalWork + ", " + performedCost + "/" + totalCost);
        // Only the configured roll-ups overwrite mi. All other fields keep eo's current values.
        if (eo.getConfiguration().isRollUpStatus()) mi.setExecStatus(parentStatus);
        if (eo.getConfiguration().isRollUpPercentComplete() || eo.getConfiguration().isRollUpWork()) {
            mi.setPerformedWork(new Work(percentComplete));
            // Total work is never stored as zero. With no counted components the holder gets 0
            // performed of 1 total.
            mi.setTotalWork(new Work(totalWork==0.0 ? 1.0 : totalWork));
        }
        if (eo.getConfiguration().isRollUpCost()) {
            mi.setTotalWorkCost(new Currency(totalCost));
            mi.setCurrentWorkCost(new Currency(performedCost));
        }
        if (VERBOSE) System.out.println("   computeInfo - OUT: " + mi);
        return mi;
    }    
 
    /**
     * This method propagates the state of the input project object to its deliverables.
     *
     */
    public static void propagateState (ObjectIdentifier oid, ProjectState state)
        throws WTException, WTPropertyVetoException {
        ExecutionObject eo = null;
        try {
            // If the object was deleted after the call was issued, nothing is propagated and no
            // error is raised.
            eo = (ExecutionObject)PersistenceHelper.manager.refresh(oid);
        } catch (ObjectNoLongerExistsException oe) { //object deleted in the meantime
            if(VERBOSE) System.out.println("=> propagateState - OUT (obj. deleted): " + oid + ", old state = " + state);
            return;
        }
        getStandardProjMonitorService().propagateState(eo, state);
    }
    private void propagateState (ExecutionObject eo, ProjectState oldState)
        throws WTException, WTPropertyVetoException {
        if(VERBOSE) System.out.println("=> ProjMonitorService.propagateState: " + eo.getName() +
            ", new state = " + eo.getExecutionState() +  ", old state = " + oldState);
        Transaction trx = new Transaction();
        // Enforcement is off for the whole transaction so that objects the session user cannot
        // modify are still updated. The previous setting is restored in finally.
        boolean enforce  = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();
            ProjectState newState = eo.getExecutionState();
            // upward propagation to the linked deliverable
            Deliverable del = null;
            // Activities in plans with linked deliverables push their state up to the one linked
            // deliverable. Every other object pushes it down to the deliverables it holds.
            if (eo instanceof ProjectActivity && eo.getPlan().getConfiguration().isLinkDeliverables()) {
                del = ((ProjectActivity)eo).getLinkedDeliverable();
                if (del != null) {
                    if (VERBOSE) System.out.println("   deliverable = " + del.getName() + ", state = " + del.getExecutionState());
                    // An equal state means no save and no STATE_CHANGE event.
                    if (!same(del.getExecutionState(), newState)) {
                        // The previous state is read before the set so the event carries it.
                        ProjectState ods = del.getExecutionState();
                        del.setExecutionState(newState);
                        PersistenceHelper.manager.save(del);
                        ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.STATE_CHANGE, del, ods);
                    }
                }
            } else { //downward propagation
                QueryResult qr = new QueryResult();
                if (eo instanceof ProjectPlan) qr = ProjResourceServerHelper.service.getProjectPlanDeliverables((ProjectPlan)eo);
                else if (!(eo instanceof SummaryActivity)) qr = ProjResourceHelper.service.getDeliverables(eo);
                while (qr.hasMoreElements()) {
                    del = (Deliverable)qr.nextElement();
                    // Both the object's new state and its previous state decide the deliverable's
                    // target, and null means leave it.
                    ProjectState desiredState = getStateToPropagate(del, newState, oldState);
                    if (VERBOSE) System.out.println("   deliverable = " + del.getName() + ", state to propagate: " + desiredState);
                    if (desiredState!=null) {
                        del = (Deliverable)del.changeState(desiredState);
                    }
                }
            }
            ProjectPlan plan = eo.getPlan();
            // a running activity that got cancelled loses its work items
            if (eo instanceof ProjectActivity && oldState.equals(ProjectState.RUNNING) && newState.equals(ProjectState.CANCELLED) &&
                            plan.getConfiguration().isCreateTask()) {
                removeWorkItems((ProjectActivity) eo);
            }
            
            trx.commit();
            // Clearing trx marks success so the finally block skips the rollback. Access
            // enforcement is restored either way.
            trx = null;
        } finally {
            if (trx!=null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        if(VERBOSE) System.out.println("   propagateState - OUT");
    }

    /**
     * This method updates the monitor information of all objects for which the input object is part of
     * the decomposition structure.
     */
    public static void propagateInfo (ObjectIdentifier oid, MonitorInfo info) throws WTException {
        ExecutionObject eo = null;
        try {
            eo = (ExecutionObject)PersistenceHelper.manager.refresh(oid);
        } catch (ObjectNoLongerExistsException oe) { //object deleted in the meantime
            if(VERBOSE) System.out.println("=> propagateInfo - OUT (obj.deleted): " + oid +"\n      old info = " +
                info);
            return;
        }
        getStandardProjMonitorService().propagateInfo(eo, info);
    }

    private void propagateInfo (ExecutionObject eo, MonitorInfo info) throws WTException {
        if(VERBOSE || VERBOSE_INFO) System.out.println("=> ProjMonitorService.propagateInfo: " + eo.getName() +
            "\n      current: " + MonitorInfo.newMonitorInfo(eo) + "\n      old: " + info);
        Transaction trx = new Transaction();
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();
            Enumeration qr = ProjMonitorServerHelper.getHolders(eo);
            if((VERBOSE || VERBOSE_INFO) && !qr.hasMoreElements()) System.out.println("   no holders, returning...");
            MonitorInfo oldE = MonitorInfo.newMonitorInfo(eo);
            while (qr.hasMoreElements()) {
                ExecutionObject ego= (ExecutionObject)qr.nextElement();
                MonitorInfo newE = MonitorInfo.newMonitorInfo(ego);
                if(VERBOSE || VERBOSE_INFO) System.out.println("   holder is: " + ego.getName() + ", holder info = " + newE + ", state = " + ego.getExecutionState());
                // closed holders are only updated from manually tracked objects
                if (!ProjExecHelper.isManual(eo) && ego.getEndTime() != null) {
                    if(VERBOSE) System.out.println("   * don't propagate to: " + ego.getName() + " (closed)");
                    continue;
                }
                // With null info the isPropagateInfo filter is bypassed and every open holder is
                // recomputed.
                if (info!=null && !isPropagateInfo(ego, eo, info, false)) {
                    if(VERBOSE || VERBOSE_INFO) System.out.println("   * don't propagate to: " + ego.getName() + " (isPropagateInfo == false)");
                    continue;
                }
                
                MonitorInfo newInfo = null;
                // oldE is eo's info read once before the loop. Every proxy holder receives the
                // same snapshot.
                if (ego instanceof ProjectProxy) //proxies take over the info of the propagating object instead of a roll up
                    newInfo = oldE;
                else newInfo = computeInfo(ego, null, false);
                if(VERBOSE || VERBOSE_INFO) System.out.println("   * propagate: holder = " + ego.getName() + "\n      new info = " + newInfo);
                // Unchanged holders are not locked, saved or notified, which also stops the upward
                // recursion.
                if (!newInfo.equals(newE)) {
                    //lock the holder
                    ExecutionObject sm = (ExecutionObject)ProjMgmtServerHelper.lock(ego);
                    // This is taken from the computed info before save and rescheduling, and is
                    // reused for both forced completions.
                    boolean bothSame = ProjMonitorHelper.sameWork(newInfo.getPerformedWork(), newInfo.getTotalWork()); // computed performed work equals total work
                    // prompt the summary complete event
                    if(!sm.getConfiguration().isAllowStateChange() &&
                          (sm instanceof SummaryActivity || sm instanceof ProjectActivity) &&
                        newInfo.getPercentComplete() == 100 && sm.getPercentComplete() < 100)
                    {
                     CompleteSummaryEvent.getSummaryEvent().contribute(sm);
                    }
                    // For proxies the trigger is the propagating object's percent, not the
                    // holder's new info.
                    if(!sm.getConfiguration().isAllowStateChange() && (sm instanceof ProjectProxy) &&
                       (eo.getPercentComplete() == 100) && (sm.getPercentComplete() < 100))  {
                          CompleteSummaryEvent.getSummaryEvent().contribute(sm);
                    }
                    newInfo.setToObject(sm);
                    sm = (ExecutionObject)PersistenceHelper.manager.save(sm);
                    //update associated Deliverable
                    synchDeliverable(sm);
                    // Manual holders are rescheduled only when performed or total work actually
                    // changed.
                    if(ProjExecHelper.isManual(sm)) {
                        double percentOld = newE.getPercentComplete();
                        double percentNew = newInfo.getPercentComplete();
                        if (!ProjMonitorHelper.sameWork(newE.getPerformedWork(), newInfo.getPerformedWork()) ||
                            !ProjMonitorHelper.sameWork(newE.getTotalWork(), newInfo.getTotalWork())) { //something is updated
                            sm = SchedulerHelper.processPerformedWork(sm, newE, newInfo, true);
                        }
                    }
                    //now mark work as completed
                    if (sm instanceof ProjectProxy && ProjExecHelper.isManual((ProjectPlan)((ProjectProxy)sm).getPerformer())
                            && bothSame && sm.getConfiguration().isForceComplete() &&
                            sm.getExecutionState().equals(ProjectState.RUNNING) &&
                            sm.getPlan().getConfiguration().isAllowStateChange())
                        sm.changeState(ProjectState.COMPLETED);
                    if (sm instanceof Milestone && bothSame && sm.getConfiguration().isForceComplete() && sm.getExecutionState().equals(ProjectState.RUNNING))
                        sm.changeState(ProjectState.COMPLETED);
                    //notify roll up
                    ProjMgmtServerHelper.service.processProjMgmtEvent(null, sm, newE);
                    //go upwards
                    propagateChange(sm, newE); //pass the holder's previous info
                }
            }
            //project2 synch
            if (eo instanceof ProjectPlan) propagateToProject2((ProjectPlan)eo);
            // All holder updates and the Project2 sync commit together. Any exception rolls all of
            // them back in the finally block.
            trx.commit();
            trx = null;
        } finally {
            if (trx!=null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        if(VERBOSE || VERBOSE_INFO) System.out.println("   propagateInfo - OUT");
    }

    protected ProjectState getStateToPropagate(Deliverable deliverable, ProjectState newState, ProjectState fromState) throws WTException, WTPropertyVetoException {
        if(VERBOSE) System.out.println("=> ProjMonitorService.getStateToPropagate: " + deliverable.getName() +
            ", current = " + deliverable.getExecutionState() + ", new state = " + newState);
        ProjectState oldState = deliverable.getExecutionState();
        if (oldState.equals(newState)) return null; //same state - nothing to do (optimization)
        // A deliverable finished while its parent was suspended stays COMPLETED when the parent
        // resumes. A parent moving to RUNNING from any other state does reopen it.
        if (fromState.equals(ProjectState.SUSPENDED) && newState.equals(ProjectState.RUNNING) && oldState.equals(ProjectState.COMPLETED))
            return null; //don't propagate running to completed
        // from parent to child
        if (newState.equals(ProjectState.RUNNING)) return ProjectState.RUNNING; //always propagate to RUNNING
        if (newState.equals(ProjectState.SUSPENDED) && oldState.equals(ProjectState.COMPLETED)) return null; //don't suspend completed
        if (newState.equals(ProjectState.SUSPENDED) && oldState.equals(ProjectState.CANCELLED)) return null; //don't suspend cancelled
        // Suspend, complete and cancel are applied only once all non-cancelled holders agree;
        // otherwise null leaves the deliverable as it is.
        if (newState.equals(ProjectState.SUSPENDED) && oldState.equals(ProjectState.RUNNING)) return checkState(deliverable, ProjectState.SUSPENDED);
        if (newState.equals(ProjectState.COMPLETED) && (oldState.equals(ProjectState.RUNNING) || oldState.equals(ProjectState.SUSPENDED))) return checkState(deliverable, ProjectState.COMPLETED);
        if (newState.equals(ProjectState.CANCELLED) && (oldState.equals(ProjectState.RUNNING) || oldState.equals(ProjectState.SUSPENDED))) return checkState(deliverable, ProjectState.CANCELLED);
        // A reset to DEFINED only reopens finished deliverables. Running or suspended ones fall
        // through to null.
        if (newState.equals(ProjectState.DEFINED) && (oldState.equals(ProjectState.COMPLETED) || oldState.equals(ProjectState.CANCELLED))) return ProjectState.DEFINED;
        return null;
    }
    //only propagate the new state to the deliverable if all of its holders that are not cancelled have that state
    private ProjectState checkState(Deliverable del, ProjectState desiredState) throws WTException {
        QueryResult qr = ProjMonitorServerHelper.getHolders(del);
        while (qr.hasMoreElements()) {
            ProjectState holderState = ((ExecutionObject)qr.nextElement()).getExecutionState();
            // Cancelled holders are ignored. If all holders are cancelled, or there are none, the
            // desired state is returned.
            if (!holderState.equals(ProjectState.CANCELLED) && !holderState.equals(desiredState)) return null;
        }
        return desiredState;
    }

    // propagates the deadline directly or, if configured, through the propagation queue
    private void propagateNewDeadline(ExecutionObject eo, Timestamp deadline) throws WTException, WTPropertyVetoException {
        if(VERBOSE) System.out.println("=> ProjMonitorService.propagateNewDeadline: " + eo.getName() + ", deadline = " + deadline);
        // Deliverables hold nothing that inherits a deadline, so neither the direct call nor the
        // queue is used.
        if (eo instanceof Deliverable) {
            if (VERBOSE) System.out.println("   propagateNewDeadline - OUT: deliverable (no dependents)");
            return;
        }
        // Without the queue the recursion runs inside the caller's transaction.
        if (!USE_QUEUE) propagateDeadline(eo, deadline);
        else {
            ProcessingQueue queue = getPropagationQueue();
            Class[] argTypes = {ObjectIdentifier.class, Timestamp.class};
            Object[] args = {getOid(eo), deadline};
            boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                // The queue calls the public static propagateDeadline by this name, so the name,
                // CLASSNAME and argTypes must keep matching its (ObjectIdentifier, Timestamp)
                // signature. Only the oid is queued, and the object is reloaded when the entry
                // runs.
                queue.addEntry(SessionHelper.manager.getAdministrator(), "propagateDeadline", CLASSNAME, argTypes, args);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(enf);
            }
        }
        if(VERBOSE) System.out.println("   propagateNewDeadline - OUT");
    }

    /**
     * This method propagates a new deadline to the deliverables and contained nodes of the object.
     * @param deadline The new deadline.
     */
    public static void propagateDeadline(ObjectIdentifier oid, Timestamp deadline) throws WTException, WTPropertyVetoException {
        ExecutionObject eo = null;
        try {
            eo = (ExecutionObject)PersistenceHelper.manager.refresh(oid);
        } catch (ObjectNoLongerExistsException oe) { //object deleted while on queue
            if(VERBOSE) System.out.println("=> propagateDeadline - OUT (obj. deleted): " + oid + ", deadline = " + deadline);
            return;
        }
        getStandardProjMonitorService().propagateDeadline(eo, deadline);
    }

    /**
     * Sets the inherited deadline on the deliverables and contained nodes of the object.  Where an object already
     * has an inherited deadline, it is recomputed from its holders.
     */
    private void propagateDeadline(ExecutionObject eo, Timestamp deadline) throws WTException, WTPropertyVetoException {
        if(VERBOSE) System.out.println("=> ProjMonitorService.propagateDeadline: " + eo.getName() + ", deadline = " + deadline);
        if (eo instanceof Deliverable) {
            if (VERBOSE) System.out.println("   propagateDeadline - OUT: deliverable (no dependents)");
            return; //no deadlines to propagate automatically
        }
        Transaction trx = new Transaction();
        boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();
            // With linked deliverables, deliverables receive no inherited deadline from this
            // object.
            if (!eo.getPlan().getConfiguration().isLinkDeliverables()) {
                Enumeration qr = ProjResourceHelper.service.getDeliverables(eo);
                if (!qr.hasMoreElements() && VERBOSE) System.out.println("   " + eo.getName() + " contains no deliverables");
                while (qr.hasMoreElements()) {
                    Deliverable del = (Deliverable)ProjMgmtServerHelper.lock((Deliverable)qr.nextElement());
                    // A deliverable that already has an inherited deadline gets the earliest
                    // deadline among its holders instead of the passed one.
                    Timestamp delDeadline = deadline;
                    if (del.getInheritedDeadline()!=null) delDeadline = computeInheritedDeadline(del);
                    if (VERBOSE) System.out.println("   propagated " + delDeadline + " to " + del.getName());
                    del.setInheritedDeadline(delDeadline);
                    PersistenceHelper.manager.save(del);
                }
            }
            if (eo instanceof WfContainer) {
                Enumeration nodes = ProjExecHelper.service.getContainedNodes((WfContainer)eo);
                while (nodes.hasMoreElements()) {
                    //lock it
                    ProjectNode node = (ProjectNode)ProjMgmtServerHelper.lock((ProjectNode)nodes.nextElement());
                    Timestamp nodeDeadline = deadline;
                    if (node.getInheritedDeadline()!=null) nodeDeadline = computeInheritedDeadline(node);
                    node.setInheritedDeadline(nodeDeadline);
                    PersistenceHelper.manager.save(node);
                    // Recursion continues only where the inherited deadline binds: the node has no
                    // deadline of its own, or its own deadline falls after the inherited one.
                    if (node.getDeadline()==null || ProjMonitorHelper.afterTime(node.getDeadline(), nodeDeadline))
                        propagateNewDeadline(node, nodeDeadline);
                }
            }
            trx.commit();
            trx = null;
        } finally {
            if (trx!=null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(enf);
        }
        if(VERBOSE) System.out.println("   propagateDeadline - OUT");
    }

    private ProjectNode removeViolatedDependencies(ProjectNode pn) throws WTException {
        QueryResult qr = ProjExecHelper.service.getPredecessors(pn);
        Vector v = new Vector();
        while (qr.hasMoreElements()) {
            WfNode wfn = (WfNode)qr.nextElement();
            if (wfn instanceof ProjectNode) {
                ProjectNode pnc = (ProjectNode)wfn;
                // Only incomplete project nodes are collected. Predecessors that are not
                // ProjectNodes are kept.
                if (!pnc.getExecutionState().equals(ProjectState.COMPLETED)) v.add(wfn);
            }
        }
        //only incomplete predecessors are removed
        if (v.size()!=0) {
            if (VERBOSE) System.out.println("   not completed: " + showVector(v));
            // This returns whatever removePredecessors returns, and pn itself when nothing was
            // removed.
            return ProjExecHelper.service.removePredecessors(pn, v);
        }
        return pn;
    }

    /**
     * Returns the earliest own or inherited deadline over all holders, or null if none has one.
     * For holder A (own day 10, inherited day 5) and holder B (own day 8), the result is day 5.
     */
    private Timestamp computeInheritedDeadline(ExecutionObject eo) throws WTException {
        ExecutionObject holder;
        Enumeration qr = ProjMonitorServerHelper.getHolders(eo);
        Timestamp date = null;
        while (qr.hasMoreElements()) {
            holder = (ExecutionObject)qr.nextElement();
            Timestamp deadline = holder.getDeadline();
            if (deadline!=null && (date==null || ProjMonitorHelper.afterTime(date, deadline)))
                date = deadline;
            if (holder.getInheritedDeadline()!=null && (date==null || ProjMonitorHelper.afterTime(date, holder.getInheritedDeadline())))
                date = holder.getInheritedDeadline();
        }
        return date;
    }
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
        String oid = getOid(obj).toString();
        int ix = oid.lastIndexOf('.');
        return oid.substring(ix+1);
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
    private boolean equals(Object first, Object second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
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

    private boolean same(Object first, Object second) {
        if (first != null) {
            return first.equals(second);
        }
        if (second == null) {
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

}
