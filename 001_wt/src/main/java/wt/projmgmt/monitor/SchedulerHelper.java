/*
 * Schedules project execution objects. It records actual start and finish dates, moves planned
 * starts and estimated finishes, and pushes each change on to holders, linked deliverables or
 * activities, successors and proxies. Public entry points lock the object, change it inside a
 * Transaction, and then call propagateFinishDate or propagateTimeToStart. These either propagate
 * at once or, when wt.projmgmt.useQueue is true (its default), add an entry to the monitor
 * service's propagation queue, which later calls the public propagateFinish or propagateStart by
 * name with object identifiers. For a container, changeStart loads the whole hierarchy into maps,
 * visits each node after its children and predecessors, then fires events and updates successors
 * outside the hierarchy. The externalized form holds only a version number.
 */
package wt.projmgmt.monitor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.ProjAdminHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjExecServerHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectAssignment;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.projmgmt.execution.StandardProjExecService;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.msproject.Utils;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableHolder;
import wt.projmgmt.resource.DeliverableLink;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjResourceServerHelper;
import wt.projmgmt.resource.Work;
import wt.projmgmt.util.CalendarHelper;
import wt.projmgmt.util.ProjectManagementException;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.queue.MethodArgument;
import wt.queue.ProcessingQueue;
import wt.queue.QueueEntryInfo;
import wt.queue.QueueHelper;
import wt.queue.QueueInfo;
import wt.queue.ScheduleQueueEntry;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;
import wt.workflow.work.ActivityAssignmentLink;
import wt.workflow.work.WorkItemLink;

/**
 * This class houses methods used by the project mgmt scheduling algorithm.
 */
public class SchedulerHelper implements Externalizable {

    /**
     * Resource bundle for the ProjectManagementException messages raised here, and for the message
     * key passed to checkManagerAccess.
     */
    private static final String RESOURCE = "wt.projmgmt.monitor.monitorResource";
    /**
     * Also passed as the target class of queue entries, so queued work resolves the static
     * propagateFinish and propagateStart methods of this class by name.
     */
    private static final String CLASSNAME = SchedulerHelper.class.getName();

    static final long serialVersionUID = 1;

    /**
     * Written first by writeExternal and compared by readVersion. A stream carrying any number
     * other than this one or OLD_FORMAT_VERSION_UID fails with InvalidClassException.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * Accepted on read with no further data. When the input is a PDSObjectInput, accepting it also
     * requests a rewrite of the stored blob in the current format.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 5231491381525056169L;

    /**
     * Monitor service implementation, resolved once at class load. It supplies the propagation
     * queue used by propagateFinishDate and propagateTimeToStart, and the deliverable finish
     * roll-up used by propagateStart. The cast requires the registered ProjMonitorService manager
     * to be a StandardProjMonitorService; otherwise class initialization fails.
     */
    public static final StandardProjMonitorService service =
            (StandardProjMonitorService) ManagerServiceFactory
            .getDefault().getManager(ProjMonitorService.class);

    /**
     * Tracing switches that print to standard output. Most traces test VERBOSE or
     * VERBOSE_SCHEDULE, but some test only one of them, so both flags may be needed to see a full
     * trace.
     */
    private final static boolean VERBOSE;
    private final static boolean VERBOSE_SCHEDULE;
    /**
     * Chooses between running propagation in the caller's transaction (false) and adding an entry
     * to the propagation queue that runs later (true).
     */
    private final static boolean USE_QUEUE;

