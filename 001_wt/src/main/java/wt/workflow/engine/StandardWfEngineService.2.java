package wt.workflow.engine;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.WTDistributionList;
import wt.org.UserNotFoundException;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.WfException;
import wt.workflow.robots.WfRobotActivity;
import wt.workflow.utility.DeleteWfProcessSQL;
import wt.workflow.utility.WfLogger;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WorkflowHelper;

/**
 * Implementation of the workflow engine. This class receives messages sent by the queuing service and invokes the workflow engine,
 * and sets up the workflow queues when Windchill is started.
 */
public class StandardWfEngineService extends StandardManager implements WfEngineServiceSvr, WfEngineService, Serializable {

    /**
     * Class name of this service
     * */
    private static final String CLASSNAME = StandardWfEngineService.class.getName();
    /**
     * Storage space for the propagation queue
     * */
    private ProcessingQueue workflowPropagationQueue;
    /**
     * Storage space for the user work queue
     * */
    private ProcessingQueue workflowUserWorkQueue;
    /**
     * Storage space for the schedule queue
     * */
    private ScheduleQueue workflowScheduleQueue;
    private static final Logger logger = LogR.getLogger("wt.workflow.engine");
    private static int PROPAGATION_QUEUE_INTERVAL;
    private static int USER_WORK_QUEUE_INTERVAL;
    private static int PROPAGATION_POOL_SIZE;
    private static int USER_WORK_POOL_SIZE;
    private static final String NOTIFY_ACTTVITY_PARTICIPANT;

