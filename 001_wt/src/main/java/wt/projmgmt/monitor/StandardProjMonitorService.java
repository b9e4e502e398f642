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

public class StandardProjMonitorService extends StandardManager
    implements ProjMonitorService, ProjMonitorServiceSvr, Serializable {

    private static final String RESOURCE =
        "wt.projmgmt.monitor.monitorResource";
    private static final String CLASSNAME = StandardProjMonitorService.class.getName();

    private static final String PROJECT_SCHEDULE_QUEUE_NAME = "ProjectScheduleQueue";
    private ScheduleQueue projectScheduleQueue;

    private static final String PROJMGMT_PROPAGATION_QUEUE_NAME = "ProjMgmtPropagationQueue";
    private ProcessingQueue projmgmtPropagationQueue;

    private static final boolean USE_QUEUE;

    private static final int PROPAGATION_QUEUE_INTERVAL;

    /**
     * Static initializers run in textual order, so this one runs before the property block below.
     * Anything it reaches that reads VERBOSE, USE_QUEUE or the other flags sees them still at
     * false or 0.
     */
    public static final StandardProjMonitorService service
                 = getStandardProjMonitorService();

    private static final boolean VERBOSE;
    private static final boolean VERBOSE_INFO;
    private static final boolean VERBOSE_SCHEDULE;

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

                queueDeadline((Deliverable) deliverable);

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

}