    static {
        // Both verbose flags default to false and the queue flag to true. Any failure while
        // reading the local properties aborts class initialization with
        // ExceptionInInitializerError, so any later use of the class in the same JVM fails as
        // well.
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            VERBOSE =
                    wtproperties.getProperty("wt.projmgmt.monitor.verbose", false);
            VERBOSE_SCHEDULE =
                    wtproperties.getProperty("wt.projmgmt.monitor.schedule.verbose",
                            false);
            USE_QUEUE = wtproperties.getProperty("wt.projmgmt.useQueue", true);
        } catch (Throwable throwable2) {
            System.err.println("Error initializing " + CLASSNAME);
            throwable2.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable2);
        }
    }

    /**
     * Only the version number is written, because the class carries no instance state.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);

    }

    /**
     * Reads the version number and lets readVersion choose the format. Both flags start as false.
     */
    public void readExternal(ObjectInput input)
            throws IOException, java.lang.ClassNotFoundException {
        long serialVersion = input.readLong();
        readVersion(this, input, serialVersion, false, false);
    }

    /**
     * Current-format streams go straight to the reader for that version, which has nothing further
     * to read. Other streams go to readOldVersion, which throws for unknown numbers. A successful
     * old-format read from a PDSObjectInput then asks the evolvable framework to rewrite the
     * object. The returned flag is the one produced by the chosen reader.
     */
    protected boolean readVersion(SchedulerHelper obj, ObjectInput input,
                                  long serialVersion, boolean passedInObjRef,
                                  boolean passedInObj)
            throws IOException, java.lang.ClassNotFoundException {
        if (serialVersion == EXTERNALIZATION_VERSION_UID) {
            passedInObj = readVersion957977401221134810L(
                    input, serialVersion, passedInObj);
            return passedInObj;
        } else {
            passedInObj =
                    readOldVersion(input, serialVersion, passedInObjRef, passedInObj);
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }

        }
        return passedInObj;
    }

    /**
     * Accepts OLD_FORMAT_VERSION_UID with nothing more to read. Any other number is rejected, and
     * the message carries both the stream's number and the local one.
     */
    private boolean readOldVersion(
            ObjectInput input, long serialVersion,
            boolean passedInObjRef, boolean passedInObj)
            throws IOException, java.lang.ClassNotFoundException {

        // Read older format, implement upgrade path, if appropriate

        if (serialVersion == OLD_FORMAT_VERSION_UID) {
            return true;
        } else {
            throw new InvalidClassException(
                    CLASSNAME, "Local class not compatible: " +
                    "stream classdesc externalizationVersionUID=" +
                    serialVersion + " local class externalizationVersionUID=" +
                    EXTERNALIZATION_VERSION_UID);
        }
    }

    /**
     * Changes a node's actual finish date and rolls the changes upward and downward.
     *
     * @param exec_obj     The node object.
     * @param actualFinish The node's actual finish date.
     * @return The updated node object.
     * @exception WTException An error occurred upward or downward roll up.
     */

    public static ExecutionObject changeActualFinish(ExecutionObject exec_obj, Timestamp actualFinish)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> changeActualFinish: " + exec_obj.getName() +
                    ", time = " + actualFinish);
        }

        // Read before locking, so the early exit below needs no transaction. Whether this value is
        // null later decides between modifying an existing actual finish and closing the node for
        // the first time.
        Timestamp oldFinish = exec_obj.getEndTime();

        // Equal times return the object unchanged. This check also ends the mutual recursion
        // between an activity and its linked deliverable further down, because the partner's call
        // back arrives with the same finish.
        if (ProjMonitorHelper.sameTime(oldFinish, actualFinish)) { // same finish
            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   changeActualFinish - OUT: same finish");
            }
            return exec_obj;
        }

        ExecutionObject new_exec_obj=null;
        Transaction txn = new Transaction();
        try {
            txn.start();
            // Locking returns the copy that is updated and saved. The end time is read again from
            // this copy so that the FINISH_CHANGE event below reports the value held when the
            // transaction began.
            exec_obj =
                    (ExecutionObject) ProjMgmtServerHelper.lock(exec_obj);
            Timestamp temp_oldFinish = exec_obj.getEndTime();

            exec_obj.setEndTime(actualFinish);
            // The duration follows the new end time and is set before either branch saves.
            exec_obj.setDuration(
                    ProjExecServerHelper.service.computeDuration(exec_obj));

            // A node that already had an actual finish only gets its end time and duration
            // changed. The closing steps in the else branch (health, roll-up switches, percent and
            // work) apply only when a node receives its first actual finish.
            if (oldFinish != null) { // modify

                new_exec_obj =
                        (ExecutionObject) PersistenceHelper.manager.save(exec_obj);

            }
            else { // close

                // Captured before the closing changes so that propagateChange can compare the old
                // percent, work and status with the new ones.
                MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(exec_obj);
                exec_obj.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
                // Percent-complete and work roll-ups are switched off so that the values fixed at
                // closing are not recomputed from components afterwards.
                exec_obj.getConfiguration().setRollUpPercentComplete(false);
                exec_obj.getConfiguration().setRollUpWork(false);
                exec_obj.setPercentComplete(100);
                // After this step performed work equals total work. Example: performed 6 of total
                // 10 with isUpdateWorkComputePerComp set makes the total 6; performed 0 makes the
                // performed work 10, whatever the flag.
                if ((exec_obj.getPerformedWork().doubleValue() != 0)
                    && (exec_obj.getConfiguration().isUpdateWorkComputePerComp()))
                    exec_obj.setTotalWork(exec_obj.getPerformedWork());
                else
                    exec_obj.setPerformedWork(exec_obj.getTotalWork());

                new_exec_obj =
                        (ExecutionObject) PersistenceHelper.manager.save(exec_obj);

                // Only when the plan links deliverables: the service implementation synchronises
                // the deliverable side with the activity or deliverable that was just closed.
                if (
                      new_exec_obj.getPlan().getConfiguration().isLinkDeliverables())
                {
                    if (new_exec_obj instanceof ProjectActivity ||
                         new_exec_obj instanceof Deliverable)
                    {
                        StandardProjMonitorService obj =
                                (StandardProjMonitorService)
                                    ServiceFactory.getManagerImpl(
                                          ProjMonitorServerHelper.service);
                        obj.synchDeliverable(new_exec_obj);
                    }
                }
                // Pushes the closing values to the holders, comparing them with the snapshot taken
                // before the changes.
                ProjMonitorServerHelper.service.propagateChange(
                    new_exec_obj, oldInfo);

            }

            // A linked activity and deliverable share the actual finish. Each side calls this
            // method on its partner, and the same-finish check at the top stops the partner from
            // calling back a second time.
            if (new_exec_obj.getPlan().getConfiguration().isLinkDeliverables()){
                if (new_exec_obj instanceof ProjectActivity ||
                         new_exec_obj instanceof Deliverable) {

                   if (new_exec_obj instanceof ProjectActivity) {
                       Deliverable del =
                           ((ProjectActivity)new_exec_obj).getLinkedDeliverable();

                       if (del != null) {
                          del =
                           (Deliverable) changeActualFinish(del, actualFinish);
                       }
                  }
                  else if (new_exec_obj instanceof Deliverable) {
                     ProjectActivity act =
                      ((Deliverable)new_exec_obj).getLinkedActivity();
                     if (act != null) {
                       act = (ProjectActivity)
                           changeActualFinish(act, actualFinish);
                     }
                  }
                  // Read again because the partner's update can have written this object again.
                  new_exec_obj = (ExecutionObject)
                      PersistenceHelper.manager.refresh(new_exec_obj);
               }
            }

            // Holders are closed or reopened first. After that, the estimated-finish propagation
            // runs or is queued with the finish held before this call.
            propagateActualFinish(new_exec_obj);

            propagateFinishDate(new_exec_obj, oldFinish);

            // The event receives a MonitorInfo carrying only the old finish taken from the locked
            // copy.
            ProjMgmtServerHelper.service.processProjMgmtEvent(
                ProjectEventType.FINISH_CHANGE, new_exec_obj,
                    getMonitorInfo(temp_oldFinish));

            if (new_exec_obj instanceof ProjectWorkItem ||
                    new_exec_obj instanceof ProjectActivity) {

               // Work items and activities also have their resource allocation recalculated for
               // the new finish.
               ProjResourceServerHelper.service.updateResourceAllocation(
                new_exec_obj);

            }

            // Clearing txn after commit keeps the finally block from rolling back a committed
            // transaction. Any exception before this point rolls the transaction back there and is
            // passed on to the caller.
            txn.commit();
            txn = null;

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   changeActualFinish - OUT for exec_obj [" +
                    new_exec_obj+"]");
            }

            return new_exec_obj;
        }
        finally {
            if (txn != null) {
                txn.rollback();
            }
        }
    }

    /**
     * Changes a node's actual start date and rolls the changes upward and downward.
     *
     * @param node        The node object.
     * @param actualStart The node's actual start date.
     * @return The updated node object.
     * @exception WTException An error occurred upward or downward roll up.
     */

    public static ExecutionObject changeActualStart(ExecutionObject node, Timestamp actualStart)
            throws wt.util.WTException {

        // Delegates with up set to true, so the node's own start-computed flag and roll-up
        // switches may change. Holder updates made by propagateActualStart pass false instead.
        return changeActualStart(node, actualStart, true);
    }

    /**
     * Changes a node's start roll the dates upwatds and downwards.
     * The method can be called from the scheduling algorithm and the new start
     * date has to respect an external restriction conveyed by the <i>direction</i>
     * parameter.
     *
     * @param node        The node object.
     * @param source  The the cause of the start date change. Must be null when the
     *                method is called from the dependency change maintenance.
     * @param newStart    The node's start date.
     * @param direction   UP, DOWN or BOTH.
     * @return The updated node object.
     * @exception WTException An error occurred upward or downward roll-ups.
     */

    public static ExecutionObject changeStart(ExecutionObject node, ExecutionObject source,
                                              Timestamp newStart, int direction)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> changeStart: " + node.getName() +
                    ", new start = " + newStart +
                    ", start computed = " + isStartComputed(node) +
                    ", direction = " + getDirection(direction)
                    + "\n      old start = " + getTimeToStart(node)
                    + ", source = " + (source == null ? "null" : source.getName()));
        }

        // The node must be enabled before anything is read or locked.
        ProjMonitorServerHelper.checkEnabled(node);

        // A missing time to start is treated as a data error and raised as a runtime exception,
        // not as a scheduling case.
        Timestamp oldStart = getTimeToStart(node);
        if (oldStart == null) {
            throw new WTRuntimeException("Time to start null in " + node.getName());
        }

        ExecutionObject new_node =null;
        Transaction txn = new Transaction();
        try {
            txn.start();
            node = (ExecutionObject) ProjMgmtServerHelper.lock(node);
            // Start as reported before the change. For leaf nodes it is passed to setNewFinish as
            // the old start, so the finish is recomputed from the new start while keeping the old
            // duration.
            Timestamp actualStart = ProjExecHelper.getStart(node);
            Timestamp oldFinish = node.getEstimatedFinishDate();
            if (oldStart != null) {
                // Only a move to an earlier start is clamped, and only up to the earliest allowed
                // start from predecessors and container. Example: old start 10th, request 5th,
                // earliest 8th gives 8th. A request for the 12th passes unchanged.
                if (ProjMonitorHelper.afterTime(oldStart, newStart)) {
                    Timestamp earliest = getEarliestTimeToStart(node);
                    if (earliest != null &&
                        ProjMonitorHelper.afterTime(earliest, newStart)) {
                        newStart = earliest;
                    }
                }
            }

            ((WfExecutionObject) node).getEventConfiguration().setStartComputed(true);

            // The flag set just above marks the start as computed, so the scheduler may move it
            // again later. Containers are rescheduled with their whole hierarchy; leaf nodes get
            // the new time to start and a finish recomputed from it.
            if (node instanceof WfContainer) {

                new_node = (ExecutionObject) changeStart(
                    (WfContainer) node, newStart);
            }
            else {

                ((WfExecutionObject) node).setTimeToStart(newStart);
                new_node = setNewFinish(node, null, actualStart, false);
            }

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("      " + new_node.getName() +
                        ": time to start set = " + newStart +
                        ", finish = " + new_node.getEstimatedFinishDate());
            }

            // direction UP
            propagateTimeToStart(new_node, source, actualStart, 1);

            // The UP propagation above passes the source along, so propagateStart can forward it
            // when it moves the container.
            txn.commit();
            txn = null;


            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   changeStart - OUT: " + new_node.getName() +
                        ", time to start = " + getTimeToStart(new_node) +
                        ", start computed = " + isStartComputed(new_node));
            }

            return new_node;
        }
        finally {
            if (txn != null) {
                txn.rollback();
            }
        }
    }

    /**
     * Changes a node's time to start and propagates the change.
     * The method can also be used to remove a time to start constraint by calling
     * it with a null value.
     *
     * @param node        The node object.
     * @param newStart    The node's start date.
     * @return The updated node object.
     * @exception WTException An application specific error occurred.
     */

    public static ExecutionObject changeTimeToStart(ExecutionObject node, Timestamp newStart)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> changeTimeToStart: " + node.getName() +
                    ", new start = " + newStart +
                    ", start computed = " + isStartComputed(node));
        }

        // Kept to decide later whether the queued start event must be moved and whether the change
        // of the computed flag needs its own save.
        boolean oldStartComputed =
            isStartComputed(node);

        // Disabled or closed nodes are rejected before any check on dates.
        checkEnabledNotClosed(node);

        // A node with an actual start cannot get a new planned start. Error 45 names the node.
        if (hasStarted(node)) { // report error
            Object [] args = { node.getName() };
            throw new ProjectManagementException(RESOURCE, "45", args);
        }

        Timestamp oldStart =
            getTimeToStart(node);
        if (oldStart == null) {
            throw new WTRuntimeException("Time to start null in " + node.getName());
        }

        // Asking for the current time only turns a computed start into a manual one. The node is
        // saved without a transaction and without any propagation.
        if (newStart != null &&
            ProjMonitorHelper.sameTime(newStart, oldStart))
        {
            ((WfExecutionObject) node).getEventConfiguration().setStartComputed(false);
            ExecutionObject new_node =
                (ExecutionObject) PersistenceHelper.manager.save(node);
            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   changeTimeToStart - OUT (same time): "
                    + new_node.getName() +
                    ", start computed = " +
                         isStartComputed(new_node));
            }
            return new_node;
        }

        /* cannot start before the earlient time to start */

        Timestamp earliest = getEarliestStart(node);
        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("   new start = " + newStart + ", earliest = " + earliest +
                ", timeToStart = " + oldStart);
        }

        // Only an earlier request is checked against the earliest start from predecessors and
        // container. Example: current 10th, request 6th, earliest 8th raises error 46 showing the
        // 8th in the server time zone; a request for the 9th passes. A null request skips this
        // check.
        if ((newStart != null &&
             ProjMonitorHelper.afterTime(oldStart, newStart)))
        {
            if ((earliest != null) &&  ProjMonitorHelper.afterTime(earliest, newStart)) {
                Object [] args = { node.getName(),
                    WTStandardDateFormat.format(earliest, 22, null,
                        ProjAdminHelper.service.getServerTimeZone()) };
                throw new ProjectManagementException(RESOURCE, "46", args);
            }
        }

        // Manager access is checked only after the date rules pass; the key selects the message
        // used if access is denied.
        ProjMonitorServerHelper.checkManagerAccess(node, "43");

        ExecutionObject new_node =null;

        Transaction txn = new Transaction();

        try {
            txn.start();
            // The node is locked and its start is read again, so the old start passed on below
            // comes from the locked copy.
            node = (ExecutionObject) ProjMgmtServerHelper.lock(node);
            MonitorInfo.newMonitorInfo(node);
            oldStart = ProjExecHelper.getStart(node);

            Timestamp oldFinish = node.getEstimatedFinishDate();

            // A node that was already manual has a queued start event at its old time, and that
            // event is moved to the new time.
            if (!isStartComputed(node) && newStart != null) {

                rescheduleStart(node, newStart);

            }

            // A supplied date makes the start manual; a null date makes it computed.
            if (newStart != null) { // manual time to start

                ((WfExecutionObject) node).getEventConfiguration().setStartComputed(false);

            }
            else { // user selected automatic scheduling

                ((WfExecutionObject) node).getEventConfiguration().setStartComputed(true);
                // use the rolled up start of the components, else the earliest
                // start, else the plan's time to start
                newStart = rollUpStartTime(node);
                if (newStart == null) {
                   newStart = earliest;
                }
                if (newStart == null) {
                  newStart = node.getPlan().getTimeToStart();
                  // If none of the three fallbacks yields a date, the call fails with a runtime
                  // exception naming the plan.
                  if (newStart == null) {
                    throw new WTRuntimeException(
                      "Time to start null in " + node.getPlan().getName());
                  }
                }

                ((WfExecutionObject) node).setTimeToStart(newStart);

                // A node switching from manual to automatic also has its queued start event moved
                // to the computed time.
                if (!oldStartComputed) {
                    rescheduleStart(node, newStart);
                }

                // save only if the start computed flag changed
                if (oldStartComputed ^ isStartComputed(node))
                   node = (ExecutionObject)
                      PersistenceHelper.manager.save(node);
            }

            // From here on, both branches behave like changeStart: containers reschedule their
            // hierarchy, and leaf nodes recompute their finish from oldStart.
            if (node instanceof WfContainer) { // process containers

                new_node = (ExecutionObject) changeStart((WfContainer) node, newStart);
            }
            else {
                ((WfExecutionObject) node).setTimeToStart(newStart);
                new_node = setNewFinish(node, null, oldStart, false);
            }

            // Plans and summary activities propagate in both directions, so their deliverables
            // move and, for a plan, its proxies too. Other nodes only propagate upward, toward
            // their container.
            if (new_node instanceof ProjectPlan ||
                new_node instanceof SummaryActivity)
            {
                // direction BOTH
                propagateTimeToStart(new_node, null, oldStart, 2);
            }
            else {
                // direction UP
                propagateTimeToStart(new_node, null, oldStart, 1);
            }

            // Finish propagation runs only when the estimated finish actually moved.
            if (!ProjMonitorHelper.sameTime(
                  new_node.getEstimatedFinishDate(), oldFinish))
            {
                propagateFinishDate(new_node, oldFinish);
            }

            txn.commit();
            txn = null;

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   changeTimeToStart - OUT: " + new_node.getName() +
                        ", time to start = " + getTimeToStart(new_node) +
                        ", start computed = " + isStartComputed(new_node));
            }

            return new_node;
        }
        finally {
            if (txn != null) {
                txn.rollback();
            }
        }
    }

    /**
     * Changes a node's start.
     * The method is used during the scheduling algorithm when no previoulsy
     * set time to start date is present.
     *
     * @param node        The node object.
     * @param source  The the cause of the start date change. Must be null when the
     *                method is called from the dependency change maintenance.
     * @param newStart    The node's potential start date, null if oldStart is non null.
     * @param direction   UP, DOWN or BOTH.
     * @return The updated node object.
     * @exception WTException An error occurred upward or downward roll up.
     */

    public static ExecutionObject changeTimeToStart(ExecutionObject node,
                                                    ExecutionObject source,
                                                    Timestamp newStart,
                                                    int direction)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> changeTimeToStart: " + node.getName() +
                    ", new start = " + newStart + ", direction = " + getDirection(direction)
                    + ", start computed = " + isStartComputed(node)
                    + "\n      old start = " + getTimeToStart(node)
                    + ", source = " + (source == null ? "null" : source.getName()));
        }

        // The node must be enabled. A disabled node fails here instead of being skipped.
        ProjMonitorServerHelper.checkEnabled(node);

        // Started nodes keep their dates; scheduling requests on them are ignored rather than
        // reported.
        if (hasStarted(node)) {
            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   changeTimeToStart - OUT: already started: " +
                    node.getName());
            }
            return node;
        }

        // A null request uses the plan's actual start, then the plan's time to start, and fails
        // with a runtime exception when neither is set.
        if (newStart == null) { // use inherited start

            ProjectPlan plan = node.getPlan();
            newStart = plan.getStartTime();
            if ( newStart == null) { // use proj. plan start
               newStart = plan.getTimeToStart();
               if (newStart == null)
                    throw new WTRuntimeException(
                          "Time to start null in " + plan.getName());
            }

        }

        Timestamp oldStart =
            getTimeToStart(node);
        if (oldStart == null) {
            throw new WTRuntimeException("Time to start null in " + node.getName());
        }

        // With a source, an unchanged date ends here. Without a source, the node is rescheduled
        // anyway, so dependency maintenance still recomputes its finish.
        if (source != null &&
            ProjMonitorHelper.sameTime(newStart, oldStart)) {
            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   changeTimeToStart - OUT: same time: " +
                    node.getName());
            }
            return node;
        }

        if (oldStart != null) {
            // A manual start that is already later than the requested one wins, and only the
            // finish propagation runs. Example: a manual start on the 12th whose predecessor now
            // ends on the 9th stays on the 12th.
            if (!isStartComputed(node)) {
                if (ProjMonitorHelper.afterTime(oldStart, newStart)) {
                    propagateFinishDate(node, null);
                    if (VERBOSE || VERBOSE_SCHEDULE) {
                        System.out.println("   changeTimeToStart - OUT: start set, new start prior: " +
                            node.getName());
                    }

                    return node;
                }
           }
        }

        // Otherwise the start goes through changeStart, which clamps it to the earliest allowed
        // start and marks it computed.
        ExecutionObject new_node =
          changeStart(node, source, newStart, direction);

        // A null old finish makes propagateFinishToHolders skip its isPropagateFinish test and
        // recompute each open holder.
        propagateFinishDate(new_node, null);

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("   changeTimeToStart - OUT: " + new_node.getName() +
                 ", start = " + getTimeToStart(new_node) +
                 ", start computed = " + isStartComputed(new_node));
        }

        return new_node;
    }

    /**
     * Computes the finish date for a container based on the easiest rule: the later
     * finish date of its children.
     *
     * @param node        The container or container-like node.
     * @param nodeToSkip  A component to ignore, or null.
     * @return The finish date.
     * @exception WTException An application specific error occurred.
     */

    public static Timestamp computeFinish(ExecutionObject node, ExecutionObject nodeToSkip)
            throws WTException {

         if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> ProjMonitorService.computeFinish: " +
                node.getName() + ", finish roll up status = " +
                   node.getConfiguration().isRollUpFinishDate() +
              ", skip = " + (nodeToSkip == null ? "null" : nodeToSkip.getName()));
        }

        // A node that does not roll up its finish keeps its own estimate. The exception is when
        // the method context holds usePlanConfiForFinishDtRollup as true and the node's plan rolls
        // up finishes; then the roll-up below runs.
        if (!node.getConfiguration().isRollUpFinishDate()) {
          boolean usePlanConfi=false;
          Boolean b= (Boolean)
              MethodContext.getContext().get("usePlanConfiForFinishDtRollup");

          usePlanConfi =  (b !=null) ? b.booleanValue() : false;

          boolean planConfi = false;
          if (usePlanConfi){
             planConfi = node.getPlan().getConfiguration().isRollUpFinishDate();
          }
          if (!planConfi)
             return node.getEstimatedFinishDate();
        }

        // A proxy finishes with the plan it refers to. Without a plan it returns its own start
        // from ProjExecHelper.getStart.
        if (node instanceof ProjectProxy) {

            ProjectPlan plan = (ProjectPlan) ((ProjectProxy) node).getPerformerRef().getObject();
            if (plan != null) {
               return plan.getEstimatedFinishDate();
            }
            else {
               return ProjExecHelper.getStart(node);
            }
        }

        // Zero means there is nothing to skip, consistent with getId returning 0 for a null node.
        long idToSkip = 0L;
        if (nodeToSkip != null) {
            idToSkip = getId(nodeToSkip);
        }

        Timestamp finish = null;

        for (Enumeration en = ProjMonitorServerHelper.getComponents(node);
             en.hasMoreElements(); ) {

            ExecutionObject ref = (ExecutionObject) en.nextElement();
            // The component to skip is matched by database id, not by object identity.
            if (idToSkip == getId(ref)) {
               if (VERBOSE || VERBOSE_SCHEDULE)
                    System.out.println("      component = " + ref.getName() + ": ignored");
            }
            else {
               if (VERBOSE || VERBOSE_SCHEDULE) {
                  System.out.println("\tcomputFinish: component " + ref.getName() +
                      "\n end time is " + ref.getEndTime() +
                      "est finish is " + ref.getEstimatedFinishDate());
               }
               // A component's actual end wins over its estimate. Example: A ended on the 3rd,
               // while B has no end and an estimate of the 7th, so the rolled-up finish is the
               // 7th.
               if (ref.getEndTime() != null) {
                    finish = ProjMonitorHelper.afterTime(ref.getEndTime(), finish) ?
                             ref.getEndTime() : finish;
               }
               else {
                    finish = ProjMonitorHelper.afterTime(ref.getEstimatedFinishDate(), finish) ?
                             ref.getEstimatedFinishDate() : finish;
               }
            }


        }

        // With no components, or none with a date, the finish is what the node reports for a zero
        // duration.
        if (finish == null) {
            finish = node.getFinishDate(new TimeToElapse(0));
        }

        if (VERBOSE || VERBOSE_SCHEDULE)
        {
            System.out.println("   computeFinish - OUT: " + node.getName() +
             ", finish = " + finish);
        }

        return finish;
    }


    /**
     * <p>Computes the earliest time to start a node.</p>
     * <ul>
     * <li>A node that has already started returns its actual start.</li>
     * <li>A project plan returns its time to start, or today when the start is
     * computed and no time to start is set.</li>
     * <li>Other nodes use the later of the predecessors' finish dates and the
     * container's time to start; without any of these, today is used when the
     * container's start is not computed, but not earlier than the container's
     * time to start.</li>
     * </ul>
     *
     * @param node        The node.
     * @return The start date.
     * @exception WTException An application specific error occurred.
     */

    public static Timestamp getEarliestTimeToStart(ExecutionObject node)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> getEarliestTimeToStart: " + node.getName()
                    + ", current start = " + getTimeToStart(node));
        }

        if (node.getStartTime() != null) {
            if (VERBOSE || VERBOSE_SCHEDULE)
                System.out.println("   getEarliestTimeToStart - OUT: already started: "
                    + node.getStartTime());
            return node.getStartTime();
        }

        Timestamp earliest = null;
        // A node with an actual start has already returned above, so from here on every node is
        // unstarted.
        if (node instanceof ProjectPlan) {
          if (((ProjectPlan)node).getEventConfiguration().isStartComputed()){
            earliest = getTimeToStart(node);
            if (earliest != null){
              if (VERBOSE || VERBOSE_SCHEDULE)
                   System.out.println(
                     "   getEarliestTimeToStart - OUT: project plan, " +
                      "returning plan start - "+earliest);
              return earliest;
            }
            //plan start is null return today.
            else {
              if (VERBOSE || VERBOSE_SCHEDULE)
                   System.out.println(
                     "   getEarliestTimeToStart - OUT: project plan start is "+
                     "null returning today "+new Timestamp(System.currentTimeMillis()));

              return Utils.alignTime(new Timestamp(System.currentTimeMillis()),false);
            }

          }
          else {
            if (VERBOSE || VERBOSE_SCHEDULE)
               System.out.println(
                    "   getEarliestTimeToStart - OUT: project plan: "
                    +((ProjectPlan)node).getTimeToStart());
            return ((ProjectPlan)node).getTimeToStart();
            }
        }
        else {
            // Other nodes take the latest predecessor or container bound. getEarliestStart returns
            // null when no predecessor has a date and no container date applies.
            earliest = getEarliestStart(node);
            if (earliest == null) {
               Timestamp today =
                Utils.alignTime(new Timestamp(System.currentTimeMillis()), false);

               ExecutionObject container = (ExecutionObject)
                   ((WfNode) node).getParentProcessRef().getObject();
               // A container with a computed start leaves the result null. Example: today aligned
               // to the 12th and a manual container starting on the 15th give the 15th; with the
               // container on the 10th, the 12th is returned.
               if (!((WfExecutionObject) container).getEventConfiguration().isStartComputed())
               {
                  Timestamp containerEarliest =
                    ((WfExecutionObject) container).getTimeToStart();
                  if (ProjMonitorHelper.afterTime(today, containerEarliest))
                     earliest = today;
                  else
                     earliest = containerEarliest;
               }
            }
        }
        if (VERBOSE || VERBOSE_SCHEDULE)
        {
            System.out.println("   getEarliestTimeToStart - OUT: " +  earliest);
        }
        return earliest;
    }

    /**
     * Tells if a node is a start node, iow. if it is either the only node with
     * no predecessors or one of the nodes with no predecessors as seen as they
     * were adjacent nodes.
     *
     * @param  node        The node.
     * @return true if is the earliest start node, false otherwise.
     * @exception WTException An application specific error occurred.
     */

    public static boolean isEarliestNode(ProjectNode node)
            throws WTException {

        // Compares the node's id with the ids of the enabled sibling milestones, activities,
        // proxies and summaries whose time to start equals the lowest one. With ties, several
        // nodes count as earliest.
        WfContainer container = (WfContainer) ((WfNode) node).getParentProcessRef().getObject();
        ArrayList starts = getEarliestStartNode(container);
        if (starts.contains(new Long(getId(node))))
        {
            return true;
        }
        return false;
    }

    /**
     * Tells if a predecessor should be propagated the recently computed finish.
     * Propagation requires the successor to roll up its finish date; on removal
     * the successor's finish must not be after the old finish, otherwise the two
     * finish dates must differ.
     *
     * @param successor     The successor node.
     * @param predecessor The predecessor node.
     * @param old_finish  The predecessor's previous estimated finish date value.
     * @param remove  True for actual removal, false for modification or addition.
     * @return boolean true if the predecessor wants to get updated with the successor's
     *                 finish date, false instead.
     * @exception WTException An application specific error occurred.
     */

    public static boolean isPropagateFinish(ExecutionObject successor,
                                            ExecutionObject predecessor,
                                            Timestamp old_finish,
                                            boolean remove)
            throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println("=> isPropagateFinish: " +
                " roll ups finish = " + successor.getConfiguration().isRollUpFinishDate() +
                ", old date = " + old_finish +
                ", is removal = " + remove +
                "\n      to  : " + successor.getName() +
                ", finish = " + successor.getEstimatedFinishDate() +
                "\n      from: " + predecessor.getName() +
                ", finish = " + predecessor.getEstimatedFinishDate()
                );
        }

        // A successor that does not roll up its finish never receives the predecessor's finish,
        // whatever the dates.
        if (!successor.getConfiguration().isRollUpFinishDate()) {

            if (VERBOSE_SCHEDULE) {
                System.out.println(
                    "   isPropagateFinish - OUT: not rolling up: "
                    + successor.getName());
            }
            return false; // no roll up
        }

        Timestamp sccFinish =
            successor.getEstimatedFinishDate();
        Timestamp precFinish =
            predecessor.getEstimatedFinishDate();

        boolean propagate = true;
        // On removal, a successor finishing on the 12th after an old finish of the 10th is left
        // alone, while one finishing on the 9th is updated. For additions and changes, equal
        // finishes mean there is nothing to move.
        if (remove) { /* dependency removal */

            if (old_finish != null &&
                ProjMonitorHelper.afterTime(sccFinish, old_finish))
            {
                propagate = false;
            }
        }
        else {
            if (ProjMonitorHelper.sameTime(sccFinish, precFinish))
            {
                propagate = false;
            }
        }

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println(
                "   isPropagateFinish - OUT: " + successor.getName() +
                ", propagate = " + propagate);
        }

        return propagate;
    }

    /**
     * Performs a series of checks:
     * <ol>
     * <li>Checks that if the work starts on an activity the actual start is
     * set. Containers and milestones use the earliest start of their components.</li>
     * <li>Checks that performed Work = total Work makes the activity to change
     * state to "completed". the method sets the actual finish date.</li>
     * <li>Checks that an activity whose performed work no longer equals its
     * total work has no actual finish date.</li>
     * </ol>
     * @param exec_obj         The node or resource involved in the change.
     * @param old_info     The old information set.
     * @param new_info     The new information set.
     * @param is_prop      True if a changed finish date has to be propagated.
     * @return The node object, updated if anything changed.
     * @exception WTException A checking rule failed.
     */

    public static ExecutionObject processPerformedWork(
            ExecutionObject exec_obj, MonitorInfo old_info,
            MonitorInfo new_info, boolean is_prop)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE)
        {
            System.out.println("=> *** processPerformedWork: " +
                exec_obj.getName() + ", oldInfo = " + old_info +
                ", newInfo = " + new_info);
        }

        // The owner's calendar aligns the actual dates recorded below. The cast requires the owner
        // to be a WTUser.
        WTUser user = (WTUser)
            OwnershipHelper.getOwner(exec_obj);

        // is_changed triggers the single save, mustRefreshHierarchy triggers finish propagation,
        // and started ensures that at most one STATE_CHANGE event is published per call.
        boolean is_changed = false;
        boolean mustRefreshHierarchy = false;
        boolean started = false;

        // The start and estimated finish from before any change, used to tell whether setNewFinish
        // moved the finish.
        Timestamp actualStart = ProjExecHelper.getStart(exec_obj);

        Timestamp actualFinish = exec_obj.getEstimatedFinishDate();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Work performedWork = exec_obj.getPerformedWork();
        Work totalWork = exec_obj.getTotalWork();

        // step 1

        boolean startIt = false;

        // Work rising from exactly zero to above zero counts as starting, even when the node's own
        // performed work still reads zero.
        if(old_info.getPerformedWork()!=null && new_info.getPerformedWork()!=null &&
          old_info.getPerformedWork().doubleValue()==0.0 && new_info.getPerformedWork().doubleValue()>0.0){

          if(VERBOSE || VERBOSE_SCHEDULE) {
              System.out.println("   startIt = true");
          }
          startIt=true;
        }

        Timestamp newStart = null;

        // Step 1 applies only to nodes without an actual start that show performed work or a start
        // signal.
        if (!hasStarted(exec_obj)) {
          if (performedWork.doubleValue() > 0.0 || startIt) {
            // When the plan records actual dates, containers and milestones take their earliest
            // started component, falling back to now. Otherwise the planned start, as reported by
            // ProjExecHelper.getStart, becomes the actual start.
            if (exec_obj.getPlan().getConfiguration().isRecordActualDates())
            {
                if (exec_obj instanceof WfContainer ||
                    exec_obj instanceof Milestone)
                {
                    newStart = rollUpStartTime(exec_obj);
                }

                if (newStart == null) {
                    newStart = now;
                 }

            }
            else {

                 newStart = ProjExecHelper.getStart(exec_obj);
          }

            if (VERBOSE || VERBOSE_SCHEDULE) {
               System.out.println("   set actual start: " + exec_obj.getName() +
                    ", start = " + newStart);
            }

            // The chosen start is aligned against the owner's calendar before being stored.
            exec_obj.setStartTime(
                Utils.alignTime(newStart, user, false));

            // Containers get their finish from their components elsewhere. Other nodes recompute
            // theirs from the old start, and a moved finish means the hierarchy must be updated.
            if (!(exec_obj instanceof WfContainer)) {

               exec_obj = setNewFinish(exec_obj, null, actualStart, false);
               if (!ProjMonitorHelper.sameTime(
                   actualFinish, exec_obj.getEstimatedFinishDate()))
               {
                    mustRefreshHierarchy = true;
               }
            }

            if (started == false) { // sets this flag to avoid double ev. publ.
               ProjMgmtServerHelper.service.processProjMgmtEvent(
                  ProjectEventType.STATE_CHANGE, exec_obj, null);

               started = true;
            }
            is_changed = true;
         }
      }

      // step 2

      Timestamp newFinish = null;

      // Step 2 closes an open node whose performed work matches its total, or reopens a closed
      // node whose work no longer matches.
      if (exec_obj.getEndTime() == null &&
            ProjMonitorHelper.sameWork(performedWork, totalWork))
        {

            // Recording plans use the latest component end for containers and milestones, which is
            // null while any component is open, and fall back to now aligned to the owner's
            // calendar. Other plans take the estimated finish as the actual one.
            if (exec_obj.getPlan().getConfiguration().isRecordActualDates())
            {
                if (exec_obj instanceof WfContainer ||
                    exec_obj instanceof Milestone)
                {
                    newFinish = rollUpEndTime(exec_obj);
                }
                if (newFinish == null) {
                    newFinish = Utils.alignTime(now, user, true);
                }
            }
            else {
                newFinish = exec_obj.getEstimatedFinishDate();
            }

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   set actual finish: " + exec_obj.getName() +
                    ", finish = " + newFinish);
            }

            // Closing sets the health to unavailable and switches status roll-up on.
            exec_obj.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
            exec_obj.getConfiguration().setRollUpStatus(true);
            exec_obj.setEndTime(newFinish);
            if (started == false) {
               ProjMgmtServerHelper.service.processProjMgmtEvent(
                  ProjectEventType.STATE_CHANGE, exec_obj, null);
               started = true;
            }

            // The duration follows the new actual finish.
            exec_obj.setDuration(
                ProjExecServerHelper.service.computeDuration(exec_obj));

            is_changed = true;
            mustRefreshHierarchy = true;

         }
         else if (exec_obj.getEndTime() != null &&
                     !ProjMonitorHelper.sameWork(performedWork, totalWork))
         {

            if (VERBOSE || VERBOSE_SCHEDULE) {
               System.out.println("   unset actual finish: " + exec_obj.getName());
            }

            // Reopening clears the end and recomputes health from the non-cancelled components.
            exec_obj.setEndTime(null);
            if (started == false) {
               ProjMgmtServerHelper.service.processProjMgmtEvent(
                  ProjectEventType.STATE_CHANGE, exec_obj, null);
               started = true;
            }
            exec_obj.setHealthStatus(computeStatus(exec_obj));
            is_changed = true;
            mustRefreshHierarchy = true;
         }

        // Nothing is saved if neither step changed the node. is_prop lets the caller suppress
        // finish propagation even when the finish moved.
        if (is_changed) {
            exec_obj =
                (ExecutionObject) PersistenceHelper.manager.save(exec_obj);
            System.out.println("is_propagate is " + is_prop + " finishChanged is " + mustRefreshHierarchy);
            if (is_prop && mustRefreshHierarchy) {
               propagateFinishDate(exec_obj, null);
            }
        }
        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("   processPerformedWorked - OUT: " + exec_obj.getName() +
                ", percent = " + exec_obj.getPercentComplete() +
                ", start = " + ProjExecHelper.getStart(exec_obj) +
                 ", finish = " + exec_obj.getEndTime());
        }
        return exec_obj;
    }

    /**
     * Propagates upward finish.
     *
     * @param exec_obj       The node.
     * @param old_finish The existing finish date before modification.
     * @exception WTException An application specific error occurred.
     */

    public static void propagateFinishDate(ExecutionObject exec_obj, Timestamp old_finish)
            throws WTException {

       if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> propagateFinishDate: " + exec_obj.getName());
       }

       // Any value stored under preventSchedulePropagation in the current method context turns
       // this propagation off.
       boolean preventSchedulePropagation =
            MethodContext.getContext().get("preventSchedulePropagation") != null;

       if (preventSchedulePropagation)
       {
            if (VERBOSE || VERBOSE_SCHEDULE)
            {
                System.out.println("   propagateFinishDate - OUT: skipped " +
                    "because we're preventing propagation");
            }
            return ;
       }

       // Direct propagation runs inside the caller's transaction; queued propagation runs later
       // and reads the objects again by identifier.
       if (!USE_QUEUE)
       {
           propagateFinish(exec_obj, old_finish);
       }
       else {
           // The entry names propagateFinish on CLASSNAME with the argument types ObjectIdentifier
           // and Timestamp, so the public propagateFinish(ObjectIdentifier, Timestamp) has to keep
           // exactly that signature.
           ProcessingQueue queue =
                service.getPropagationQueue();
           Class [] cls = { ObjectIdentifier.class, Timestamp.class };
           Object [] args = { getOid(exec_obj), old_finish };
           // The entry is added as the administrator, and the caller's effective principal is
           // restored in finally even when adding fails.
           WTPrincipal principal = SessionHelper.manager.getAdministrator();
           WTPrincipal backup =
            SessionContext.setEffectivePrincipal(principal);
           try {
               queue.addEntry(principal, "propagateFinish", CLASSNAME, cls, args);
           }
           finally {
               SessionContext.setEffectivePrincipal(backup);
           }
       }
       if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("   propagateFinishDate - OUT: " + exec_obj.getName());
       }
    }

    /**
     * Propagates downward on the start pane, the time to finish date.
     *
     * @param node       The node.
     * @exception WTException An application specific error occurred.
     * @deprecated
     */

    public static void propagateTimeToFinish(ProjectNode node)
            throws wt.util.WTException {

        // Every call fails with a runtime exception.
        throw new WTRuntimeException("Method no longer in use");
    }

    /**
     * Propagates recursively, depending on direction, time to start changes.
     *
     * @param exec_obj          The node.
     * @param source      The#id of the node that triggered the change.
     * @param oldStart    The old time to start date.
     * @param direction   One among UP, DOWN, BOTH.
     * @exception WTException An application specific error occurred.
     */

    public static void propagateTimeToStart(
            ExecutionObject exec_obj, ExecutionObject source,
            Timestamp oldStart, int direction)
            throws wt.util.WTException {

       if (VERBOSE_SCHEDULE) {
            System.out.println("=> propagateTimeToStart: " + exec_obj.getName() +
                 ", start = " + getStartTime(exec_obj) +
                 ", time to start = " + getTimeToStart(exec_obj) +
                 ", direction = " + getDirection(direction));
       }

       boolean preventSchedulePropagation =
            MethodContext.getContext().get("preventSchedulePropagation") != null;

       if (preventSchedulePropagation)
       {
            if (VERBOSE || VERBOSE_SCHEDULE)
            {
                System.out.println("   propagateTimeToStart - OUT: skipped " +
                    "because we're preventing propagation");
            }
            return;
       }

       // Same choice as in propagateFinishDate: run now in the caller's transaction, or queue for
       // later.
       if (!USE_QUEUE)
       {
           propagateStart(exec_obj, source, oldStart, new Integer(direction));
       }
       else {
           ProcessingQueue queue =
                   service.getPropagationQueue();
           // The argument types must match the public propagateStart(ObjectIdentifier,
           // ObjectIdentifier, Timestamp, Integer). A null source is queued as a null identifier
           // and read back as no source.
           Class [] cls = { ObjectIdentifier.class, ObjectIdentifier.class,
                       Timestamp.class, Integer.class };
           Object [] args = { getOid(exec_obj), getOid(source), oldStart,
                              new Integer(direction) };
           WTPrincipal principal = SessionHelper.manager.getAdministrator();
           WTPrincipal backup = SessionContext.setEffectivePrincipal(principal);
           try {
               queue.addEntry(principal, "propagateStart", CLASSNAME, cls, args);
           }
           finally {
               SessionContext.setEffectivePrincipal(backup);
           }
       }

       if (VERBOSE_SCHEDULE) {
            System.out.println("   propagateTimeToStart - OUT: " +
                    exec_obj.getName());
        }
    }

    /**
     * Sets node's earliest time to start, as computed by
     * getEarliestTimeToStart.
     *
     * @param node       The node.
     * @return The node with a new time to start.
     * @exception WTException An application specific error occurred.
     */

    public static ProjectNode setEarliestTimeToStart(ProjectNode node)
            throws WTException {

        // direction BOTH
        return (ProjectNode) changeTimeToStart(node, null,
                getEarliestTimeToStart(node), 2);
    }

    /**
     * Sets a node's new finish date conditional to its template object finish
     * date being different from the newly computed one.
     *
     * @param node        The node.
     * @param newFinish   The new finish date.
     * @param oldStart    The node's existing start date.
     * @param override    Override milestone rollUp
     * @return The updated node.
     * @exception WTException An application specific error occurred.
     */

    public static ExecutionObject setNewFinish(ExecutionObject node,
                                               Timestamp newFinish,
                                               Timestamp oldStart,
                                               boolean override)
            throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println("=> setNewFinish: " + node.getName() +
                ", finish = " + node.getEstimatedFinishDate() +
                ", old start = " + oldStart +
                "\n      new finish = " + newFinish +
                ", override = " + override);
        }

        // Objects that are not stored yet just take the given finish, null included, with no
        // transaction and no events.
        if (!PersistenceHelper.isPersistent(node)) {

            node.setEstimatedFinishDate(newFinish);
            if (VERBOSE_SCHEDULE) {
                System.out.println("   setNewFinish - OUT: not persistent: " +
                    node.getName());
            }
            return node;
        }

        Timestamp actualStart = ProjExecHelper.getStart(node);

        // With no explicit finish and an unchanged start, the node is returned untouched.
        if (newFinish == null && ProjMonitorHelper.sameTime(oldStart, actualStart))
        {
            if (VERBOSE_SCHEDULE) {
                System.out.println("   setNewFinish - OUT: nothing to do: " +
                     node.getName());
            }
            return node;
        }

        ExecutionObject new_node =null;

        Transaction txn = new Transaction();
        WTPrincipal backup = null;
        // The work below runs as the administrator; the previous principal is restored in the
        // finally block.
        WTPrincipal workflow = SessionHelper.manager.getAdministrator();

        TimeToElapse duration = null;
        try {

            txn.start();
            // Read inside the transaction to decide at the end whether a FINISH_CHANGE event is
            // due.
            Timestamp oldFinish = node.getEstimatedFinishDate();

            backup = SessionContext.setEffectivePrincipal(workflow);

            WfTemplateObject template = node.getTemplateObject();

            // Milestones always, and summaries and plans without an explicit finish, take the
            // latest component finish when they roll up finishes and override is false. Example:
            // components estimated on the 4th and 9th, plus one that ended on the 6th, give the
            // 9th.
            if (((node instanceof Milestone) ||
                 ((node instanceof SummaryActivity) && (newFinish == null)) ||
                 ((node instanceof ProjectPlan) && (newFinish == null)))
                && node.getConfiguration().isRollUpFinishDate() && !override)
            {

                // compute finish date from latest component and set it

                Timestamp latest = null;
                Timestamp endTime = null;

                for (Enumeration en = ProjMonitorServerHelper.getComponents(node);
                        en.hasMoreElements(); ) {

                    ExecutionObject child = (ExecutionObject) en.nextElement();
                    // Each child contributes its actual end when set, otherwise its estimated
                    // finish.
                    endTime = getFinish(child);
                    if (latest == null) {
                        if(endTime != null)
                                latest = endTime;
                    }
                    else if (endTime != null) {
                           if (latest.before(endTime))
                             latest = endTime;
                    }
                    if(VERBOSE_SCHEDULE)
                    {
                        System.out.println(
                            "   We're a milestone: rollUpEndTime returned ["+
                            latest + "]");
                    }
                }

                // With no dated component, newFinish stays as it was passed, possibly null, and
                // the branches below handle it.
                if (latest != null) { // there are components, latest is their latest finish

                    newFinish = latest;
                }
            }

            // A deliverable whose plan rolls up deliverables keeps its finish date;
            // only its duration is recomputed.

            if ((node instanceof Deliverable) && (!override) && (node.getPlan().getConfiguration().isRollUpDeliverables())) {
                // The duration is measured from the current start to the unchanged estimated
                // finish.
                duration = CalendarHelper.calculateDuration(node, actualStart, node.getEstimatedFinishDate());
                newFinish = node.getEstimatedFinishDate();

                if(VERBOSE_SCHEDULE){
                  System.out.println("   Setting the deliverable ["+node+"]'s "+
                                     "duration to ["+duration+"].");

                }
                ((Deliverable)node).setDuration(duration);
            }
            else if ((node instanceof ProjectProxy) && (newFinish == null)){
                // A proxy measures its duration from its current start and then stores the finish
                // that this duration gives.
                duration = CalendarHelper.calculateDuration(node, actualStart, node.getEstimatedFinishDate());
                newFinish = node.getFinishDate(duration);
                node.setEstimatedFinishDate(newFinish);
           }
           else if (newFinish == null) {
                // Without an explicit finish the node keeps its old duration: it is measured from
                // oldStart to the old estimate and applied again through getFinishDate. The finish
                // therefore follows the start.
                duration = CalendarHelper.calculateDuration(
                    node, oldStart, node.getEstimatedFinishDate());
                newFinish = node.getFinishDate(duration);
                node.setEstimatedFinishDate(newFinish);
            }
            else {

                // An explicit finish is stored as given.
                node.setEstimatedFinishDate(newFinish);
                // An override pins the finish by switching finish roll-up off, so later component
                // changes no longer move it.
                if (override) {
                    node.getConfiguration().setRollUpFinishDate(false);
                }

                if (template != null) {

                    // The duration is cleared so that the service derives it again from the dates.
                    // The template is locked and updated only when its duration differs.
                    node.setDuration(null);
                    duration =
                        ProjExecHelper.service.getDuration(node);

                    if (!duration.equals(template.getDuration())) {
                        template = (WfTemplateObject)
                                PersistenceHelper.manager.lockAndRefresh(template);
                        template.setDuration(duration);
                        PersistenceServerHelper.manager.update(template);
                    }

                }

                // Deliverables store the duration computed from their new dates.
                if (node instanceof Deliverable) {

                    duration =
                        ProjExecServerHelper.service.computeDuration(node);

                    node.setDuration(duration);

                    if (VERBOSE_SCHEDULE){
                       System.out.println("   After setting a deliverable's estimated "+
                                          "finish; we're updating the deliverable ["+
                                          node+"]'s duration to ["+duration+"].");
                    }

                }
            }

            // With linked deliverables, an activity and its deliverable share finish and duration.
            // The partner is refreshed, updated, saved and given its own FINISH_CHANGE event.
            if(node.getPlan().getConfiguration().isLinkDeliverables()){

                if (node instanceof ProjectActivity) {

                    Deliverable del = ((ProjectActivity)node).getLinkedDeliverable();
                    if (del != null) {

                       del = (Deliverable) PersistenceHelper.manager.refresh(del, false, true);
                       Timestamp dOldFinish = del.getEstimatedFinishDate();

                       del.setDuration(duration);
                       del.setEstimatedFinishDate(newFinish);
                       del = (Deliverable) PersistenceHelper.manager.save(del);

                       ProjMgmtServerHelper.service.processProjMgmtEvent(
                            ProjectEventType.FINISH_CHANGE, del, getMonitorInfo(dOldFinish));

                   } // end if

                }
                else if (node instanceof Deliverable) {

                    ProjectActivity act = ((Deliverable)node).getLinkedActivity();
                    if (act != null) {

                       act = (ProjectActivity) PersistenceHelper.manager.refresh(act, false, true);
                       Timestamp actOldFinish = act.getEstimatedFinishDate();

                       act.setEstimatedFinishDate(newFinish);
                       act.setDuration(duration);

                       WfTemplateObject actTObj = act.getTemplateObject();
                       actTObj = (WfTemplateObject) PersistenceHelper.manager.refresh(actTObj, false, true);
                       if(!duration.equals(actTObj.getDuration())){
                          actTObj.setDuration(duration);
                          PersistenceHelper.manager.save(actTObj);
                       }

                       act = (ProjectActivity) PersistenceHelper.manager.save(act);
                       // The linked activity also keeps its template duration in step, and its new
                       // finish is propagated to its holders and successors.
                       propagateFinishDate(act, null);
                       ProjMgmtServerHelper.service.processProjMgmtEvent(
                            ProjectEventType.FINISH_CHANGE, act, getMonitorInfo(actOldFinish));

                    } // end if

                }
            }

            // The node is saved once, after every branch above has set its finish and duration.
            new_node = (ExecutionObject) PersistenceHelper.manager.save(node);

            // The saved plan replaces the cached copy for its project in
            // StandardProjExecService.projectPlanMap.
            if(new_node instanceof ProjectPlan){
               Project2 project = (Project2)new_node.getContainer();
               StandardProjExecService.projectPlanMap.put(project, (ProjectPlan)new_node);
            }

            // A running milestone at 100 percent, with finish roll-up off and a duration of more
            // than zero days, has its queued completion event moved to the new finish.
            if (new_node instanceof Milestone &&
                new_node.getExecutionState().equals(ProjectState.RUNNING) &&
                new_node.getPercentComplete() == 100 &&
                !new_node.getConfiguration().isRollUpFinishDate() &&
                new_node.getDuration().getDays() > 0)
            {
                rescheduleFinish((Milestone) new_node, newFinish);
            }

            // No event is fired for the object being created in this method context (key
            // projmgmt.createObj), nor when the finish did not move.
            ExecutionObject obj = (ExecutionObject)
                MethodContext.getContext().get("projmgmt.createObj");

            if ((obj == null || !new_node.equals(obj))
                 && (!ProjMonitorHelper.sameTime(
                        oldFinish, new_node.getEstimatedFinishDate())))
           {

                ProjMgmtServerHelper.service.processProjMgmtEvent(
                    ProjectEventType.FINISH_CHANGE, new_node,
                        getMonitorInfo(oldFinish));
            }

            txn.commit();
            txn = null;
        }
        finally {

            if (txn != null) {
                txn.rollback();
            }

            SessionContext.setEffectivePrincipal(backup);

        }

        if (VERBOSE_SCHEDULE) {
            System.out.println(
                "   setNewFinish - OUT: " + new_node.getName() +
                ", duration = " + (duration == null ? "null" :
                                    Long.toString(duration.longValue())) +
                ", new finish = " + new_node.getEstimatedFinishDate());
        }

        return new_node;
    }

   /**
    * The current format has no fields after the version number, so reading succeeds at once.
    */
   private boolean readVersion957977401221134810L(
      ObjectInput input, long serialVersion,
      boolean passedInObj)
      throws IOException, java.lang.ClassNotFoundException
   {

       return true;
    }

    /**
     * Latest finish among the predecessor nodes, raised to the container's start when no
     * predecessor lies in the same container. A plan returns null. Example: predecessors in the
     * same container ending on the 5th and 8th give the 8th, and the container is not consulted.
     */
    public static Timestamp getEarliestStart(ExecutionObject node)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> getEarliestStart: " + node.getName()
                    + ", current start = " + getTimeToStart(node));
        }

        if (node instanceof ProjectPlan) {
            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   getEarliestStart - OUT - ProjectPlan, returning null.");
            }
            return null;
        }
        ExecutionObject ancestor = (ExecutionObject)
            ((WfNode) node).getParentProcessRef().getObject();

        Timestamp currentDate = null;
        boolean noneAreAncestor = true;

        QueryResult qr = ProjExecHelper.service.getPredecessors((ProjectNode) node);
        while (qr.hasMoreElements()) {

            Object obj = qr.nextElement();
            if (VERBOSE || VERBOSE_SCHEDULE)
            {
                System.out.println("   pred obj = " + getOid(obj));
            }

            // Predecessors that are not project nodes add no date and are not counted as siblings.
            if (!(obj instanceof ProjectNode))
            {
                continue;
            }

            ProjectNode pred = (ProjectNode) obj;

            // A predecessor's actual end is used when set, otherwise its estimated finish.
            Timestamp endDate = getFinish(pred);

            if (VERBOSE || VERBOSE_SCHEDULE)
            {
                System.out.println("   pred = " + pred.getName() +
                    ", finish = " + endDate);
            }

            if (endDate != null &&
                (currentDate == null || ProjMonitorHelper.afterTime(endDate, currentDate)))
            {
                currentDate = endDate;
            }

            ExecutionObject eobj = (ExecutionObject)
                ((WfNode) pred).getParentProcessRef().getObject();

            // A single predecessor in the same container is enough to skip the container bound
            // below.
            if (getOid(ancestor).equals(getOid(eobj)))
            {
                noneAreAncestor = false;
            }
        }

        if (noneAreAncestor)
        {
            Timestamp ancestorTTS = null;
            // A manual container supplies its own time to start. A computed one is asked for its
            // earliest time to start, which recurses upward until it reaches the plan.
            if (!((WfExecutionObject) ancestor).getEventConfiguration().isStartComputed())
            {
                ancestorTTS = ((WfExecutionObject) ancestor).getTimeToStart();
            }
            else {
                ancestorTTS = getEarliestTimeToStart(ancestor);
            }

            if (VERBOSE || VERBOSE_SCHEDULE)
            {
                System.out.println("   container earliest = " + ancestorTTS);
            }

            // The container bound applies only when it is later than the predecessors' finishes,
            // or when there are none.
            if (ancestorTTS != null && (currentDate == null ||
                    ProjMonitorHelper.afterTime(ancestorTTS, currentDate)))
            {
                currentDate = ancestorTTS;
            }

        }

        if (VERBOSE || VERBOSE_SCHEDULE)
        {
            System.out.println("   getEarliestStart - OUT: " + currentDate);
        }

        return currentDate;
    }

    /**
     * Maps the direction codes used in traces: 0 DOWN, 1 UP, 2 BOTH. Any other value is shown as
     * unknown.
     */
    public static String getDirection(int direction) {
        if (direction == 0) {
            return "DOWN";
        }
        else if (direction == 1) {
            return "UP";
        }
        else if (direction == 2) {
            return "BOTH";
        }
        else {
            return "UNKNOWN DIRECTION";
        }

    }

    /**
     * up is true for direct calls and false when a holder is updated from its components. Only
     * with true do roll-up switches and start-computed flags change.
     */
    private static ExecutionObject changeActualStart(
            ExecutionObject node, Timestamp actualStart, boolean up)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> changeActualStart: " + node.getName() +
                    ", time = " + actualStart);
        }

        Timestamp oldStart = node.getStartTime();

        // The display state from before the change is compared at the end to decide whether a
        // STATE_CHANGE event is published for manual nodes.
        ProjectState oldState = ProjExecHelper.getDisplayState(node);

        // Equal starts return at once, which also stops the recursion between linked activity and
        // deliverable below.
        if (ProjMonitorHelper.sameTime(oldStart, actualStart))
        {
            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   changeActualStart - OUT: same start");
            }
            return node;
        }

        Transaction txn = new Transaction();
        try {
            txn.start();
            node =  (ExecutionObject) ProjMgmtServerHelper.lock(node);

            node.setStartTime(actualStart);

            boolean sendState = false;

            // Snapshot taken after the new start is set; propagateChange uses it when the start is
            // removed.
            MonitorInfo oldInfo =
                MonitorInfo.newMonitorInfo(node);

            // Removing the actual start also removes the actual finish and rebuilds the planned
            // start.
            if (oldStart != null && actualStart == null) { // down date

                node.setEndTime(null);

                if (node instanceof WfExecutionObject) {
                    boolean requiresInspection = false;
                    do {

                        // Nodes with at least one project-node predecessor, and plans, get their
                        // time to start from getEarliestTimeToStart. A null result keeps the old
                        // value.
                        if (node instanceof ProjectNode) {
                            for (QueryResult qr = ProjExecHelper.service.getPredecessors((ProjectNode) node);
                                    qr.hasMoreElements(); ) {

                                Object obj = qr.nextElement();
                                if (obj instanceof ProjectNode) {

                                    requiresInspection = true;
                                    break;
                                }
                            }
                        }
                        else if (node instanceof ProjectPlan) {
                            requiresInspection = true;
                        }
                    }
                    while (false);

                    if (requiresInspection) { // require time to start derivation

                        Timestamp earliest = getEarliestTimeToStart(node);
                        if (earliest != null) {
                            ((WfExecutionObject) node).setTimeToStart(earliest);
                        }

                    }
                    ((WfExecutionObject) node).getEventConfiguration().setStartComputed(true);
                    // Saved before propagating, so propagation reads the new time to start;
                    // propagation then runs in both directions.
                    node =  (ExecutionObject)
                        PersistenceHelper.manager.save(node);

                    // direction BOTH
                    propagateTimeToStart(node, null, ((WfExecutionObject) node).getTimeToStart(), 2);

                    // Propagation can save this node again when it runs directly. The refreshed
                    // copy is taken only when its update count is higher than the one held here.
                    ExecutionObject refresh = (ExecutionObject)
                                PersistenceHelper.manager.refresh(node);
                    if (refresh.getPersistInfo().getUpdateCount() > node.getPersistInfo().getUpdateCount())
                    {
                        node = refresh;
                    }

                }

                // Leaf-like nodes return to the not-started state: unavailable health, 0 percent
                // and no performed work. With up, their percent and work roll-ups are switched
                // off.
                if (!(node instanceof WfContainer) &&
                    !(node instanceof ProjectProxy))
                {
                    node.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
                    node.setPercentComplete(0);
                    node.setPerformedWork(new Work(0));
                    if (up) {
                        node.getConfiguration().setRollUpPercentComplete(false);
                        node.getConfiguration().setRollUpWork(false);
                    }
                }

                sendState = true;
            }

            // A direct call that sets a start makes a container, or any node that has components,
            // keep a manual start.
            if (actualStart != null) {

              if (up && (node instanceof WfContainer)) {

                ((WfExecutionObject) node).getEventConfiguration().setStartComputed(false);

              }
              else {

                Enumeration en = ProjMonitorServerHelper.getComponents(node);
                if (up && en.hasMoreElements()) {

                    // time to start and actual start go together

                    ((WfExecutionObject) node).getEventConfiguration().setStartComputed(false);

                }
              }

            }

            // The finish is recomputed keeping the duration measured from the old start.
            Timestamp oldFinish = node.getEstimatedFinishDate();
            node = setNewFinish(node, null, oldStart, false);

            node = (ExecutionObject) PersistenceHelper.manager.save(node);

            // A linked partner gets the same actual start through the public overload, which uses
            // up set to true.
            if(node.getPlan().getConfiguration().isLinkDeliverables()){

              if (node instanceof ProjectActivity ||
                  node instanceof Deliverable)
              {

                 if (node instanceof ProjectActivity) {
                    Deliverable del = ((ProjectActivity)node).getLinkedDeliverable();
                    if (del != null) {
                        del = (Deliverable)
                            changeActualStart(del, actualStart);
                    }
                 }
                 else if (node instanceof Deliverable) {
                    ProjectActivity act = ((Deliverable)node).getLinkedActivity();
                    if (act != null) {
                       act = (ProjectActivity)
                         changeActualStart(act, actualStart);
                    }
                 }
                 node = (ExecutionObject)
                    PersistenceHelper.manager.refresh(node);

              }

            }

            // Holders that roll up their start are updated with the earliest started component.
            propagateActualStart(node);

            // Taken only when propagation saved a newer version of this node.
            ExecutionObject refresh = (ExecutionObject)
                                PersistenceHelper.manager.refresh(node);
            if (refresh.getPersistInfo().getUpdateCount() > node.getPersistInfo().getUpdateCount())
            {
                node = refresh;
            }

            // Finish propagation runs only when the estimated finish moved.
            if (!ProjMonitorHelper.sameTime(
                 oldFinish, node.getEstimatedFinishDate())) {

                propagateFinishDate(node, oldFinish);

            }

            if (sendState) { // actual start removed: propagate the reset values

               ProjMonitorServerHelper.service.propagateChange(node, oldInfo);

            }

            node.setDuration(ProjExecServerHelper.service.computeDuration(node));

            ProjectState newState = ProjExecHelper.getDisplayState(node);

            // Only manual nodes publish the state change here.
            if(ProjExecHelper.isManual(node) && !newState.equals(oldState))
               ProjMgmtServerHelper.service.processProjMgmtEvent(
                  ProjectEventType.STATE_CHANGE, node, newState);

            txn.commit();
            txn = null;

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   changeActualStart - OUT for [" +
                    node.getName()+"]");
            }
            return node;
        }
        finally {
            if (txn != null) {
                txn.rollback();
            }
        }
    }

    private static void propagateActualStart(ExecutionObject node) throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> propagateActualStart: " + node.getName() +
                 ", start = " + node.getStartTime());
        }

        // A node with nothing holding it has nothing to propagate.
        Enumeration en = ProjMonitorServerHelper.getHolders(node);
        if (!en.hasMoreElements()) {

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   propagateActualStart - OUT: no holders: " +
                    node.getName());
            }
            return;

        }

        Timestamp currentDate = node.getStartTime();
        while (en.hasMoreElements()) {

            // Summaries and plans are always updated. Other holders are skipped while their start
            // is manual.
            ExecutionObject nextValue = (ExecutionObject) en.nextElement();

            // should check for boolean only if it's not a summary
            // activity or a project plan.

            if (!(nextValue instanceof SummaryActivity) &&
                  !(nextValue instanceof ProjectPlan) &&
                  !((WfExecutionObject) nextValue).getEventConfiguration().isStartComputed())
                // no start rollup
            {

                if (VERBOSE)
                {
                    boolean val = ((WfExecutionObject) nextValue).getEventConfiguration().isStartComputed();
                    System.out.println("propagateActualStart - OUT: isStartComputed "+ val);
                }

                continue;
            }

            // Earliest actual start among the holder's components. When no component has started
            // it is null, which removes the holder's actual start through the removal path of
            // changeActualStart.
            Timestamp earliest = getEarliestStartedTime(nextValue, node);

            if (VERBOSE || VERBOSE_SCHEDULE)
            {
                System.out.println("   earliest = " + earliest);
            }

            // false leaves the holder's flags and roll-up switches untouched; the call then
            // recurses through the holder's own holders.
            nextValue = changeActualStart(nextValue, earliest, false);

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   " + nextValue.getName() + ", start = " +
                     nextValue.getStartTime());
            }
        }

        if (VERBOSE || VERBOSE_SCHEDULE)
        {
            System.out.println("   propagateActualStart - OUT for ["+
                 node.getName()+"]");
        }
    }

    private static void propagateActualFinish(ExecutionObject node)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> propagateActualFinish: " + node.getName() +
                  ", finish = " + node.getEndTime());
        }

        Enumeration en = ProjMonitorServerHelper.getHolders(node);
        if (!en.hasMoreElements()) {

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   propagateActualFinish - OUT: no holders: " +
                    node.getName());
            }
            return;

        }

        Timestamp closed_date = node.getEndTime();
        // Read once, because every holder in the loop belongs to the same plan setting.
        boolean linkDeliv =
          node.getPlan().getConfiguration().isLinkDeliverables();

        while (en.hasMoreElements()) {

            ExecutionObject holder = (ExecutionObject) en.nextElement();
            // Holders are read again before deciding, since earlier iterations can have changed
            // shared objects.
            holder = (ExecutionObject)
                PersistenceHelper.manager.refresh(holder);

            // Without deliverable linking, a deliverable's finish neither closes nor reopens the
            // activity that holds it.
            if (!linkDeliv &&
                  node instanceof Deliverable &&
                    holder instanceof ProjectActivity)
            {
               if (VERBOSE || VERBOSE_SCHEDULE) {
                 System.out.println("  skipping holder ["+holder.getName()+
                 "] of type ProjectActivity because exec_obj is a deliverable and "+
                 "we're not in linked deliverable mode.");
               }
               continue;
            }

            // A removed actual finish reopens each holder that was not skipped above.
            if (closed_date == null) {

               changeActualFinish(holder, null);
            }
            else { // close the node

                // Example: components that ended on the 3rd and 6th close the holder on the 6th,
                // while one open component leaves it open. Holders that do not roll up percent
                // complete are never closed here.
                Timestamp latest = getLatestFinishTime(holder);

                if (latest == null || latest.equals(holder.getEndTime())) {
                   // cannot close holder, or nothing to change
                   if (VERBOSE || VERBOSE_SCHEDULE) {
                       System.out.println(
                           "   propagateActualFinish - OUT: container not finished or same finish");
                   }
                   continue;

                }
                else if (holder.getConfiguration().isRollUpPercentComplete()) {
                    holder = changeActualFinish(holder, latest);
                }
            }

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   " + holder.getName() + ", finish = " +
                    holder.getEndTime());
            }
        }

        if (VERBOSE || VERBOSE_SCHEDULE)
        {
            System.out.println("   propagateActualFinish - OUT");
        }
    }

    /**
     * Latest actual end among the components. It is null as soon as one component has no end, and
     * also when there are no components.
     */
    private static Timestamp getLatestFinishTime(ExecutionObject container)
            throws WTException {

        Timestamp latest = null;

        for (Enumeration en = ProjMonitorServerHelper.getComponents(container);
             en.hasMoreElements(); ) {

            ExecutionObject node = (ExecutionObject) en.nextElement();
            Timestamp ds = node.getEndTime();

            if (ds == null) {
                return null;
            }
            else if (latest == null || ds.after(latest)) {
                latest = ds;
            }
        }

        return latest;
    }

    /**
     * Earliest actual start among the holder's components; null when none has started.
     */
    private static Timestamp getEarliestStartedTime(
            ExecutionObject holder, ExecutionObject node)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> getEarliestStartedTime for holder[" +
             holder + "]  and contained [" + node + "]");
        }

        Timestamp earliest = null;
        long node_id = getId(node);

        // Containers are read with one UNION ALL query over enabled milestones, activities,
        // proxies and summaries whose parent is the container. Each row holds the start time,
        // followed by the id as a BigDecimal.
        if (holder instanceof WfContainer) { // find earliest among siblings

            ObjectIdentifier oid = getOid(holder);

            CompoundQuerySpec cqs = new CompoundQuerySpec();
            try {
                cqs.setSetOperator(SetOperator.UNION_ALL);
            }
            catch (WTPropertyVetoException wtpve) {
                throw new WTException(wtpve);
            }

            cqs.addComponent(getQuerySpec(Milestone.class, "startTime", oid));
            cqs.addComponent(getQuerySpec(ProjectActivity.class, "startTime", oid));
            cqs.addComponent(getQuerySpec(ProjectProxy.class, "startTime", oid));
            cqs.addComponent(getQuerySpec(SummaryActivity.class, "startTime", oid));

            QueryResult qr = PersistenceHelper.manager.find(cqs);
            if(VERBOSE || VERBOSE_SCHEDULE)
            {
                System.out.println("      node id = " + node_id);
            }

            while (qr.hasMoreElements()) {
                Object [] obj = (Object []) qr.nextElement();
                Timestamp startTime = (Timestamp) obj[0];
                long n_id = ((BigDecimal) obj[1]).longValue();
                if(VERBOSE || VERBOSE_SCHEDULE)
                {
                    System.out.println("      ...retrieved id = " + n_id +
                        ", node start = " + startTime);
                }

                if (startTime != null) {
                    if (earliest == null || startTime.before(earliest)) {
                        earliest = startTime;
                    }
                }
            }

        }
        else {

            // Other holders scan the actual starts of their components in memory.
            Enumeration en = ProjMonitorServerHelper.getComponents(holder);
            while (en.hasMoreElements()) {
                ExecutionObject n = (ExecutionObject) en.nextElement();
                Timestamp startTime = n.getStartTime();
                if(VERBOSE || VERBOSE_SCHEDULE)
                {
                    System.out.println("      ...retrieved name = " + n.getName() +
                        ", node start = " + startTime + ", earliest ["+earliest+"]");
                }
                if (startTime != null) {
                   if (earliest == null || startTime.before(earliest)) {
                        earliest = startTime;
                   }
                }
            }
        }

        if (VERBOSE || VERBOSE_SCHEDULE)
        {
            System.out.println(" out - getEarliestStartedTime, earliest is: "+earliest+".");
        }

        return earliest;
    }

    /**
     * Ids of the enabled child nodes whose time to start equals the lowest among all children. The
     * query result is read twice: once to find the minimum, then again after reset to collect the
     * matching ids.
     */
    private static ArrayList getEarliestStartNode(WfContainer container)
            throws WTException {

        ObjectIdentifier oid = getOid(container);

        CompoundQuerySpec cqs = new CompoundQuerySpec();
        try {
            cqs.setSetOperator(SetOperator.UNION_ALL);
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }

        cqs.addComponent(getQuerySpec(Milestone.class, "timeToStart", oid));
        cqs.addComponent(getQuerySpec(ProjectActivity.class, "timeToStart", oid));
        cqs.addComponent(getQuerySpec(ProjectProxy.class, "timeToStart", oid));
        cqs.addComponent(getQuerySpec(SummaryActivity.class, "timeToStart", oid));

        QueryResult qr = PersistenceHelper.manager.find(cqs);

        ArrayList time2Starts = new ArrayList();
        while (qr.hasMoreElements()) {
            Object [] obj = (Object []) qr.nextElement();
            Timestamp startTime = (Timestamp) obj[0];
            time2Starts.add(startTime);
        }

        // After sorting, the earliest time to start is first, and only that element is compared.
        Collections.sort(time2Starts);

        ArrayList starts = new ArrayList();
        qr.reset();

        while (qr.hasMoreElements()) {
            Object [] obj = (Object []) qr.nextElement();
            Timestamp startTime = (Timestamp) obj[0];
            if(startTime.equals(time2Starts.get(0))){
               long n_id = ((BigDecimal) obj[1]).longValue();
               starts.add(new Long(n_id));
            }
        }

        return starts;
    }

    /**
     * Builds one branch of a union: it selects the named attribute, then the object id, for
     * enabled objects of the class whose parent process is the given container. Callers read these
     * columns as obj[0] and obj[1].
     */
    private static QuerySpec getQuerySpec(
            Class persistable, String attr, ObjectIdentifier oid)
            throws WTException {


        QuerySpec qs = new QuerySpec();
        int inx = qs.appendClassList(persistable, false);

        qs.appendSelectAttribute(attr, inx, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", inx, false);

        qs.appendWhere(new SearchCondition(
                persistable, "parentProcessRef.key", SearchCondition.EQUAL, oid));

        qs.appendAnd();
        qs.appendWhere(new SearchCondition(persistable, "enabled", "TRUE"));

        return qs;

    }

    /**
     * Rows of finish data for a node's components, chosen by type. Milestones read their
     * deliverables, summaries their contained nodes, activities their work items plus their
     * deliverables, and plans their contained nodes plus project deliverables. Any other class
     * fails with a runtime exception.
     */
    private static QueryResult getComponentTimes(ExecutionObject node)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> ProjMonitor.getComponentTimes: " + node.getName());
        }
        QueryResult qr = null;
        if (node instanceof Milestone) {
            qr = getDeliverableTimes((DeliverableHolder) node);
        }
        else if (node instanceof SummaryActivity) {
            qr = getContainedNodeTimes((SummaryActivity) node);
        }
        else if (node instanceof ProjectActivity) {

            // We need to examine both the work items and the deliverables.

            qr = getWorkItemTimes((ProjectActivity) node);
            // Both result sets have three columns, so appending keeps a single row layout.
            qr.append(getDeliverableTimes((DeliverableHolder)node).getObjectVectorIfc());
        }
        else if (node instanceof ProjectPlan) {
            qr = getContainedNodeTimes((ProjectPlan) node);
            qr.append (
                getProjectPlanDeliverableTimes((ProjectPlan)node)
                   .getObjectVectorIfc());
         }
        else {
            throw new WTRuntimeException("Class not handled: " + node.getClass().getName());
        }

        if (VERBOSE || VERBOSE_SCHEDULE)
        {
            System.out.println(
                "   getComponentTimes - OUT: " + node.getName() +
                ", returned: " + qr.size());
        }
        return qr;
    }

    /**
     * Selects end time, estimated finish and id of the enabled, non-cancelled deliverables linked
     * to the holder through DeliverableLink.
     */
    private static QueryResult getDeliverableTimes(DeliverableHolder node) throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println("=> getDeliverableTimes: " +
                ((ExecutionObject) node).getName());
        }

        QuerySpec qs = new QuerySpec();

        int inx1 = qs.appendClassList(DeliverableHolder.class, false);
        int inx2 = qs.appendClassList(Deliverable.class, false);

        int inx3 = qs.appendClassList(DeliverableLink.class, false);

        qs.appendSelectAttribute("endTime", inx2, false);
        qs.appendSelectAttribute("estimatedFinishDate", inx2, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", inx2, false);

        SearchCondition sc = new SearchCondition(DeliverableHolder.class,
            "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL, getId(node));

        qs.appendWhere(sc, inx1);

        qs.appendAnd();
        qs.appendWhere(
            new SearchCondition(Deliverable.class, "enabled", "TRUE"), inx2);

        qs.appendAnd();
        qs.appendWhere(
            new SearchCondition(Deliverable.class, "executionState", SearchCondition.NOT_EQUAL, ProjectState.CANCELLED), inx2);

        appendJoin(qs, DeliverableLink.class, DeliverableHolder.class, Deliverable.class, inx3, inx1, inx2);
        QueryResult qr = PersistenceHelper.manager.find(qs);

        if (VERBOSE_SCHEDULE) {
            System.out.println("   getDeliverableTimes - OUT: " +
                ((ExecutionObject) node).getName() + ", returned: " + qr.size());
        }
        return qr;
    }

    /**
     * Joins the link's role A to the holder and its role B to the deliverable. Each condition is
     * preceded by AND, so the spec must already hold a where clause.
     */
    private static void appendJoin(QuerySpec qs, Class linkClass, Class holderClass, Class deliverableClass,
                                   int linkIndex, int holderIndex, int deliverableIndex)
            throws WTException {

        SearchCondition sc = new SearchCondition(linkClass,
            "roleAObjectRef.key.id", holderClass, "thePersistInfo.theObjectIdentifier.id");
        qs.appendAnd();
        qs.appendWhere(sc, linkIndex, holderIndex);

        sc = new SearchCondition(linkClass,
            "roleBObjectRef.key.id", deliverableClass, "thePersistInfo.theObjectIdentifier.id");
        qs.appendAnd();
        qs.appendWhere(sc, linkIndex, deliverableIndex);
    }

    /**
     * Union of getTimesQs over the four node types directly contained in the container.
     */
    private static QueryResult getContainedNodeTimes(WfContainer node)
            throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println("=> getContainedNodeTimes: " + node.getName());
        }

        ObjectIdentifier oid = getOid(node);

        CompoundQuerySpec cqs = new CompoundQuerySpec();
        try {
            cqs.setSetOperator(SetOperator.UNION_ALL);
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }

        cqs.addComponent(getTimesQs(Milestone.class, oid));
        cqs.addComponent(getTimesQs(ProjectActivity.class, oid));
        cqs.addComponent(getTimesQs(ProjectProxy.class, oid));
        cqs.addComponent(getTimesQs(SummaryActivity.class, oid));

        QueryResult qr = PersistenceHelper.manager.find(cqs);

        if (VERBOSE_SCHEDULE)
        {
           System.out.println("   getContainedNodeTimes - OUT: " + node.getName() +
              ", returned: " + qr.size());
        }

        return qr;
    }

    /**
     * Three columns, end time, estimated finish and id, for enabled objects of the class under the
     * container that are not in the closed-terminated workflow state.
     */
    public static QuerySpec getTimesQs(Class persistable, ObjectIdentifier oid)
        throws WTException
    {
        QuerySpec qs = new QuerySpec();
        int inx = qs.appendClassList(persistable, false);
        qs.appendSelectAttribute("endTime", inx, false);
        qs.appendSelectAttribute("estimatedFinishDate", inx, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", inx, false);

        qs.appendWhere(new SearchCondition(persistable, "enabled", "TRUE"));
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(
            persistable, "parentProcessRef.key", SearchCondition.EQUAL, oid));

        qs.appendAnd();
        qs.appendWhere(new SearchCondition(
            persistable, "state", SearchCondition.NOT_EQUAL, WfState.CLOSED_TERMINATED));

        return qs;
    }

    /**
     * Joins the activity to its assignments through ActivityAssignmentLink, and the assignments to
     * their work items through WorkItemLink.
     */
    private static QueryResult getWorkItemTimes(ProjectActivity node)
            throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println(
                "=> getWorkItemTimes: " + node.getName());
        }

        QuerySpec qs = new QuerySpec();

        int inx1 = qs.appendClassList(ProjectWorkItem.class, false);
        int inx2 = qs.appendClassList(ProjectAssignment.class, false);
        int inx3 = qs.appendClassList(ProjectActivity.class, false);

        int inx4 = qs.appendClassList(ActivityAssignmentLink.class, false);
        int inx5 = qs.appendClassList(WorkItemLink.class, false);

        // The constant fills the first column, where the other time queries return endTime, so the
        // rows keep the same three-column layout when appended in getComponentTimes.
        qs.appendSelect(new ConstantExpression("empty"), false);

        qs.appendSelectAttribute("estimatedFinishDate", inx1, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", inx1, false);

        qs.appendWhere(new SearchCondition(ProjectActivity.class,
                "thePersistInfo.theObjectIdentifier", SearchCondition.EQUAL, getOid(node)),
                inx3);

        SearchCondition sc = new SearchCondition(ProjectActivity.class,
            "thePersistInfo.theObjectIdentifier.id", ActivityAssignmentLink.class, "roleAObjectRef.key.id");
        qs.appendAnd();
        qs.appendWhere(sc, inx3, inx4);

        sc = new SearchCondition(ProjectAssignment.class,
            "thePersistInfo.theObjectIdentifier.id", ActivityAssignmentLink.class, "roleBObjectRef.key.id");
        qs.appendAnd();
        qs.appendWhere(sc, inx2, inx4);

        sc = new SearchCondition(ProjectAssignment.class,
            "thePersistInfo.theObjectIdentifier.id", WorkItemLink.class, "roleAObjectRef.key.id");
        qs.appendAnd();
        qs.appendWhere(sc, inx2, inx5);

        sc = new SearchCondition(ProjectWorkItem.class,
            "thePersistInfo.theObjectIdentifier.id", WorkItemLink.class, "roleBObjectRef.key.id");
        qs.appendAnd();
        qs.appendWhere(sc, inx1, inx5);

        QueryResult qr = PersistenceHelper.manager.find(qs);

        if (VERBOSE_SCHEDULE) {
            System.out.println("   getWorkItemTimes - OUT: " +
                node.getName() + ", returned: " + qr.size());
        }
        return qr;
    }

    /**
     * Same three columns for the enabled, non-cancelled project deliverables whose plan reference
     * is this plan.
     */
    private static QueryResult getProjectPlanDeliverableTimes(ProjectPlan plan) throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println(
                "=> getProjectPlanDeliverableTimes: " + plan.getName());
        }

        QuerySpec qs = new QuerySpec();

        int inx = qs.appendClassList(Deliverable.class, false);

        qs.appendSelectAttribute("endTime", inx, false);
        qs.appendSelectAttribute("estimatedFinishDate", inx, false);
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", inx, false);

        qs.appendWhere(new SearchCondition(
            Deliverable.class, "enabled", "TRUE"), inx);

        qs.appendAnd();
        qs.appendWhere(new SearchCondition(
            Deliverable.class, "projectDeliverable", "TRUE"), inx);

        qs.appendAnd();
        qs.appendWhere(new SearchCondition(
            Deliverable.class, "planReference.key", SearchCondition.EQUAL, getOid(plan)), inx);

        qs.appendAnd();
        qs.appendWhere(new SearchCondition(
            Deliverable.class, "executionState", SearchCondition.NOT_EQUAL, ProjectState.CANCELLED), inx);

        QueryResult qr = PersistenceHelper.manager.find(qs);

        if (VERBOSE_SCHEDULE) {
            System.out.println(
                "   getProjectPlanDeliverableTimes - OUT: " +
                    plan.getName() + ", returned: " + qr.size());
        }
        return qr;
    }

    /**
     * Process an item coming from the queue drawn up by a method that must
     * propagate start time changes.
     * @exception WTException The propagation failed.
     */

    public static void propagateStart(
            ObjectIdentifier exec_oid, ObjectIdentifier source_oid,
            Timestamp oldStart, Integer dir)

            throws wt.util.WTException {

        // The object may have been deleted since the entry was queued. A missing object or source
        // ends processing quietly instead of failing the queue entry.
        ExecutionObject exec_obj = null;
        try {
            exec_obj =
                (ExecutionObject) PersistenceHelper.manager.refresh(exec_oid);
        }
        catch (ObjectNoLongerExistsException onleex) {
            if (VERBOSE_SCHEDULE) {
                System.out.println("=> propagateStart - OUT (obj.deleted): "
                     + exec_oid +
                     ", source_id = " + source_oid +
                     ", direction = " + getDirection(dir.intValue()));
            }
            return;
        }

        ExecutionObject source = null;
        // A null source identifier stands for a change with no triggering node.
        if (source_oid != null) {

            try {
                source =
                  (ExecutionObject) PersistenceHelper.manager.refresh(source_oid);
            }
            catch (ObjectNoLongerExistsException onleex) {
                if (VERBOSE_SCHEDULE) {
                    System.out.println("=> propagateStart - OUT (obj.deleted): "
                        + exec_oid +
                        ", source_id = " + source_oid +
                        ", direction = " + getDirection(dir.intValue()));
                }
                return;
            }

        }

        propagateStart(exec_obj, source, oldStart, dir);

    }

    private static void propagateStart(ExecutionObject exec_obj, ExecutionObject source,
                                       Timestamp old_start, Integer direction)
        throws wt.util.WTException
    {
        Transaction txn = new Transaction();
        if (VERBOSE_SCHEDULE) {
            System.out.println("=> propagateStart: " + exec_obj.getName() +
                ", start time = " + getStartTime(exec_obj) +
                ", time to start = " + getTimeToStart(exec_obj)
                + ", start computed = " + isStartComputed(exec_obj)
                + "\n      old start = " + old_start
                + ", direction = " + getDirection(direction.intValue())
                + ", source = " + (source == null ? "null" : source.getName()));
        }

        try {
            txn.start();
            // Locked in this transaction, so the container and proxy updates below see a
            // consistent node.
            exec_obj = (ExecutionObject) ProjMgmtServerHelper.lock(exec_obj);
            // The start after the change; old_start is the value from before it.
            Timestamp timeToStart = ProjExecHelper.getStart(exec_obj);

            // not UP: move the finish dates of the deliverables
            if (direction.intValue() != 1 &&
                   ((!exec_obj.getPlan().getConfiguration().isLinkDeliverables() &&
                   exec_obj instanceof ProjectActivity) ||
                   exec_obj instanceof ProjectPlan ||
                   exec_obj instanceof SummaryActivity)) {

                // Plans move their project deliverables, and other qualifying nodes move their
                // own. An activity whose plan links deliverables is excluded here, because
                // setNewFinish already keeps its linked deliverable in step.
                QueryResult qr =null;
                if (exec_obj instanceof ProjectPlan)
                  qr = ProjResourceServerHelper.service
                      .getProjectPlanDeliverables((ProjectPlan) exec_obj);
                else
                  qr = ProjResourceHelper.service.getDeliverables(exec_obj);

                while (qr.hasMoreElements()) {

                    Deliverable del = (Deliverable) qr.nextElement();
                    // A null result leaves the deliverable unchanged; otherwise the monitor
                    // service rolls the new finish up.
                    Timestamp newFinish = del.getNewFinish(timeToStart, old_start);
                    if (VERBOSE)
                    {
                        System.out.println(
                            "   DOWN (deliverable): " +
                            del.getName() +
                            ", new finish = " + newFinish);
                    }

                    if (newFinish != null) {
                       service.rollUpChangeEstimatedFinish(del, newFinish);
                    }
                }
            }

            // not DOWN: move the container's time to start
            if (exec_obj instanceof ProjectNode &&
                (direction.intValue() != 0) &&
                exec_obj.getExecutionState().equals(ProjectState.DEFINED))
            {
                ExecutionObject container =
                    (ExecutionObject) ((WfNode) exec_obj).getParentProcessRef().getObject();

                // A started container keeps its dates. Otherwise it is moved when its start is
                // computed, or when its manual start is later than the node's, and only if the
                // node is among its earliest children. Example: manual container on the 10th,
                // earliest child moved to the 8th: changeTimeToStart keeps the manual 10th and
                // only propagates the finish.
                if (!hasStarted(container)) {
                    if (isStartComputed(container) ||
                            ProjMonitorHelper.afterTime(getTimeToStart(container), timeToStart)) {
                        if (isEarliestNode((ProjectNode) exec_obj)) {

                            if (VERBOSE || VERBOSE_SCHEDULE) {
                                System.out.println("   UP: " + container.getName());
                            }

                            container = changeTimeToStart(
                                container, exec_obj, timeToStart, 1);
                        }
                    }
                }
            }

            // a project plan moves the time to start of its proxies
            if (exec_obj instanceof ProjectPlan) {

                // A plan's holders are its proxies. Each proxy whose earliest start is not after
                // the plan's start is moved to the plan's start, with the plan as source.
                QueryResult qr = ProjMonitorServerHelper.getHolders(exec_obj);
                while (qr.hasMoreElements()) {

                    ProjectProxy prj = (ProjectProxy) qr.nextElement();
                    Timestamp earliest = getEarliestTimeToStart(prj);

                    if (VERBOSE) {
                       System.out.println("   proxy = " + prj.getName() +
                         ", earliest = " + earliest);
                    }
                    if ((earliest != null) &&
                        (timeToStart.before(earliest) == false)) {

                        changeTimeToStart(prj, exec_obj, timeToStart, 1);
                    }
                }
            }

            txn.commit();
            txn = null;

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   propagateStart - OUT: " +
                    exec_obj.getName() +
                    ", start computed = " + isStartComputed(exec_obj));
            }
        } finally {
            if (txn != null) {
                txn.rollback();
            }
        }
    }

    /**
     * Process an item coming from the queue drawn up by a method that must
     * propagate finish date changes.
     * @exception WTException The propagation failed.
     */

    public static void propagateFinish(ObjectIdentifier exec_oid, Timestamp old_finish)
            throws WTException
    {
        // Queue target with the same quiet exit as propagateStart when the object has been
        // deleted.
        ExecutionObject exec_obj = null;
        try {
            exec_obj =
                (ExecutionObject) PersistenceHelper.manager.refresh(exec_oid);
        }
        catch (ObjectNoLongerExistsException onleex) {
            if (VERBOSE_SCHEDULE) {
                System.out.println(
                   "=> propagateFinish - OUT (obj. deleted): " +
                        exec_oid);
            }
            return;
        }

        propagateFinish(exec_obj, old_finish);
   }

    /**
     * Finds the queued changeState schedule entry whose first argument is this node's identifier,
     * deletes it, and queues a START time event at the new time. Only the first match is moved;
     * with no match, nothing is queued.
     */
    private static void rescheduleStart(ExecutionObject node, Timestamp timeToStart)
            throws WTException {

        // All changeState entries are read and then filtered in memory by their first argument.
        QuerySpec qs = new QuerySpec(ScheduleQueueEntry.class);
        qs.appendWhere(
            new SearchCondition(ScheduleQueueEntry.class, "targetMethod", "=", "changeState"), 0);

        QueryResult qr = PersistenceHelper.manager.find(qs);

        ObjectIdentifier oid = getOid(node);

        while (qr.hasMoreElements()) {

            ScheduleQueueEntry entry = (ScheduleQueueEntry) qr.nextElement();
            Object obj = ((MethodArgument) entry.getArgs().get(0)).getObject();
            if (oid.equals((ObjectIdentifier) obj))
            {
                QueueHelper.manager.deleteEntry(
                    new QueueInfo(entry.getQueue()), new QueueEntryInfo(entry));

                WfEngineServerHelper.service.queueTimeEvent(
                    (WfExecutionObject) node, timeToStart, WfTransition.START);

                break;
            }

        }
    }

    /**
     * Moves the unstarted deliverables of an activity to the activity's actual start. Activities
     * in plans that link deliverables, and all other node types, are left alone.
     */
    private static void propagateStartToDeliverables(ExecutionObject exec_obj, Timestamp oldStart)
            throws wt.util.WTException {

        if (exec_obj instanceof ProjectActivity &&
           exec_obj.getPlan().getConfiguration().isLinkDeliverables()) {
             if (VERBOSE)
             {
                System.out.println("   propagateStartToDeliverables - OUT: " +
                                   "link deliverables");
             }
             return;
        }

        QueryResult qr = null;
        if (exec_obj instanceof ProjectActivity) {

            qr = ProjResourceHelper.service.getDeliverables(exec_obj);
        }

        if (qr == null) {
            return;
        }

        // The activity's actual start becomes each deliverable's start.
        Timestamp timeToStart = exec_obj.getStartTime();
        while (qr.hasMoreElements()) {

            Deliverable obj = (Deliverable) qr.nextElement();
            if (!hasStarted(obj)) {
                propagateStartToDeliverable(obj, timeToStart, oldStart);
            }

        }
    }

    /**
     * Sets and saves the deliverable's start, then moves its finish through getNewFinish and
     * propagates the finish when it changed.
     */
    private static void propagateStartToDeliverable(
            Deliverable del, Timestamp timeToStart, Timestamp oldStart)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> propagateStartToDeliverable: " + del.getName() +
                ", start = " + timeToStart + ", est. finish = " + del.getEstimatedFinishDate());
        }

        Transaction txn = new Transaction();
        try {
            txn.start();
            del = (Deliverable) ProjMgmtServerHelper.lock(del);
            Timestamp oldFinish = del.getEstimatedFinishDate();

            del.setStartTime(timeToStart);

            del = (Deliverable) PersistenceHelper.manager.save(del);

            Timestamp newFinish = del.getNewFinish(timeToStart, oldStart);

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   deliverable = " + del.getName() +
                    ", new finish = " + newFinish);
            }

            // setNewFinish receives an explicit finish, so the duration is derived from the new
            // dates.
            if (!ProjMonitorHelper.sameTime(oldFinish, newFinish)) {
                del = (Deliverable) setNewFinish(del, newFinish, null, false);
                propagateFinishDate(del, oldFinish);
            }

            txn.commit();
            txn = null;
        }
        finally {
            if (txn != null) {
                txn.rollback();
            }
        }

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("   propagateStartToDeliverable - OUT: " + del.getName() +
                ", start = " + del.getStartTime() +
                ", est. finish = " + del.getEstimatedFinishDate());
        }
    }

    /**
     * True when every predecessor that is a project node has an actual end. Other predecessors are
     * ignored.
     */
    private static boolean predecessorsComplete(ProjectNode curr) throws WTException {

        if (VERBOSE) {
            System.out.println("=> predecessorsComplete: " + curr.getName());
        }

        QueryResult ps = ProjExecHelper.service.getPredecessors(curr);
        while (ps.hasMoreElements()) {

            Object obj = ps.nextElement();
            if (VERBOSE) {
               System.out.println("   predecessor = " + getOid(obj));
            }
            if (obj instanceof ProjectNode) {
               if (((ProjectNode) obj).getEndTime() == null)
               {
                   if (VERBOSE) {
                      System.out.println("   predecessorsComplete - OUT: false -> " +
                        ((ProjectNode) obj).getName());
                   }
                   return false;
               }
            }

        }

        if (VERBOSE) {
            System.out.println("   predecessorsComplete - OUT: true: " +
                curr.getName());
        }

        return true;
    }

    /**
     * Recomputes the finish of each holder from its components and propagates it further up.
     */
    private static void propagateFinishToHolders(ExecutionObject exec_obj, Timestamp old_finish)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("=> propagateFinishToHolders: " + exec_obj.getName() +
                ", finish = " + exec_obj.getEstimatedFinishDate());
        }

        Enumeration en = ProjMonitorServerHelper.getHolders(exec_obj);

        if (!en.hasMoreElements()) {

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println(
                    "   propagateFinishToHolders - OUT: no holders: " +
                    exec_obj.getName());
            }
            return;

        }

        while (en.hasMoreElements()) {

            ExecutionObject holder = (ExecutionObject) en.nextElement();
            if (VERBOSE || VERBOSE_SCHEDULE) {
               System.out.println("   holder = " + holder.getName() +
                 ", state = "+ holder.getExecutionState());
            }

            // closed holders are only updated from manual nodes
            if (!ProjExecHelper.isManual(exec_obj) &&
                holder.getEndTime() != null)
            {
               if (VERBOSE) {
                    System.out.println("   * don't propagate to: " +
                        holder.getName() + " (closed)");
                }
                continue;
            }

            // With a known old finish, holders that isPropagateFinish rejects are skipped. A null
            // old finish sends the change to every open holder.
            if (old_finish != null &&
                !isPropagateFinish(holder, exec_obj, old_finish, false)) {

                if (VERBOSE || VERBOSE_SCHEDULE) {
                    System.out.println("   * don't finish propagate to: " +
                        holder.getName() + " (isPropagateFinish == false)");
                }
                continue;
            }

            //lock for updating
            holder =
                (ExecutionObject) ProjMgmtServerHelper.lock(holder);
            // Read from the locked copy, so the comparison below uses the stored value.
            Timestamp oldFinish =
                holder.getEstimatedFinishDate();

            // The holder's finish is recomputed from all its components, not just this one.
            Timestamp newFinish = computeFinish(holder, null);

            if (!ProjMonitorHelper.sameTime(newFinish, oldFinish))
            {
                if (VERBOSE || VERBOSE_SCHEDULE) {
                    System.out.println("   * propagate finish: holder = " + holder.getName() +
                        ", holder finish = " + oldFinish + ", new finish = " + newFinish);
                }

                // An explicit finish updates the holder, its template and any linked partner. The
                // holder's own change then propagates further up.
                holder = setNewFinish(holder, newFinish, null, false);

                if (!ProjMonitorHelper.sameTime(newFinish, oldFinish)) {

                    propagateFinishDate(holder, oldFinish);

                }
            }
        }

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println("   propagateFinishToHolders - OUT: " +
                exec_obj.getName());
        }

    }

    /**
     * True when there are no predecessors. False when the node sits directly under the plan, or
     * when any predecessor shares a container with it below the plan.
     */
    private static boolean propagateToHolder(ProjectNode node, List predList)
            throws WTException {

        if (predList.size() == 0) {
            return true;
        }

        HashSet holders = getAncestors(node);

        if (holders.size() == 0) {
            return false;
        }

        for (int inx = 0, siz = predList.size(); inx < siz; inx ++) {

            ProjectNode pred = (ProjectNode) predList.get(inx);
            HashSet preds = getAncestors(pred);

            // removeAll returns true once at least one shared ancestor has been removed.
            if (preds.size() > 0) {

                // a shared ancestor was found
                if (preds.removeAll(holders)) {

                    return false;

                }
            }
        }
        return true;
    }

    /**
     * Keeps only project nodes from a list of successors or predecessors.
     */
    private static List filterConnectors(List predList) throws WTException {

        ArrayList finalPredList = new ArrayList();

        for(int inx = 0, size = predList.size(); inx < size; inx++) {

            Object obj = predList.get(inx);
            if (obj instanceof ProjectNode) {

                finalPredList.add(predList.get(inx));

            }

        }

        return finalPredList;

    }

    /**
     * References to each container from the node's parent up to, but not including, the project
     * plan.
     */
    private static HashSet getAncestors(ProjectNode node) throws WTException {

        HashSet hs = new HashSet();
        Persistable obj = node.getParentProcessRef().getObject();

        while (!(obj instanceof ProjectPlan)) {

            hs.add(getRef(obj));
            obj = ((WfNode) obj).getParentProcessRef().getObject();
        }
        return hs;
    }

    /**
     * Moves holders and successors after a node's finish changed. This is the body of the queued
     * propagateFinish entries.
     */
    private static void propagateFinish(ExecutionObject node, Timestamp oldFinish)
            throws WTException {

        if (VERBOSE || VERBOSE_SCHEDULE) {
            System.out.println(
                "=> propagateFinish: " + node.getName());
        }

        Transaction txn = new Transaction();
        // Access control is switched off for the propagation and restored in finally, so
        // propagated updates apply regardless of the current user's rights.
        boolean backup = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            txn.start();
            // Objects that are not project nodes update only their holders.
            if (!(node instanceof ProjectNode)) {
                propagateFinishToHolders(node, oldFinish);
            }
            else {

                ProjectNode curr = (ProjectNode) node;
                QueryResult successors = ProjExecHelper.service.getSuccessors(curr);

                // Successors that are not project nodes are dropped.
                List assembly = filterConnectors(successors.getObjectVectorIfc().getVector());

                // Holders are updated before the successors are moved.
                propagateFinishToHolders(curr, oldFinish);
                Timestamp finish = null;

                // The actual end, if set, otherwise the estimated finish, becomes each successor's
                // candidate start.
                finish = getFinish(curr);

                if (VERBOSE_SCHEDULE) {
                    System.out.println("      finish to propagate: " + finish);
                }

                int size = assembly.size();
                for (int inx = 0; inx < size; inx++) {

                    // Each successor is rescheduled with this node as source; a successor with a
                    // later manual start keeps it.
                    ExecutionObject obj = (ExecutionObject) assembly.get(inx);
                    if (VERBOSE_SCHEDULE) {
                        System.out.println("      successor = " + getOid(obj));
                    }
                    // direction BOTH
                    changeTimeToStart(obj, curr, finish, 2);
                }

            }

            txn.commit();
            txn = null;

            if (VERBOSE || VERBOSE_SCHEDULE) {
                System.out.println("   propagateFinish - OUT: " + node.getName());
            }
        }
        finally {
            if (txn != null) {
                txn.rollback();
            }
            SessionServerHelper.manager.setAccessEnforced(backup);
        }
    }

    /**
     * Rolls up the earliest actual start time among the children. A milestone
     * without children takes its time to start.
     * @param node object.
     * @return the earliest startTime.
     * @exception WTException upward rollUpStartTime failed.
     */

    private static Timestamp rollUpStartTime(ExecutionObject node)
            throws WTException {

        if (VERBOSE) {
            System.out.println("=> rollUpStartTime: " + node.getName() +
                ", start time = " + node.getStartTime());
        }

        ExecutionObject start_node = null;
        Enumeration en = ProjMonitorServerHelper.getComponents(node);
        Timestamp earliest = null;

        // A milestone with no components uses its own time to start. Otherwise the result is the
        // earliest actual start among the components. Example: starts on the 6th, none and the 4th
        // give the 4th; with no started component, null is returned.
        if (node instanceof Milestone &&
           !en.hasMoreElements() && ((WfExecutionObject) node).getTimeToStart() !=null) {

           earliest = ((WfExecutionObject) node).getTimeToStart();

        }

        while (en.hasMoreElements()) {

            ExecutionObject nextValue = (ExecutionObject) en.nextElement();

            Timestamp nodeStartTime = nextValue.getStartTime();

            if (VERBOSE)
            {
                System.out.println("   node = [" + nextValue.getName() +
                    "], earliest = [" + earliest + "]" +
                    ", node.getStartTime() = [" + nodeStartTime + "]"
                    );
            }

            if (nodeStartTime != null) {
               if (earliest == null ||
                   ProjMonitorHelper.afterTime(earliest, nodeStartTime))
                {
                    earliest = nextValue.getStartTime();
                    start_node = nextValue;
                }
            }
        }
        if (VERBOSE)
        {
            System.out.println(
                "   rollUpStartTime - OUT: " + node.getName()
                + ", start time = " + earliest);
        }
        return earliest;
    }

    /**
     * Rolls up the latest end time among the children; null if any child has
     * no end time. A milestone without children takes its estimated finish date.
     * @param node object.
     * @return the latest finish date.
     * @exception WTException the roll up failed.
     */

    public static Timestamp rollUpEndTime(ExecutionObject node)
            throws WTException {

        if (VERBOSE) {
            System.out.println("=> rollUpEndTime: " + node.getName() +
                ", end time = " + node.getEndTime());
        }

        ExecutionObject curly = null;
        Enumeration en = ProjMonitorServerHelper.getComponents(node);
        Timestamp latest = null;

        // A milestone with no components uses its estimated finish.
        if (node instanceof Milestone &&       !en.hasMoreElements() &&
            node.getEstimatedFinishDate() != null)
        {
             latest = node.getEstimatedFinishDate();
        }

        while (en.hasMoreElements()) {

            ExecutionObject nextValue = (ExecutionObject) en.nextElement();
            Timestamp nodeEndTime = nextValue.getEndTime();
            if (VERBOSE)
            {
                System.out.println("   node = [" + nextValue.getName() +
                    "], latest = [" + latest + "]" +
                    ", nodeEndTime = [" + nodeEndTime + "]"
                    );
            }
            if(nodeEndTime == null) {
            // a child is not finished: nothing to roll up
    	       latest  = null;
               break;
            }
            // Example: components that ended on the 2nd and 5th give the 5th. A non-milestone with
            // no components gives null.
            if (latest == null) {
                    latest = nextValue.getEndTime();
                    curly = nextValue;
            }
            else if (ProjMonitorHelper.afterTime(nodeEndTime,latest))
            {
                    latest = nextValue.getEndTime();
                    curly = nextValue;
            }
        }
        if (VERBOSE)
        {
            System.out.println(
                "   rollUpEndTime - OUT: " + node.getName()
                + ", end time = " + latest);
        }

        return latest;
    }

    /**
     * The actual end when set, otherwise the estimated finish.
     */
    private static Timestamp getFinish(ExecutionObject container) {

        Timestamp finish  = null;

        if ((container).getEndTime() != null) {

            finish = container.getEndTime();

        }
        else {

            finish = container.getEstimatedFinishDate();
        }

        return finish;
    }

    private static void checkEnabledNotClosed(ExecutionObject node)
            throws WTException    {

        ProjMonitorServerHelper.checkEnabled(node);
        ProjMonitorServerHelper.checkNotClosed(node);
    }

    /**
     * Computes the status of a node whose actual finish is removed.  The
     * criteria employed is that worst status within a node's non cancelled
     * components wins, whereas for deliverables, proxies and work items
     * the node's own status is employed.
     * @param container            container object whose own or inherited status mus be
     *                             changed.
     * @return the computed status.
     * @exception WTException a container's or node's state inheritance fails
     */

    private static ProjectHealthStatus computeStatus(ExecutionObject container)
            throws WTException  {

        ProjectHealthStatus healthStatus =
            container.getHealthStatus();

        // A missing status counts as unavailable before the components are compared.
        if (healthStatus == null) {
            healthStatus = ProjectHealthStatus.UNAVAILABLE;
        }

        // Deliverables, proxies and work items keep their own status.
        if (container instanceof Deliverable ||
            container instanceof ProjectProxy ||
            container instanceof ProjectWorkItem)
        {
            return healthStatus;
        }
        else {
            Enumeration en = ProjMonitorServerHelper.getComponents(container);
            while(en.hasMoreElements()) {
                ExecutionObject child = (ExecutionObject) en.nextElement();

                if (child.getExecutionState().equals(ProjectState.CANCELLED)) {
                   continue;
                }
                ProjectHealthStatus componentStatus  = child.getHealthStatus();
                // betterThan(running, component) being true replaces the running status with the
                // component's, so the result is the lowest-ranked status seen. Cancelled
                // components are not counted.
                if (ProjectHealthStatus.betterThan(healthStatus, componentStatus))
                {
                    healthStatus = componentStatus;
                }
            }
        }
        return healthStatus;
    }

    /**
     * Sets the container's start and finish properly and recursively
     * down to descendents activities and milestones. Nodes are visited
     * after their predecessors and contained nodes; the finish dates are
     * always recomputed and external successors are then updated.
     *
     * @param container container object.
     * @param newStart date.
     * @exception WTException cannot set container's roll ups correctly
     */

    public static WfContainer changeStart(WfContainer container, Timestamp newStart) throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println("=> changeStart: " + container +
                ", new start = " + newStart +
                "\n      current planned start = " + container.getTimeToStart() +
                ", actual start = " + container.getStartTime());
        }

        // all maps identifiers to objects and is updated as nodes are saved. startTimes keeps each
        // time to start from before rescheduling. siblings maps a node to its container,
        // connections a node to its predecessor identifiers, and containment a container to its
        // direct children. list holds the nodes still to visit, deduplicated through all_in.
        HashMap all = new HashMap();
        HashMap startTimes = new HashMap();
        HashMap siblings = new HashMap();
        HashMap connections = new HashMap();
        HashMap containment = new HashMap();
        HashSet all_in = new HashSet();
        ArrayList list = new ArrayList();

        Transaction txn = new Transaction();
        try {
            txn.start();
            // The container is locked and receives the requested start before the maps are built.
            container = (WfContainer) ProjMgmtServerHelper.lock(container);
            container.setTimeToStart(newStart);
            all.put(getOid(container), container);

            if (all_in.add(getOid(container))) {
                list.add(getOid(container));
            }

            startTimes.put(getOid(container), container.getTimeToStart());

            // Builds the maps for every node under the container, locking each one.
            constructMaps(container, connections, list, all_in, all, containment, siblings, startTimes);

            // External successors are collected before any date changes: they are links from nodes
            // in the hierarchy to project nodes outside it.
            HashMap successors = getExtSuccMap(all);

            boolean done = all_in.size() == 0;
            // A node is visited only after all its children and all its predecessors inside the
            // hierarchy; predecessors outside never block. The top container has the whole
            // hierarchy below it, so it is visited last. When no remaining node qualifies, the
            // loop ends.
            ObjectIdentifier node_id = getNodeToVisit(list, connections, containment, all);
            while (node_id != null) { // update all nodes in hierarchy

                ObjectIdentifier container_id = (ObjectIdentifier) siblings.get(node_id);
                if (VERBOSE_SCHEDULE) {
                    System.out.println("   ...visiting: " + node_id + ", container = " + container_id);
                }
                ExecutionObject eo = (ExecutionObject) all.get(node_id);
                // Start candidate: the latest of the requested start, a manual container start and
                // the predecessors' finishes.
                Timestamp nodeStart = getLatestStart(newStart, (List) connections.get(node_id), container_id, all);
                Timestamp oldStart = (Timestamp) startTimes.get(node_id);

                if (VERBOSE_SCHEDULE) {
                    System.out.println("   nodeStart = " + nodeStart + ", oldStart = " + oldStart);
                }

                boolean rollUp = false;
                // A manual start earlier than the candidate is pushed to it and marked computed; a
                // manual start on or after the candidate is kept. Example: manual 5th with a
                // predecessor ending on the 8th moves to the 8th, while manual 12th stays on the
                // 12th.
                if (!((WfExecutionObject) eo).getEventConfiguration().isStartComputed()) { // rolled up only if later than manual
                    if (oldStart.before(nodeStart)) {
                        rollUp = true;
                    }
                    else {
                        nodeStart = oldStart;
                    }
                }

                // Leaf nodes derive their finish from the template duration, or from their
                // components or plan.
                if (!(eo instanceof WfContainer)) { // leaf node

                    eo = (ProjectNode) setTimes(eo, nodeStart, rollUp);
                }
                else { // sub-container

                    // A sub-container with no children of its own gets zero duration.
                    eo = setContainerDuration(eo, ((List) containment.get(node_id)).size() == 0, nodeStart, rollUp);
                }

                all.put(node_id, eo);

                // Widens the containing container in memory to cover this node's dates; the
                // container is saved when its turn comes.
                if (container_id != null && eo instanceof ProjectNode) {
                    setContainerTimes((ProjectNode) eo, container_id, all);
                }

                // The deliverables of an activity keep their spans relative to the activity's new
                // start.
                if (eo instanceof ProjectActivity) {
                    processDeliverables(eo, oldStart);
                }

                node_id = getNodeToVisit(list, connections, containment, all);
            }

            // fire events on all affected tasks.

            for (Iterator en = all.values().iterator(); en.hasNext(); ) {

                // Every object in the hierarchy gets a FINISH_CHANGE event, whether or not its
                // dates moved.
                ExecutionObject eo = (ExecutionObject) en.next();
                if (VERBOSE_SCHEDULE) {
                    System.out.println("   emit event: " + eo.getName() +
                            " [" + getTimeToStart(eo) + ", " + eo.getEstimatedFinishDate() + "]");
                }
                ProjMgmtServerHelper.service.processProjMgmtEvent(
                        ProjectEventType.FINISH_CHANGE, eo, null);
            }

            // Successors outside the hierarchy are rescheduled last, from the final finishes.
            propagateToExternalSuccessors(successors, all);

            txn.commit();
            txn = null;
        }
        finally {
            if (txn != null) {
                txn.rollback();
            }
        }

        if (VERBOSE_SCHEDULE) {
            System.out.println("   changeStart - OUT: " + container.getName() +
                    ", finish = " + ((ExecutionObject) container).getEstimatedFinishDate());
        }

        return container;

    }

    /**
     * Sets a sub-container's start, finish and duration during changeStart, saves the template and
     * the container, and refreshes the cached plan.
     */
    private static ExecutionObject setContainerDuration(ExecutionObject eo, boolean  handleNull,
                                    Timestamp newStart, boolean rollUp)
            throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println(
                "=> setContainerDuration " + eo.getName() + ", [" +
                    getTimeToStart(eo) + ", " + eo.getEstimatedFinishDate() + "]"+
                "\n      empty = " + handleNull +
                ", new start = " + newStart);
        }
        TimeToElapse timeElapsed = null;
        Timestamp oldStart =
            getTimeToStart(eo);

        // Earliest actual start among the components; null when none has started.
        Timestamp actualStart = rollUpStartTime(eo);

        // An unchanged start, or a started component, keeps the finish driven by the components:
        // computeFinish gives the finish, and the duration is measured from the start. A started
        // component's date replaces the planned start of containers other than plans and
        // summaries.
        if (ProjMonitorHelper.sameTime(oldStart, newStart) || actualStart != null) {
            if (actualStart != null &&
                !ProjMonitorHelper.sameTime(oldStart, actualStart))
            {
                    if (!(eo instanceof ProjectPlan) && !(eo instanceof SummaryActivity)) {
                        oldStart = actualStart;
                        ((WfExecutionObject) eo).setTimeToStart(actualStart);
                }
            }
            Timestamp newFinish = computeFinish(eo, null);
            eo.setEstimatedFinishDate(newFinish);
            timeElapsed  = CalendarHelper.calculateDuration(eo, oldStart,  newFinish);
        }
        else {
            // Otherwise the start only moves later, or is set when none exists. Example: old 3rd
            // and new 6th give the 6th, while new 1st keeps the 3rd.
            if (oldStart == null || newStart.after(oldStart))
            {
                ((WfExecutionObject) eo).setTimeToStart(newStart);
            }
            // A container with children keeps its finish and takes its duration from the new
            // start. An empty one gets zero duration and a finish computed from the start.
            if (!handleNull) {
                timeElapsed  = CalendarHelper.calculateDuration(eo, newStart,  eo.getEstimatedFinishDate());
            }
            else {
                timeElapsed = new TimeToElapse(0);
                eo.setEstimatedFinishDate(CalendarHelper.calculateFinish(eo, newStart, timeElapsed));
            }

            WfTemplateObject template = eo.getTemplateObject();
            template.setDuration(timeElapsed);

            // The template is saved with access checks off, and the setting is restored in
            // finally.
            boolean backup = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                PersistenceHelper.manager.save(template);
            }
            finally {
                 SessionServerHelper.manager.setAccessEnforced(backup);
            }
        }

        eo.setDuration(timeElapsed);

        // A manual start overtaken by the candidate becomes computed here.
        if (rollUp) {
            ((WfExecutionObject) eo).getEventConfiguration().setStartComputed(true);
        }

        eo = (ExecutionObject)  PersistenceHelper.manager.save(eo);

        if (VERBOSE_SCHEDULE) {
            System.out.println(
                "   setContainerDuration - OUT: duration = " + timeElapsed.getDays() +
                ", [" + getTimeToStart(eo) + ", " +
                   eo.getEstimatedFinishDate() + "]");
        }

        // A saved plan replaces the cached copy for its project.
        if(eo instanceof ProjectPlan){
           Project2 prj = ((ProjectPlan)eo).getProject();
           StandardProjExecService.projectPlanMap.put(prj, (ProjectPlan)eo);
        }

        return eo;
    }

    private static Timestamp getLatestStart(
            Timestamp container_start, List predecessors, ObjectIdentifier container_oid, HashMap all)
            throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println("=> getLatestStart: " + container_start +
                    ", container = " + container_oid + ", predecessors = " + predecessors);
        }

        // Begins from the requested start, raised to the container's manual time to start when
        // that is later.
        Timestamp currentLatest = container_start;

        if (container_oid != null) {

            WfContainer container = (WfContainer) all.get(container_oid);
            if (container != null) {
                if (!container.getEventConfiguration().isStartComputed()) {
                    if (container_start.before(container.getTimeToStart())) {

                        currentLatest = container.getTimeToStart();
                    }
                }
            }

        }

        if (predecessors == null) {
            if (VERBOSE_SCHEDULE) {
                System.out.println("   getLatestStart - OUT: " + currentLatest);
            }
            return currentLatest;
        }
        if (VERBOSE_SCHEDULE) {
            System.out.println("   container constraint = " + currentLatest);
        }

        int size = predecessors.size();
        for (int inx = 0; inx < size; inx++) {

            ObjectIdentifier oid = (ObjectIdentifier) predecessors.get(inx);

            ProjectNode pred = (ProjectNode) all.get(oid);

            // Predecessors outside the hierarchy are read from the database.
            if (pred == null) {
                pred =
                    (ProjectNode) PersistenceHelper.manager.refresh(oid);
            }

            if (VERBOSE_SCHEDULE) {
                System.out.println("   node id = " + oid + ", node = " +
                        (pred == null ? "null" : pred.getName()));
            }

            // A predecessor's actual end wins over its estimate. Example: container bound on the
            // 3rd, one predecessor ended on the 5th and another estimated for the 7th give the
            // 7th.
            Timestamp dateTime = pred.getEndTime();

            if (dateTime == null) {
                dateTime = pred.getEstimatedFinishDate();
            }

            if (currentLatest == null || (dateTime != null && dateTime.after(currentLatest))) {
                currentLatest = dateTime;
            }
        }

        if (VERBOSE_SCHEDULE) {
            System.out.println("   getLatestStart - OUT: " + currentLatest);
        }

        return currentLatest;
    }

    private static void constructMaps(WfContainer container, HashMap connections, List list, HashSet all_in,
                                      HashMap all, HashMap containment, HashMap siblings, HashMap startTimes)
            throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println(
                "=> constructMaps: " + container.getName() +
                ", start = " + container.getTimeToStart());
        }

        // A computed container other than a plan or summary loses its time to start, so that
        // setContainerTimes rebuilds it from its children's starts.
        boolean rolledAlt = container.getEventConfiguration().isStartComputed();
        if (rolledAlt && !(container instanceof ProjectPlan) && !(container instanceof SummaryActivity)) {
            container.setTimeToStart(null);
        }

        QueryResult qr = ProjExecHelper.service.getContainedNodes(container);
        ObjectIdentifier container_oid = getOid(container);

        List contained = new ArrayList();

        while (qr.hasMoreElements()) {

            ProjectNode node = (ProjectNode) qr.nextElement();
            if (VERBOSE_SCHEDULE) {
                System.out.println("   node = " + node.getName() + ", start = " +
                    ((WfExecutionObject) node).getTimeToStart());
            }

            // Every contained node is locked while the maps are built.
            node = (ProjectNode) ProjMgmtServerHelper.lock(node);
            ObjectIdentifier node_oid = getOid(node);

            startTimes.put(node_oid, ((WfExecutionObject) node).getTimeToStart());

            contained.add(node_oid);

            if (all_in.add(node_oid)) {
                list.add(node_oid);
            }

            siblings.put(node_oid, container_oid);

            // Predecessors are recorded before recursing, so the children of a summary activity
            // can inherit them through getPredList.
            List predecessors = getPredList(node, (List) connections.get(container_oid));
            if (predecessors.size() > 0) {
                connections.put(node_oid, predecessors);
            }

            // recursively load children

            if (node instanceof SummaryActivity) {

                constructMaps(
                    (SummaryActivity) node, connections, list, all_in, all, containment, siblings, startTimes);

            }

            // Stored only after the node's children have been loaded.
            all.put(node_oid, node);
        }

        // Each container has an entry, possibly an empty list; setContainerDuration depends on
        // that list's size.
        containment.put(container_oid, contained);

        if (VERBOSE_SCHEDULE) {
            System.out.println("   constructMaps - OUT: " + container.getName() +
                    "\n***all nodes\n" + all +
                    "\n***not visited\n" + list +
                    "\n***dependency\n" + connections +
                    "\n***containment\n" + containment +
                    "\n***container\n" + siblings +
                    "\n***initial starts\n" + startTimes);
        }
    }

    /**
     * Maps each node in the hierarchy to the identifiers of its successors outside it; nodes
     * without such successors have no entry.
     */
    private static HashMap getExtSuccMap(HashMap all) throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println("=> getExtSuccMap");
        }

        HashMap externalSuccessors = new HashMap();
        for (Iterator i = all.values().iterator(); i.hasNext(); ) {

            Object obj = i.next();

            if (obj instanceof ProjectNode) {

                ProjectNode node = (ProjectNode) obj;
                QueryResult qr = ProjExecHelper.service.getSuccessors(node);

                ArrayList list = new ArrayList();
                while (qr.hasMoreElements()) {

                    Object succ = qr.nextElement();
                    // Only project nodes missing from the hierarchy count as external.
                    if (succ instanceof ProjectNode &&
                        all.get(getOid(succ)) == null) // compute successor external
                    {
                        list.add(getOid(succ));
                    }
                }

                if (list.size() > 0) {

                    externalSuccessors.put(getOid(node), list);

                }
            }
        }

        if (VERBOSE_SCHEDULE)
        {
            System.out.println("   getExtSuccMap - OUT: " + externalSuccessors);
        }

        return externalSuccessors;
    }

    /**
     * Returns and removes the first listed node whose children and predecessors are no longer
     * listed; null when none qualifies.
     */
    private static ObjectIdentifier getNodeToVisit(List list, HashMap connections, HashMap containment, HashMap all) throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println("=> getNodeToVisit: " + list);
        }

        for (int inx = 0, siz = list.size(); inx < siz; inx++) {
            ObjectIdentifier oid = (ObjectIdentifier) list.get(inx);

            boolean done = true;

            List children = (List) containment.get(oid);
            if (children != null) {
                for (int inx1 = 0, siz1 = children.size(); inx1 < siz1; inx1++) {

                    ObjectIdentifier item = (ObjectIdentifier) children.get(inx1);
                    if (list.contains(item)) {

                        done = false;
                        break;
                    }
                }
            }

            if (!done) // not leaf, retry
            {
                continue;
            }

            List predecessors = (List) connections.get(oid);

            // A node without recorded predecessors only waits for its children.
            if (predecessors == null) { // level 0

                list.remove(oid);

                if (VERBOSE_SCHEDULE) {
                    System.out.println("   getNodeToVisit - OUT: " + oid);
                }

                return oid;
            }

            done = true;
            for (int jinx = 0, jsize = predecessors.size(); jinx < jsize; jinx++) {

                ObjectIdentifier item = (ObjectIdentifier) predecessors.get(jinx);
                if (list.contains(item)) {

                    done = false;
                    break;
                }
            }

            if (done)  // no predecessor must be visited
            {
                list.remove(oid);

                if (VERBOSE_SCHEDULE) {
                    System.out.println("   getNodeToVisit - OUT: " + oid);
                }

                return oid;
            }

        }

        if (VERBOSE_SCHEDULE) {
            System.out.println("   getNodeToVisit - OUT: null");
        }

        return null;
    }

    /**
     * Extends the container in memory: its finish moves to the node's finish if that is later, and
     * its time to start to the node's if that is earlier or unset. Example: a container spanning
     * 5th to 10th with a node spanning 3rd to 12th becomes 3rd to 12th.
     */
    private static void setContainerTimes(ProjectNode per,
                                          ObjectIdentifier container_oid, HashMap all)
            throws WTException {

        WfContainer container = (WfContainer) all.get(container_oid);

        if (VERBOSE_SCHEDULE) {
            System.out.println(
                "=> setContainerTimes: " + per.getName() + ", container id = " + container_oid +
                    "\n      [" + container.getTimeToStart() + ", " +
                    ((ExecutionObject) container).getEstimatedFinishDate() + "]");
        }

        Timestamp est_finish =
            ((ExecutionObject) container).getEstimatedFinishDate();

        if (est_finish == null ||
            (per.getEstimatedFinishDate() != null && est_finish.before(per.getEstimatedFinishDate())))
        {
            ((ExecutionObject) container).setEstimatedFinishDate(per.getEstimatedFinishDate());
            all.put(container_oid, container);
        }

        Timestamp time2start = ((WfExecutionObject) container).getTimeToStart();

        if (time2start == null ||
              time2start.after(((WfExecutionObject) per).getTimeToStart()))
        {
            container.setTimeToStart(((WfExecutionObject) per).getTimeToStart());
            all.put(container_oid, container);
        }

        if (VERBOSE_SCHEDULE) {
            System.out.println(
                "   setContainerTimes - OUT: " + per.getName() +
                " [" + container.getTimeToStart() + ", " +
                ((ExecutionObject) container).getEstimatedFinishDate() + "]");
        }
    }

    /**
     * Node predecessors add their own identifier. Any other predecessor adds the container's
     * recorded predecessor identifiers, if the container has any.
     */
    private static List getPredList(ProjectNode pnode, List containerList)
            throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println("=> getPredList: " + pnode.getName());
        }

        ArrayList predList = new ArrayList();

        QueryResult qr = ProjExecHelper.service.getPredecessors(pnode);
        while (qr.hasMoreElements()) {

            Object rpn = qr.nextElement();

            // Only project nodes are recorded directly.
            if (rpn instanceof ProjectNode) { // add object identifier

                predList.add(getOid(rpn));

            }
            else if (containerList != null) { // containment relationship

                predList.addAll(containerList);

            }
        }

        if (VERBOSE_SCHEDULE) {
            System.out.println("   getPredList - OUT: " + predList);
        }
        return predList;
    }

    /**
     * Moves each deliverable so it keeps its span from the old start: the duration from old start
     * to old finish is applied again from the node's new start. With no old start, the duration is
     * zero.
     */
    private static void processDeliverables(ExecutionObject node, Timestamp oldStart) throws WTException {

        if (VERBOSE) {
            System.out.println("=> processDeliverables: " + node.getName() +
                ", start = " + ProjExecHelper.getStart(node) +
                ", old start = " + oldStart);
        }

        QueryResult qr = getDeliverables(node);
        Timestamp newStartTime = ProjExecHelper.getStart(node);
        while (qr.hasMoreElements()) {

            Deliverable del = (Deliverable) qr.nextElement();
            Timestamp oldFinish = del.getEstimatedFinishDate();
            TimeToElapse timeElapsed = null;

            if (oldStart != null) {
                timeElapsed = CalendarHelper.calculateDuration(del, oldStart, oldFinish);
            }
            else {  		//if no time to start was set
                timeElapsed = new TimeToElapse(0);
            }

            Timestamp finish = CalendarHelper.calculateFinish(del, newStartTime, timeElapsed);
            del.setEstimatedFinishDate(finish);

            // Saved directly, with no event and no further propagation.
            PersistenceHelper.manager.save(del);
            if (VERBOSE)
            {
                System.out.println(
                    "      deliverable = " + del.getName() +
                    ", new finish = " + finish);
            }
        }
        if (VERBOSE)
        {
            System.out.println("   processDeliverables - OUT: " +
                 node.getName());
        }
    }

    /**
     * Activities use their own deliverables. Other nodes use the enabled project deliverables of
     * their plan.
     */
    private static QueryResult getDeliverables(ExecutionObject node) throws WTException {

        if (node instanceof ProjectActivity) {

            return ProjResourceHelper.service.getDeliverables(node);

        }
        else { // project deliverables of the plan

            QuerySpec qs = new QuerySpec(Deliverable.class);
            qs.setAdvancedQueryEnabled(true);
            qs.appendWhere(new SearchCondition(Deliverable.class, "enabled", "TRUE"));
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(Deliverable.class, "projectDeliverable", "TRUE"));

            qs.appendAnd();
            qs.appendWhere(new SearchCondition(Deliverable.class, "planReference.key", SearchCondition.EQUAL,
                getOid(node.getPlan())));

            return PersistenceHelper.manager.find(qs);
        }
    }

    /**
     * Sets a leaf node's time to start, derives its finish and duration by type, flags the start
     * as computed when alt is set, and saves the node.
     */
    private static ExecutionObject setTimes(ExecutionObject eo, Timestamp newStart, boolean alt) throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println(
                "=> setTimes: " + eo.getName() + ", start = " + newStart);
        }

        ((WfExecutionObject) eo).setTimeToStart(newStart);
        TimeToElapse timeElapsed = null;
        // A proxy finishes with its performer plan, or at its own start when there is no plan or
        // the plan finishes earlier. Access checks are off while the performer is read.
        if (eo instanceof ProjectProxy) {

            if (VERBOSE_SCHEDULE) {
                System.out.println(
                    "      finish = " + eo.getEstimatedFinishDate());
            }

            boolean backup = SessionServerHelper.manager.setAccessEnforced(false);
            try {

                ProjectPlan plan = (ProjectPlan) ((ProjectProxy) eo).getPerformer();
                if (plan == null) {
                    eo.setEstimatedFinishDate(newStart);
                }
                else {
                    Timestamp finish = plan.getEstimatedFinishDate();
                    if (finish != null && !finish.before(newStart))
                    {
                        eo.setEstimatedFinishDate(finish);
                    }
                    else {
                        eo.setEstimatedFinishDate(newStart);
                    }
                }
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(backup);
            }
        }
        else if (eo instanceof Milestone &&
                 eo.getConfiguration().isRollUpFinishDate())
        {

            // A milestone that rolls up its finish takes the latest component finish, never
            // earlier than its start, and stores the resulting duration on itself and on its
            // locked template.
            Timestamp finish =
                computeFinish(eo, null);

            if (finish == null || finish.before(newStart)) {
                finish = newStart;
            }
            eo.setEstimatedFinishDate(finish);

            // set duration toward template and template refresh

            timeElapsed = CalendarHelper.calculateDuration(eo, newStart, finish);

            eo.setDuration(timeElapsed);
            WfTemplateObject template =
                (WfTemplateObject) ProjMgmtServerHelper.lock(
                    ((Milestone) eo).getTemplateObject());

            template.setDuration(timeElapsed);

            boolean backup = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                PersistenceHelper.manager.save(template);
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(backup);
            }
        }
        else if (eo instanceof ProjectActivity) {

            // An activity takes its duration from its locked template and derives its finish from
            // it.
            WfTemplateObject template =
                (WfTemplateObject) ProjMgmtServerHelper.lock( ((ProjectActivity) eo).getTemplateObject());
            timeElapsed = template.getDuration();

            eo.setDuration(timeElapsed);
            eo.setEstimatedFinishDate(eo.getFinishDate(timeElapsed));
            template.setDuration(timeElapsed);

            boolean backup = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                  PersistenceHelper.manager.save(template);
                  if (VERBOSE_SCHEDULE)
                  {
                    System.out.println(" activity =>" + eo.getName() + "duration =>"+ timeElapsed.getDays());
                  }
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(backup);
            }
        }
        else {

            // Other nodes derive their finish from the template duration without changing it.
            timeElapsed = eo.getTemplateObject().getDuration();
            if (VERBOSE_SCHEDULE)
            {
                System.out.println("  duration = " + timeElapsed.getDays());
            }
            eo.setEstimatedFinishDate(eo.getFinishDate(timeElapsed));
        }

        // alt means a manual start was overtaken, so the start becomes computed.
        if (alt) {
            ((WfExecutionObject) eo).getEventConfiguration().setStartComputed(true);
        }
        // The saved copy is returned and replaces the entry in the caller's map.
        eo = (ExecutionObject) PersistenceHelper.manager.save(eo);
        if (VERBOSE_SCHEDULE)
        {
            System.out.println(
                "   setTimes - OUT: " + eo.getName() +
                ", finish = " + eo.getEstimatedFinishDate());
        }
        return eo;
    }

    /**
     * Each external successor is reloaded and rescheduled from the finish of its predecessor in
     * the hierarchy, with that predecessor as source.
     */
    private static void propagateToExternalSuccessors(HashMap externalSuccessors, HashMap all) throws WTException {

        if (VERBOSE_SCHEDULE) {
            System.out.println("=> propagateToExternalSuccessors");
        }

        for (Iterator en = externalSuccessors.keySet().iterator(); en.hasNext(); ) {

            ObjectIdentifier val = (ObjectIdentifier) en.next();
            ProjectNode per = (ProjectNode) all.get(val);
            Timestamp tst = getFinish(per);

            List abc = (List) externalSuccessors.get(val);
            for (int inx = 0, siz = abc.size(); inx < siz; inx++) {
                ObjectIdentifier succoid = (ObjectIdentifier) abc.get(inx);
                if (VERBOSE_SCHEDULE) {
                    System.out.println("      successor = " + succoid);
                }
                ProjectNode succ = (ProjectNode) PersistenceHelper.manager.refresh(succoid);

                // direction BOTH
                changeTimeToStart(succ, per, tst, 2);
            }
        }
        if (VERBOSE_SCHEDULE) {
            System.out.println("   propagateToExternalSuccessors - OUT");
        }
    }

    /**
     * null for null. A reference yields its key; anything else must be Persistable.
     */
    private static ObjectIdentifier getOid(Object obj) {

        ObjectIdentifier oid = null;
        if (obj == null) {
            return oid;
        }

        if (obj instanceof ObjectReference) {
            oid = (ObjectIdentifier) ((ObjectReference) obj).getKey();
        }
        else {
            oid = PersistenceHelper.getObjectIdentifier((Persistable) obj);
        }

        return oid;
    }

    /**
     * Carries only the old finish, which is the form FINISH_CHANGE events receive here.
     */
    private static MonitorInfo getMonitorInfo(Timestamp old_finish) throws WTException {

        MonitorInfo info = MonitorInfo.newMonitorInfo();
        info.setFinishDate(old_finish);

        return info;
    }

    /**
     * null for null; otherwise a new reference to the Persistable.
     */
    private static ObjectReference getRef(Object value) throws WTException {

        if (value == null) {
            return null;
        }

        return ObjectReference.newObjectReference((Persistable) value);
    }

    /**
     * 0 for null; otherwise the database id of the Persistable.
     */
    private static long getId(Object node) {

        if (node == null) {
            return 0L;
        }

        return PersistenceHelper.getObjectIdentifier((Persistable) node).getId();
    }

    /**
     * These accessors cast to WfExecutionObject, so any other type fails with ClassCastException.
     */
    private static boolean isStartComputed(Object node) {
        return ((WfExecutionObject) node).getEventConfiguration().isStartComputed();
    }

    private static Timestamp getTimeToStart(Object node) {
        return ((WfExecutionObject) node).getTimeToStart();
    }

    private static Timestamp getStartTime(ExecutionObject node) {
        return node.getStartTime();
    }

    /**
     * A node counts as started exactly when its actual start is set.
     */
    private static boolean hasStarted(ExecutionObject node) {
        return getStartTime(node) != null;
    }

    /**
     * Like rescheduleStart, except that the replacement event is a COMPLETE transition at the new
     * finish.
     */
    private static void rescheduleFinish(Milestone milestone, Timestamp timeToFinish)
            throws WTException {

        QuerySpec qs = new QuerySpec(ScheduleQueueEntry.class);
        qs.appendWhere(
            new SearchCondition(ScheduleQueueEntry.class, "targetMethod", "=", "changeState"), 0);

        QueryResult qr = PersistenceHelper.manager.find(qs);

        ObjectIdentifier oid = getOid(milestone);

        while (qr.hasMoreElements()) {

            ScheduleQueueEntry entry = (ScheduleQueueEntry) qr.nextElement();
            Object obj = ((MethodArgument) entry.getArgs().get(0)).getObject();
            if (oid.equals((ObjectIdentifier) obj))
            {
                QueueHelper.manager.deleteEntry(
                    new QueueInfo(entry.getQueue()), new QueueEntryInfo(entry));

                WfEngineServerHelper.service.queueTimeEvent(
                    milestone, timeToFinish, WfTransition.COMPLETE);

                break;
            }

        }
    }

}