    /**
     * Returns this workflow engine's concept class name.
     *
     * @return concept class name of this service as a String
     * */
    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Method performStartupProcess.
     * <p>
     *      * This method contains the code which is run when Windchill is started.
     * <p>
     *      * This initializes the propagation, user work and schedule queues.
     * <p>
     *      * @throws ManagerException if the workflow engine cannot be initialized.
     * */
    @Override
    protected void performStartupProcess() throws ManagerException {
        if (logger.isTraceEnabled()) {
            logger.trace("WORKFLOW ENGINE SERVICE STARTED");
        }
        registerAsListener();
        // Administrator identity is set inside this session context. The finally block restores
        // the context captured here on every exit, including the early return when no
        // administrator exists.
        final SessionContext context = SessionContext.newContext();
        try {
            try {
                SessionHelper.manager.setAdministrator();
            } catch (final UserNotFoundException e) {

                // no admin user
                // don't start services that need admin to run
                if (logger.isDebugEnabled()) {
                    logger.error("Workflow Engine: failed to set Administrator (ok if installation)");
                    logger.debug(e.getLocalizedMessage(), e);
                }
                // Without an administrator no queues are set up, and the queue fields stay null.
                return;
            }
            setPboClasses();
            // The propagation queue is obtained only when the pool size is exactly 1. It is looked
            // up by name first, so a restart reuses the existing queue.
            if (PROPAGATION_POOL_SIZE == 1) {
                workflowPropagationQueue = QueueHelper.manager.getQueue("WfPropagationQueue");
                if (workflowPropagationQueue == null) {
                    workflowPropagationQueue = createQueue("WfPropagationQueue", PROPAGATION_QUEUE_INTERVAL);
                }
            }
            // The user work queue is obtained only when the pool size is exactly 1, and it is
            // looked up before being created.
            if (USER_WORK_POOL_SIZE == 1) {
                workflowUserWorkQueue = QueueHelper.manager.getQueue("WfUserWorkQueue");
                if (workflowUserWorkQueue == null) {
                    workflowUserWorkQueue = createQueue("WfUserWorkQueue", USER_WORK_QUEUE_INTERVAL);
                }
            }
            // The schedule queue is always set up, whatever the pool sizes are.
            workflowScheduleQueue = (ScheduleQueue) QueueHelper.manager.getQueue("WfScheduleQueue", wt.queue.ScheduleQueue.class);
            if (workflowScheduleQueue == null) {
                workflowScheduleQueue = createScheduleQueue("WfScheduleQueue");
            }
        } catch (final Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getLocalizedMessage(), e);
            }
            // Any other startup failure is wrapped, so the manager reports that initialization
            // failed.
            throw new ManagerException(this, e, "Couldn't initialize workflow engine.");
        } finally {
            SessionContext.setContext(context);
        }
    }

    /**
     * propagateEvent server method executed on the server.
     * <p>
     *      * @param nodeId : the object Identifier for the node.
     * <p>
     *      * @param event : the event.
     * <p>
     *      * @throws WTException.
     * */
    public static void propagateEvent(final ObjectIdentifier nodeId, final Serializable event) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> *** Engine.propagateEvent: " + event + ", from node = " + nodeId);
        }

        WfNode node = null;
        // setAccessEnforced returns the previous setting. The finally block below puts it back on
        // every exit, including the early returns for an END connector or a node with no
        // successors, so the caller's access mode is never left turned off.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {

            final wt.method.MethodContext mc = wt.method.MethodContext.getContext();
            if (mc != null) {
                // The flag is set only when a method context exists. Without one, propagation goes
                // ahead without it.
                mc.put("bypassreqvar", true);
            }
            node = (WfNode) refreshObject(nodeId);

            // An END connector has no links to follow. Reaching it completes the parent process
            // and ends propagation.
            if ((node instanceof WfConnector) && ((WfConnector) node).getConnectorType().equals(WfConnectorType.END)) {
                final WfContainer process = (WfContainer) ((WfConnector) node).getParentProcessRef().getObject();
                process.changeState(WfTransition.COMPLETE);
                if (logger.isTraceEnabled()) {
                    logger.trace("   propagateEvent: " + event + " - OUT: END connector");
                }
                return;
            }

            Enumeration links = WfEngineServerHelper.service.getSuccessors(node);
            // When there are no successors, this returns before any transaction is opened.
            if (!links.hasMoreElements()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("   propagateEvent: " + event + " - OUT: no successors");
                }
                return;
            }

            Transaction transaction = new Transaction();
            try {
                transaction.start();

                logger.isDebugEnabled();

                while (links.hasMoreElements()) {
                    WfLink link = (WfLink) links.nextElement();
                    if (logger.isTraceEnabled()) {
                        logger.trace("   propagateEvent: " + event + ", link = " + linkToString(link));
                    }
                    // Links leaving a START connector receive the event immediately. Links from
                    // every other node go through receiveEvent.
                    if ((node instanceof WfConnector) && ((WfConnector) node).getConnectorType().equals(WfConnectorType.START)) {
                        link.receiveEventImmediate(event);
                    } else {
                        link.receiveEvent(event);
                    }
                }
                transaction.commit();
                // Clearing the reference after commit means the finally block rolls back only when
                // commit was never reached. Events delivered to all links therefore persist
                // together or not at all.
                transaction = null;
            } finally {
                if (transaction != null) {
                    transaction.rollback();
                }
            }
        } catch (WfException e) {
            // The registered flag makes sure executionErrorEvent is emitted only once for a given
            // failure, even when the same WfException passes up through several nested engine
            // calls.
            if (!e.isRegistered()) {
                WfEngineServerHelper.service.executionErrorEvent(getCulprit(node), e);
                e.setRegistered(true);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(e.getLocalizedMessage(), e);
            }
            throw e;
        } catch (WTException e) {
            // Any other WTException is wrapped and marked registered after the error event is
            // emitted, so callers always get a WfException that will not be reported again.
            WfException wfe = new WfException(e);
            WfEngineServerHelper.service.executionErrorEvent(getCulprit(node), e);
            wfe.setRegistered(true);
            if (logger.isDebugEnabled()) {
                logger.debug(e.getLocalizedMessage(), e);
            }
            throw wfe;
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("   propagateEvent: " + event + " - OUT");
        }
    }

    /**
     * Method runRobot.
     * <p>
     *      * Actually run the robot if it and its parent process are running.
     * <p>
     *      * @throws wt.util.WTException
     * */
    public static void runRobot(final ObjectIdentifier robotId) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> engine.runRobot: " + robotId);
        }
        WfRobotActivity act = null;
        // turn off access enforcement while running the robot

        boolean enforceState = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            act = (WfRobotActivity) refreshObject(robotId);

            // The robot runs only if it still exists and both it and its parent process are
            // OPEN_RUNNING. Otherwise a queued entry that outlived that state returns quietly.
            if ((act == null) || (PersistenceHelper.isDeleted(act)) || (!act.getState().equals(WfState.OPEN_RUNNING)) || (!act.getParentProcess().getState().equals(WfState.OPEN_RUNNING))) {
                if (logger.isTraceEnabled()) {
                    logger.trace("=> engine.runRobot:robot has been deleted or is not running");
                }
                return;
            }
            act.run();
            if (logger.isTraceEnabled()) {
                logger.trace("   runRobot - OUT");
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("   runRobot - exception: " + e);
                logger.debug(e.getLocalizedMessage(), e);
            }
            // The error event is emitted for any exception. act is still null if the refresh
            // itself failed.
            WfEngineServerHelper.service.executionErrorEvent(act, e);
            Exception displayExcept = null;
            if (e instanceof WfException) {
                displayExcept = e;
            } else {
                // Non-workflow exceptions are wrapped, so the cast in the throw below always
                // holds.
                displayExcept = new WfException(e);
            }
            if (!((WfException) displayExcept).isRegistered()) {
                ((WfException) displayExcept).setRegistered(true);
            }
            throw (WTException) displayExcept;
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforceState);
        }
    }

    /**
     * Method deleteWfProcesses.
     * <p>
     *      * Delete the workflow process, through POM or through SQL.
     * <p>
     *      * @throws wt.util.WTException
     * <p>
     *      * @callers workflow process deletion queue;
     * */
    public static void deleteWfProcesses(ObjectIdentifier procId) throws WTException {

        // Progress output from the SQL deletion is routed to the trace log.
        WfLogger logPrinter = new WfLogger() {

            @Override
            public void print(String out) {
                logger.trace(out);
            }
        };

        try {
            Connection con = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
            WfProcess process = (WfProcess) ObjectReference.newObjectReference(procId).getObject();
            // By default the process is deleted through POM first, and any exception there falls
            // back to direct SQL deletion of this one process id.
            if (WTProperties.getLocalProperties().getProperty("wt.workflow.engine.deleteThroughPOM", true)) {
                try {
                    // Lets first try deleting the process through POM
                    if (logger.isDebugEnabled()) {
                        logger.debug("deleteWfProcesses: Deleting processes through POM");
                    }
                    PersistenceHelper.manager.delete(process);
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("deleteWfProcesses: POM deletion failed, Deleting processes through SQL");
                        e.printStackTrace();
                    }
                    DeleteWfProcessSQL.deleteProcesses(con, new Long[] { procId.getId() }, logPrinter);
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("deleteWfProcesses: Deleting processes through SQL, without trying POM");
                }
                // Lets delete processes through SQL
                DeleteWfProcessSQL.deleteProcesses(con, new Long[] { procId.getId() }, logPrinter);
            }
        } catch (Throwable e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
        }

    }

    public static void terminateAndDelete(ObjectIdentifier procId, WfTransition transition, Boolean forward) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("terminateAndDelete: IN");
        }

        WfProcess process = (WfProcess) PersistenceHelper.manager.refresh(procId);

        // Only open processes are driven through the transition. Closed processes go straight to
        // the deletion queue.
        if (WfState.OPEN.includes(process.getState())) {
            changeState(procId, transition, forward);
        }

        try {
            // The deletion queue is looked up by name and created on first use.
            ProcessingQueue processingQueue = QueueHelper.manager.getQueue("WfProcessDeletionQueue");
            if (processingQueue == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("terminateAndDelete: Creating queue WFPROCESS_DELETION_QUEUE");
                }
                processingQueue = QueueHelper.manager.createQueue("WfProcessDeletionQueue", true);
                if (processingQueue == null) {
                    throw new WTException("WfProcessDeletionQueue creation failed");
                }
            }

            // The entry runs deleteWfProcesses as the administrator, with procId as its only
            // argument.
            processingQueue.addEntry(SessionHelper.manager.getAdministrator(), "deleteWfProcesses", CLASSNAME, new Class[] { ObjectIdentifier.class }, new Object[] { procId });
        } catch (Throwable e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("terminateAndDelete: OUT");
        }

    }

    /**
     * Method changeState.
     *
     * @param objectId ObjectIdentifier
     * @param transition WfTransition
     * @param eventCascadeFlag Boolean
     * @throws WTException
     */
    public static void changeState(ObjectIdentifier objectId, WfTransition transition, Boolean eventCascadeFlag) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.changeState: " + objectId + ", transition = " + transition + ", propagate = " + eventCascadeFlag.booleanValue() + ", now = " + new Timestamp(System.currentTimeMillis()));
        }

        try {
            WfExecutionObject executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(objectId);
            if ((executionObject == null) || (PersistenceHelper.isDeleted(executionObject))) {
                // There is a possibility that the activity has been deleted and the action is taken
                // up later as a queuedrobot. So the operation should not fail, return instead.
                return;
            }
            // Containers take only the transition. Activities also take the cascade flag, so
            // eventCascadeFlag must not be null for an activity.
            if (executionObject instanceof WfContainer) {
                executionObject.changeState(transition);
            } else {
                ((WfActivity) executionObject).changeState(transition, eventCascadeFlag.booleanValue());
            }
        } catch (ObjectNoLongerExistsException oe) {
            if (logger.isDebugEnabled()) {
                logger.debug("   " + oe.getMessage());
                logger.debug(oe.getLocalizedMessage(), oe);
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("   changeState - OUT: object is gone");
        }
    }

    /**
     * Method processDeadline. Does nothing when an assigned activity has been run more times than the given trip count.
     *
     * @param executionObjectId ObjectIdentifier
     * @param tripCount Integer
     * @throws WTException
     */
    public static void processDeadline(ObjectIdentifier executionObjectId, Integer tripCount) throws WTException {
        WfExecutionObject executionObject = null;
        try {
            executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(executionObjectId);
        } catch (ObjectNoLongerExistsException oe) {
            // Logged at error level, but this returns normally instead of throwing.
            logger.error("=> Engine.processDeadline: execution object is already deleted. do nothing");
            return;
        }
        // Stale deadline entries are ignored once the assigned activity has looped past the trip
        // count they were scheduled for. For example, an entry scheduled with tripCount 2 is
        // ignored when the activity is at trip 3 and processed when it is at trip 2.
        if (executionObject instanceof WfAssignedActivity && ((WfAssignedActivity) executionObject).getTripCount() > tripCount.intValue()) {
            return;
        }
        processDeadline(executionObjectId);
    }

    /**
     * Method processDeadline.
     *
     * @param executionObjectId ObjectIdentifier
     * @throws WTException
     */
    public static void processDeadline(ObjectIdentifier executionObjectId) throws WTException {
        WfExecutionObject executionObject = null;
        try {
            executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(executionObjectId);
        } catch (ObjectNoLongerExistsException oe) {
            logger.error("=> Engine.processDeadline: execution object is already deleted. do nothing");
            return;
        }
        // The locale is read here for the reassign comment built further down.
        Locale loc = SessionHelper.getLocale();
        if ((executionObject == null) || (PersistenceHelper.isDeleted(executionObject))) {
            // There is a possibility that the activity has been deleted and the action is taken
            // up later as a queuedrobot. So the operation should not fail, return instead.
            return;
        }

        // Closed processes or activities take no overdue action.
        if (WfState.CLOSED.includes(executionObject.getState())) {
            // process or activity is closed. do nothing
            return;
        }

        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.processDeadline: " + executionObject.getName() + ", deadline = " + executionObject.getDeadline() + ", now = " + now);
        }

        // Send notification e-mail
        if (executionObject.getEventConfiguration().isOverdueAction(WfOverdueActionType.NOTIFY)) {
            sendOverdueMessage(executionObject);
        }

        // Create overdue work item, and skip other overdue behaviors
        if (executionObject.getEventConfiguration().isOverdueAction(WfOverdueActionType.ACT)) {
            WorkflowHelper.service.createOverdueWorkItem(executionObject);
        } else {
            // Reassign activity
            if (executionObject instanceof WfAssignedActivity && executionObject.getEventConfiguration().isOverdueAction(WfOverdueActionType.REASSIGN)) {
                // The reassign comment is placed in the method context before reassignActivity
                // runs, so this order must be kept.
                wt.method.MethodContext.getContext().put("PastDeadlineReassignComment", WTMessage.getLocalizedMessage("wt.workflow.engine.engineResource", "69", null, loc));
                WorkflowHelper.service.reassignActivity((WfAssignedActivity) executionObject);
            }
            // Complete activity
            if (executionObject.getEventConfiguration().isOverdueAction(WfOverdueActionType.COMPLETE) && executionObject.getState().equals(WfState.OPEN_RUNNING)) {
                WfEngineServerHelper.service.queueStateChange(executionObject, WfTransition.COMPLETE, false, true);
            }
            // skip activity
            if (executionObject.getEventConfiguration().isOverdueAction(WfOverdueActionType.SKIP)) {
                WfEngineServerHelper.service.queueStateChange(executionObject, WfTransition.SKIP, false, true);
            }
        }

        // Emit event to past deadline listener.
        WfEngineServerHelper.service.emitPastDeadlineEvent(executionObject);

        if (logger.isTraceEnabled()) {
            logger.trace("   processDeadline - OUT");
        }
    }

    /**
     * Method processTimeToDeadline. Does nothing when an assigned activity has been run more times than the given trip count.
     *
     * @param processId ObjectIdentifier
     * @param tripCount Integer
     * @throws WTException
     */
    public static void processTimeToDeadline(ObjectIdentifier processId, Integer tripCount) throws WTException {
        WfExecutionObject executionObject = null;
        try {
            executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(processId);
        } catch (ObjectNoLongerExistsException oe) {
            logger.error("=> Engine.processTimePastDeadline: execution object is already deleted. do nothing");
            return;
        }
        // Same trip count guard as processDeadline. A time-to-deadline entry from an earlier trip
        // of the activity is dropped.
        if (executionObject instanceof WfAssignedActivity && ((WfAssignedActivity) executionObject).getTripCount() > tripCount.intValue()) {
            return;
        }
        processTimeToDeadline(processId);
    }

    /**
     * Method processTimeToDeadline.
     *
     * @param processId ObjectIdentifier
     * @throws WTException
     */
    public static void processTimeToDeadline(ObjectIdentifier processId) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.processTimeToDeadline: " + processId);
        }
        WfExecutionObject executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(processId);
        if ((executionObject == null) || (PersistenceHelper.isDeleted(executionObject))) {
            // There is a possibility that the activity has been deleted and the action is taken
            // up later as a queuedrobot. So the operation should not fail, return instead.
            if (logger.isTraceEnabled()) {
                logger.trace("   processTimeToDeadline: object has been deleted");
            }
            return;
        }

        if (WfState.CLOSED.includes(executionObject.getState())) {
            // process or activity is closed. do nothing
            return;
        }

        // notify only if PBO is active
        if (!isPboActive(executionObject)) {
            return;
        }

        // --------------------------------------------------------------------------
        // Deadline Notification
        // --------------------------------------------------------------------------

        // Decide who gets the time to deadline message, either from the
        // notification variable or from the event configuration.

        WfAssigneeNotification notification = executionObject.getVarNotification();

        boolean participant = false;
        boolean role = false;
        boolean inbox = false;

        // A notification variable on the object takes precedence over the event configuration.
        // inbox is never set to true in this method.
        if (notification != null) {
            participant = notification.isNotifyAssignees();
            role = notification.isNotifyResponsibleRole();
        } else {
            // When the event configuration does not ask for notification, both flags stay false
            // and the distribution list is still built and passed on.
            if (executionObject.getEventConfiguration().isNotifyOnApproachingDeadline()) {
                // NOTIFY_ACTTVITY_PARTICIPANT is compared case-insensitively. "both" notifies
                // assignees and the responsible role, "participants" notifies assignees only, and
                // any other value notifies the role only.
                if (NOTIFY_ACTTVITY_PARTICIPANT.equalsIgnoreCase("both")) {
                    participant = true;
                    role = true;
                } else if (NOTIFY_ACTTVITY_PARTICIPANT.equalsIgnoreCase("participants")) {
                    participant = true;
                } else {
                    role = true;
                }
            }
        }

        WTDistributionList distributionList = buildDistributionList(executionObject, participant, role, inbox);

        sendApproachingDeadlineMessage(executionObject, distributionList);

        if (logger.isTraceEnabled()) {
            logger.trace("   processTimeToDeadline - OUT");
        }
    }

    /**
     * Method processTimePastDeadline. Does nothing when an assigned activity has been run more times than the given trip count.
     *
     * @param processId ObjectIdentifier
     * @param tripCount Integer
     * @throws WTException
     */
    public static void processTimePastDeadline(ObjectIdentifier processId, Integer tripCount) throws WTException {
        WfExecutionObject executionObject = null;
        try {
            executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(processId);
        } catch (ObjectNoLongerExistsException oe) {
            logger.error("=> Engine.processTimePastDeadline: execution object is already deleted. do nothing");
            return;
        }
        // Same trip count guard as processDeadline. A past-deadline entry from an earlier trip of
        // the activity is dropped.
        if (executionObject instanceof WfAssignedActivity && ((WfAssignedActivity) executionObject).getTripCount() > tripCount.intValue()) {
            return;
        }
        processTimePastDeadline(processId);
    }

    /**
     * Method processTimePastDeadline.
     *
     * @param processId ObjectIdentifier
     * @throws WTException
     */
    public static void processTimePastDeadline(ObjectIdentifier processId) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.trace("=> Engine.processTimePastDeadline: " + processId);
        }
        WfExecutionObject executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(processId);
        if ((executionObject == null) || (PersistenceHelper.isDeleted(executionObject))) {
            // There is a possibility that the activity has been deleted.
            if (logger.isTraceEnabled()) {
                logger.trace("   processTimePastDeadline: object has been deleted");
            }
            return;
        }

        if (WfState.CLOSED.includes(executionObject.getState())) {

            // process or activity is closed. do nothing
            if (logger.isTraceEnabled()) {
                logger.trace("   processTimePastDeadline: object has been closed");
            }
            return;
        }

        // notify only if PBO is active
        if (!isPboActive(executionObject)) {
            return;
        }
        // --------------------------------------------------------------------------
        // Past Deadline Notification
        // --------------------------------------------------------------------------
        // Decide who gets the past deadline message, either from the
        // notification variable or from the event configuration.

        WfAssigneeNotification notification = executionObject.getVarNotification();

        boolean participant = false;
        boolean role = false;
        boolean inbox = false;

        if (notification != null) {
            participant = notification.isNotifyAssignees();
            role = notification.isNotifyResponsibleRole();
        } else {
            // When the event configuration does not ask for notification, both flags stay false
            // and the distribution list is still built and passed on.
            if (executionObject.getEventConfiguration().isNotifyOnPastDeadline()) {
                if (NOTIFY_ACTTVITY_PARTICIPANT.equalsIgnoreCase("both")) {
                    role = true;
                    participant = true;
                } else if (NOTIFY_ACTTVITY_PARTICIPANT.equalsIgnoreCase("participants")) {
                    participant = true;
                } else {
                    role = true;
                }
            }
        }
        WTDistributionList distributionList = buildDistributionList(executionObject, participant, role, inbox);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (logger.isTraceEnabled()) {
            logger.trace("   time past deadline = " + executionObject.getTimePastDeadline() + ", now = " + now);
        }
        sendPastDeadlineMessage(executionObject, distributionList);
        if (logger.isTraceEnabled()) {
            logger.trace("   processTimePastDeadline - OUT");
        }
    }

    /**
     * Completes the activity with a copy of the given events.
     *
     * @throws wt.util.WTException
     * */
    public static void completeTransition(ObjectIdentifier activityId, Vector events) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.completeTransition: " + activityId + ", events = " + events);
        }
        WfActivity act = (WfActivity) PersistenceHelper.manager.refresh(activityId);
        Vector any = new Vector();

        // The events are copied, so anything complete does to its Vector does not change the
        // caller's Vector.
        Enumeration e = events.elements();
        while (e.hasMoreElements()) {
            any.addElement(e.nextElement());
        }

        act.complete(any);

        if (logger.isTraceEnabled()) {
            logger.trace("   completeTransition: OUT");
        }
    }

    /**
     * Method restoreState.
     * <p>
     *      * Restarts the activity if it is an assigned activity. This method is a no-op under other circumstances.
     * <p>
     *      * @throws wt.util.WTException
     * <p>
     *      * @see WfAssignedActivity#restartActivity
     * */
    public static void restoreState(ObjectIdentifier activityId) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.restoreState: " + activityId);
        }
        // get the activity and restart it if it is an assigned activity

        WfActivity act = (WfActivity) PersistenceHelper.manager.refresh(activityId);

        // Non-assigned activities are left as they are.
        if (act instanceof WfAssignedActivity) {
            ((WfAssignedActivity) act).restartActivity();
        }
    }

}
