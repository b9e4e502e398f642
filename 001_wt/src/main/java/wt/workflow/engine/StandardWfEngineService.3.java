package wt.workflow.engine;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.WTDistributionList;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.definer.MilestoneTemplate;
import wt.projmgmt.definer.ProjectActivityTemplate;
import wt.projmgmt.definer.ProjectPlanTemplate;
import wt.projmgmt.definer.ProjectProxyTemplate;
import wt.projmgmt.definer.SummaryActivityTemplate;
import wt.queue.ProcessingQueue;
import wt.queue.StatusInfo;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionThread;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.UserEventVector;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.robots.WfExpressionRobot;
import wt.workflow.robots.WfInternalMethod;
import wt.workflow.robots.WfRobotActivity;
import wt.workflow.robots.WfSynchRobot;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WorkflowHelper;

/**
 * The Workflow Engine service that processes event and state change requests.
 **/
public class StandardWfEngineService
    extends StandardManager
    implements WfEngineServiceSvr, WfEngineService, Serializable { 
	private static final String CLASSNAME = StandardWfEngineService.class.getName();

    private static final Logger logger = LogR.getLogger(
			"wt.workflow.engine");

    private static int    SYNCH_RESCHEDULE_INTERVAL;
    private static final boolean USE_QUEUE;

    /**
     * Sends the exception notification for an execution object. It runs on a separate thread with
     * a fresh session context.
     */
    class SendNotification implements Runnable {
        private WfExecutionObject obj;
        private Exception exception;
        private java.sql.Timestamp eventTime;
        public SendNotification(WfExecutionObject obj,
                                Exception exception,
                                java.sql.Timestamp eventTime){
            this.obj = obj;
            this.exception = exception;
            this.eventTime = eventTime;
        }

        @Override
        public void run() {
            try {
                if(logger.isTraceEnabled())
                    logger.trace("=> Engine.SendNotification.run");

                	// The fresh session context has no principal of its own, so the administrator
                	// is set before the message is sent.
                	SessionHelper.manager.setAdministrator();
                	sendExceptionMessage(obj, exception, eventTime);
                } 
            catch(WTException e){
                if(logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(), e);
                // Runnable.run cannot throw checked exceptions, so the failure is rethrown
                // unchecked on the notification thread.
                throw new WTRuntimeException(e);
            }
        }
    }

    /**
     * Executes the synchronization robot. The robot's synch expression decides
     * whether the robot is ready to continue or needs to be rescheduled.  
     * @see wt.workflow.robots.WfSynchRobot
     * @throws WTException
     **/
    public static StatusInfo synchronize(ObjectIdentifier pid)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("=> Engine.synchronize: "+pid);

        Transaction t = new Transaction();

        try {
            t.start();
            WfSynchRobot robot = (WfSynchRobot)PersistenceHelper.manager.refresh(pid);

            // The null check must come first, so the other conditions never run on a missing
            // robot. Returning COMPLETED rather than RESCHEDULE keeps a stopped robot or process
            // from being polled again.
            if (robot == null ||
                PersistenceHelper.isDeleted(robot) ||
                !robot.getState().equals(WfState.OPEN_RUNNING) ||
                !robot.getParentProcess().getState().equals(WfState.OPEN_RUNNING)
                ) {

                if(logger.isTraceEnabled()) logger.trace("   nothing to synchronize: robot has been deleted or is not running");
                return StatusInfo.newStatusInfo("COMPLETED");
            }

            Object vc = null;
            try {
                // A null result means the robot is not ready yet and is rescheduled. A Vector or
                // String result means it is ready and the events are passed on.
                vc = robot.evaluateSynchExpression(null);
            } catch(Exception e){
                if (logger.isTraceEnabled())logger.trace("   runRobot - exception: "+e);

                WfEngineServerHelper.service.executionErrorEvent(robot, e);
                // enhance exception
                WfException we;
                if (e instanceof WfException)
                    we = (WfException)e;
                else
                    we = new WfException(e);

                // The flag is set only after executionErrorEvent has run, so a registered
                // WfException leaving here always means the error event was already raised.
                if (!we.isRegistered())
                    we.setRegistered(true);
                if (logger.isDebugEnabled()){logger.debug(e.getLocalizedMessage(), e);}
                throw we;
            }
            if(logger.isTraceEnabled())
                logger.trace("   local event = "+vc);

            StatusInfo status = null;
            if (vc==null) {
                // SYNCH_RESCHEDULE_INTERVAL is in seconds. For example, 60 gives a reschedule time
                // 60000 ms after now.
                Timestamp rescheduleTime = new Timestamp(System.currentTimeMillis() + (SYNCH_RESCHEDULE_INTERVAL * 1000));
                status = StatusInfo.newStatusInfo("RESCHEDULE");
                try {
                    status.setRescheduleTime(rescheduleTime);
                } catch(WTPropertyVetoException e){
                    if(logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(), e);
                    throw new WTException(e);
                }
            } else {
                Vector eventVector = new Vector();
                // A Vector result is handed on as the same instance. A String becomes a
                // one-element vector. Any other non-null type leaves the vector empty, and the
                // robot still completes.
                if (vc instanceof Vector) {
                    eventVector = (Vector)vc;
                } else if (vc instanceof String){
                    eventVector.addElement((String)vc);
                }

                WfEngineServerHelper.service.queueCompleteTransition(robot, eventVector);
                if(logger.isTraceEnabled()) logger.trace("   synchronize - OUT: don't reschedule");
                status = StatusInfo.newStatusInfo("COMPLETED");
            }
            // Nulling t after commit is what stops the finally block from rolling back. Every
            // other exit leaves t set and rolls back, including the early COMPLETED return and the
            // rethrown evaluation error.
            t.commit();
            t = null;
            if(logger.isTraceEnabled()){
                logger.trace("   synchronize - OUT: "+status);
            }
            return status;
        } finally {
            if(t != null) t.rollback();
        }
    }

    /**
     * Processes a machine-triggered event (activity deadline reached).
     * The process or activity reference is re-established from the key.
     * @throws WTException
     **/
    public static void processDeadline(ObjectIdentifier pid, Timestamp deadline)
        throws WTException
    {
        WfExecutionObject obj = null;
        try {
         // An object deleted before the deadline fires ends processing without an error.
         obj = (WfExecutionObject)PersistenceHelper.manager.refresh(pid);
        } catch (ObjectNoLongerExistsException onle){
          logger.error("=> Engine.processDeadline: execution object is already deleted. do nothing");
          return;
        }
        Locale thisLocale = SessionHelper.getLocale();
        // A closed object receives no overdue handling, even if its deadline matches.
        if (!(obj==null) && !PersistenceHelper.isDeleted(obj)) {
            if (WfState.CLOSED.includes(obj.getState()))
                return;
            // A deadline entry carries the deadline it was scheduled for. If the object's deadline
            // has changed since, the entry is stale and nothing happens. A null deadline on the
            // object also ends processing.
            if ( !(obj.getDeadline()==null) && obj.getDeadline().equals(deadline)) {
                Timestamp now = new Timestamp(System.currentTimeMillis());
                if(logger.isTraceEnabled())
                    logger.trace("=> Engine.processDeadline: "+obj.getName()+", deadline = "+obj.getDeadline()+", now = "+now);

                if (obj.getEventConfiguration().isOverdueAction(WfOverdueActionType.NOTIFY))
                    sendOverdueMessage(obj);

                // ACT excludes every other overdue action except NOTIFY, which is checked on its
                // own above. Without ACT, REASSIGN, COMPLETE and SKIP are checked independently,
                // so more than one can apply.
                if(obj.getEventConfiguration().isOverdueAction(WfOverdueActionType.ACT))
                    WorkflowHelper.service.createOverdueWorkItem(obj);
                 else
                {

                    if(obj instanceof WfAssignedActivity &&
                       obj.getEventConfiguration().isOverdueAction(WfOverdueActionType.REASSIGN))
                    {
                      // The comment must be placed in the method context before reassignActivity
                      // is called. The message is localized with the session locale captured at
                      // the start of the method.
                      MethodContext.getContext().put("PastDeadlineReassignComment", WTMessage.getLocalizedMessage(
                                                   "wt.workflow.engine.engineResource", "69", null, thisLocale));
                      WorkflowHelper.service.reassignActivity((WfAssignedActivity)obj);
                    }

                    // COMPLETE is only queued while the object is running. SKIP has no state check
                    // here.
                    if(obj.getEventConfiguration().isOverdueAction(WfOverdueActionType.COMPLETE) &&
                       obj.getState().equals(WfState.OPEN_RUNNING) )
                    {
                        WfEngineServerHelper.service.queueStateChange(obj, WfTransition.COMPLETE, false, true);
                    }

                    if(obj.getEventConfiguration().isOverdueAction(WfOverdueActionType.SKIP))
                    {
                        WfEngineServerHelper.service.queueStateChange(obj, WfTransition.SKIP, false, true);
                    }
                }

                if(logger.isTraceEnabled())
                    logger.trace("   processDeadline - OUT");
            }
        }
    }

    /**
     * Processes a machine-triggered event (activity deadline passed).
     * The process or activity reference is re-established from the key.
     * @throws WTException
     **/
    public static void processTimePastDeadline(ObjectIdentifier pid, Timestamp deadline)
        throws WTException
    {
        if(logger.isTraceEnabled())
           logger.trace("=> Engine.processTimePastDeadline: "+pid);
        WfExecutionObject obj = null;
        obj = (WfExecutionObject)PersistenceHelper.manager.refresh(pid);
        if (!(obj==null) && !PersistenceHelper.isDeleted(obj))
        {
            // A closed object gets no past-deadline message.
            if (WfState.CLOSED.includes(obj.getState()))
            {
           	  if(logger.isTraceEnabled())
           	     logger.trace("   processTimePastDeadline: object has been closed");
                return;
            }

            if ( !(obj.getDeadline()==null) && obj.getDeadline().equals(deadline))
            {
                // No notification is sent when isPboActive is false for the object.
                if( ! isPboActive( obj )) {
                    return;
                }

                WfAssigneeNotification varNotification = obj.getVarNotification();
                boolean bToAssigned = false;
                boolean bToResponsibleRole = false;
                boolean bToSecondaryOwner = false;
                
                // An assignee notification, when present, decides both recipient groups. Without
                // one, only the responsible role can be notified, as the event configuration
                // allows. The secondary owner is never set in this method.
                if(varNotification!=null)
                {
                 bToAssigned = varNotification.isNotifyAssignees();
                 bToResponsibleRole = varNotification.isNotifyResponsibleRole();
                }
                else
                {
                 bToResponsibleRole = obj.getEventConfiguration().isNotifyOnPastDeadline();
                }
                    
                WTDistributionList distList =
                  buildDistributionList(obj, bToAssigned,
                                              bToResponsibleRole,
                                              bToSecondaryOwner);
                
                Timestamp now = new Timestamp(System.currentTimeMillis());
                if(logger.isTraceEnabled())
                   logger.trace("   time past deadline = "+obj.getTimePastDeadline()+", now = "+now);
                
                sendPastDeadlineMessage(obj, distList);
                   if(logger.isTraceEnabled())
                      logger.trace("   processTimePastDeadline - OUT");

                }
          } else {
       	     if(logger.isTraceEnabled())
       	        logger.trace("   processTimePastDeadline: object has been deleted");
          }
  
    }


    /**
     * Processes a machine-triggered event (activity deadline approaching).
     * The process or activity reference is re-established from the key.
     * @throws WTException
     **/
    public static void processTimeToDeadline(ObjectIdentifier pid, Timestamp deadline)
           throws WTException
  {
      if(logger.isTraceEnabled())
         logger.trace("=> Engine.processTimeToDeadline: "+pid);
      WfExecutionObject obj = null;
      obj = (WfExecutionObject)PersistenceHelper.manager.refresh(pid);
      if (!(obj==null) && !PersistenceHelper.isDeleted(obj))
      {
          // A closed object gets no approaching-deadline message.
          if (WfState.CLOSED.includes(obj.getState()))
          {
              return;
          }

          if ( !(obj.getDeadline()==null) && obj.getDeadline().equals(deadline))
          {
              // No notification is sent when isPboActive is false for the object.
              if( ! isPboActive( obj )) {
                  return;
              }

              WfAssigneeNotification varNotification = obj.getVarNotification();
              boolean bToAssigned = false;
              boolean bToResponsibleRole = false;
              boolean bToSecondaryOwner = false;
              
              // An assignee notification, when present, decides both recipient groups. Without
              // one, only the responsible role is notified, and only when approaching-deadline
              // notification is configured.
              if(varNotification!=null)
              {
               bToAssigned = varNotification.isNotifyAssignees();
               bToResponsibleRole = varNotification.isNotifyResponsibleRole();
              }
              else
              {
               bToResponsibleRole = obj.getEventConfiguration().isNotifyOnApproachingDeadline();
              }
                  
              WTDistributionList distList =
                buildDistributionList(obj, bToAssigned,
                                            bToResponsibleRole,
                                            bToSecondaryOwner);
              
              Timestamp now = new Timestamp(System.currentTimeMillis());
              if(logger.isTraceEnabled())
            	  logger.trace("   time to deadline = "+obj.getTimeToDeadline()+", now = "+now);
              
              sendApproachingDeadlineMessage(obj, distList);
              if(logger.isTraceEnabled())
            	  logger.trace("   processTimeToDeadline - OUT");
              }
        } else {
        	 if(logger.isTraceEnabled())
        		logger.trace("   processTimeToDeadline: object has been deleted");
        }

  }

    public static StandardWfEngineService newStandardWfEngineService() throws WTException {
        StandardWfEngineService instance = new StandardWfEngineService();
        // The instance is initialized before it is returned, so callers never see an uninitialized
        // service.
        instance.initialize();
        return instance;
    }

    /**
     * Handles an incoming event indicating that that the state of the process or
     * activity has changed.
     * Depending upon process or activity audit options, this method will persist
     * an audit record of the change and/or build and dispatch an Engine service event.
     * @throws WTException
     **/
    @Override
    public void changeStateEvent(WfExecutionObject obj, WfState newState, Vector userEvent)
        throws WTException {

        if(logger.isTraceEnabled())
            logger.trace("=> Engine.changeStateEvent: obj = "+obj.getName());

        WfEventAuditType eventAuditType;
        if (obj instanceof WfProcess) {
            eventAuditType = WfEventAuditType.PROCESS_STATE_CHANGED;
        } else {
            eventAuditType = WfEventAuditType.ACTIVITY_STATE_CHANGED;
        }
        // State events are stamped with the object's change-state time. All other events here use
        // the current time, so audit and notifications carry the moment the state actually
        // changed.
        java.sql.Timestamp now = new java.sql.Timestamp(obj.getChangeStateTime());

        // Recording an audit record and emitting a service event are configured separately, so
        // either, both or neither can happen.
        if (obj.getEventConfiguration().isEventRecorded(eventAuditType)) {
            WfEventHelper.createStateEvent(
                eventAuditType,
                obj,
                newState,
                userEvent);
        }

        if (obj.getEventConfiguration().isEventEmitted(eventAuditType)) {
            WfEngineServiceEvent esv = new WfEngineServiceEvent(
                this,
                obj,
                eventAuditType,
                now,
                newState,
                new UserEventVector(userEvent));

            getManagerService().
                dispatchVetoableEvent(esv, esv.getEventKey());
        }

        // These checks read the object's current state, not newState.
        if(obj.getState().equals(WfState.CLOSED_ABORTED) &&
           obj.getEventConfiguration().isExceptionAction(WfExceptionActionType.NOTIFY_ON_ABORT)){
            sendAbortMessage(obj, now, newState);
        }

        if(logger.isTraceEnabled())
            logger.trace("   notify on complete = "+obj.getEventConfiguration().isNotifyOnComplete());

        if (obj.getState().equals(WfState.CLOSED_COMPLETED_EXECUTED) &&
            obj.getEventConfiguration().isNotifyOnComplete()) {
            sendCompletionMessage(obj, now, newState);
        }
        if(logger.isTraceEnabled())
            logger.trace("   changeStateEvent - OUT");
    }

    /**
     * Handles an incoming event indicating that that the data of the process
     * or activity has changed.
     * Depending upon process or activity audit options, this method will persist
     * an audit record of the change and/or build and dispatch an Engine service event.
     * @throws WTException
     **/
    @Override
    public void changeDataEvent(WfExecutionObject obj, ProcessData data)
        throws WTException {
        if(logger.isTraceEnabled()) logger.trace("=> changeDataEvent: "+obj.getName());

        WfEventAuditType eventAuditType;
        if (obj instanceof WfProcess)
            eventAuditType = WfEventAuditType.PROCESS_CONTEXT_CHANGED;
        else
            eventAuditType = WfEventAuditType.ACTIVITY_CONTEXT_CHANGED;

        // Data events are stamped with the time this handler runs.
        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());

        if (obj.getEventConfiguration().isEventRecorded(eventAuditType)) {
            WfEventHelper.createDataEvent(
                eventAuditType,
                obj,
                data,
                null,
                null);
        }
        if (obj.getEventConfiguration().isEventEmitted(eventAuditType)) {
            WfEngineServiceEvent esv = new WfEngineServiceEvent(
                this,
                obj,
                eventAuditType,
                now,
                data,
                null);

            getManagerService().
                dispatchVetoableEvent(esv, esv.getEventKey());
        }

        if(logger.isTraceEnabled()){
            logger.trace("   changeDataEvent - OUT: event type = "+eventAuditType+", recorded = "+obj.getEventConfiguration().isEventRecorded(eventAuditType));
        }
    }

    /**
     * Retrieves the linked successors for the given node (i.e. activity or routing node) in the graph of
     * the running process.  These linked successors are obtained from the template workflow definition of
     * the process.
     * @param the WfNode
     * @returns Enumeration an enumeration of WfLink
     * @throws WTException
     **/
    @Override
    public Enumeration getSuccessors(WfNode node)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("=> Engine.getSuccessors: node = "+nodeToString(node));

        EnumeratorVector ev = new EnumeratorVector();
        WfNodeTemplate def = (WfNodeTemplate) node.getTemplateReference().getObject();
        String roleBRole = "destination";
        Enumeration e = null;
        // project templates bypass the link cache
        if (def instanceof ProjectActivityTemplate
                || def instanceof MilestoneTemplate
                || def instanceof ProjectPlanTemplate
                || def instanceof ProjectProxyTemplate
                || def instanceof SummaryActivityTemplate) {
            e = PersistenceHelper.manager.navigate(def, roleBRole, NodeTemplateLink.class, false);
        } else {
            // A null result means a cache miss. The links are then queried and stored, and the
            // enumeration returned by the update is used instead.
            e = getNodeTemplateLinkCache().getNodeTemplateLinks(roleBRole, def);
            if (e == null) {
                QueryResult result = PersistenceHelper.manager.navigate(def, roleBRole, NodeTemplateLink.class, false);
                e = getNodeTemplateLinkCache().updateNodeTemplateLinkCache(roleBRole, def, result);
            }
        }

        NodeTemplateLink tmplLink = null;
        while(e.hasMoreElements()) {
            tmplLink = (NodeTemplateLink) e.nextElement();
            // Each template link is turned into the running process's successor link for this
            // node, keeping the template order.
            ev.addElement(getSuccessor(node, tmplLink));
        }
        if(logger.isTraceEnabled())
            logger.trace("   getSuccessors - OUT");
        return ev;
    }

    /**
     * Retrieves the execution predecessors for the given node (i.e. activity) in the graph of the running process.
     * @param the WfNode
     * @returns Enumeration an enumeration of WfLinks
     * @throws WTException
     **/
    @Override
    public Enumeration getPredecessors(WfNode node)
        throws WTException
    {
        // This returns the incoming WfLink objects, not the predecessor nodes.
        return PersistenceHelper.manager.navigate((Persistable) node, "roleAObject", WfLink.class, false);
    }

    /**
     * Propagates an event along active graph edges to all successors of the given node.
     * @param the NodeReference
     * @param the Object denoting an event
     * @param boolean if true then propagate immediately
     * @throws WTException
     **/
    @Override
    public void sendEventToSuccessors(ObjectReference nodeRef, Object event, boolean trying)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("=> Engine.sendEventToSuccessors, node = "+nodeToString((WfNode)nodeRef.getObject())+", event = "+event);

        WTPrincipal activatedBy = SessionHelper.manager.getPrincipal();
        // With trying set, the event is propagated synchronously in the caller's transaction and
        // thread. Otherwise it is queued for later propagation.
        if (!trying && USE_QUEUE) {
            if (USE_QUEUE) {
                WTPrincipal admin = SessionHelper.manager.getAdministrator();
                // The queue entry is added as administrator. The caller's effective principal is
                // restored in finally, so a failing addEntry still leaves the caller's identity in
                // place.
                WTPrincipal prevPrincipal = SessionContext.setEffectivePrincipal(admin);
                ProcessingQueue queue = getPropagationQueue(nodeRef);
                Class[] argTypes = { ObjectIdentifier.class, Serializable.class  };
                // Queue arguments must be Serializable. An event of any other type fails this cast
                // with a ClassCastException before anything is queued.
                Object[] argObjs = { nodeRef.getKey(), (Serializable) event };
                try {
                    queue.addEntry(admin, "propagateEvent", CLASSNAME, argTypes, argObjs);
                } finally {
                    SessionContext.setEffectivePrincipal(prevPrincipal);
                }
            } else {
                Thread thread = new SessionThread(new PropagateEvent(activatedBy, nodeRef, event), new SessionContext());
                thread.start();
            }
        } else {
            propagateEvent((ObjectIdentifier)nodeRef.getKey(), (Serializable)event);
        }
        if(logger.isTraceEnabled())
            logger.trace("   sendEventToSuccessors - OUT");
     }

    /**
     * Creates process create event.
     * @param the WfProcess
     * @throws WTException
     **/
    @Override
    public void createProcessEvent(WfProcess process)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("=> Engine.createProcessEvent, process = "+process.getName());

        // Events are always raised for the process passed in.
        if(!(process instanceof WfProcess)) {
            Object[] args = {process.getName()};
            throw new WfException("wt.workflow.engine.engineResource",
                "7", args);
        }

        WfProcess wfProcess = (WfProcess)process;

        WfEventAuditType eventAuditType = WfEventAuditType.PROCESS_CREATED;

        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());

        // The audit record is written before the event is dispatched.
        if (wfProcess.getEventConfiguration().isEventRecorded(eventAuditType)) {
            WfEventHelper.createProcessEvent(eventAuditType, process);
        }
        if (wfProcess.getEventConfiguration().isEventEmitted(eventAuditType)) {
            if(logger.isTraceEnabled())
                logger.trace("   create process event - event is emitted");

            WfEngineServiceEvent esv = new WfEngineServiceEvent(
                this,
                wfProcess,
                eventAuditType,
                now,
                null,
                null);
            getManagerService().dispatchVetoableEvent(esv, esv.getEventKey());
        }
        if(logger.isTraceEnabled())
            logger.trace("   createProcessEvent - OUT");
    }


    /**
     * Handles acquisition or relinquishing of assignment for activity.
     * @throws WTException
     **/
    @Override
    public void changeAssignmentEvent(WfAssignedActivity activity,
        WTPrincipal assigner, WTPrincipal assignee, Role role)
        throws WTException {
            // Delegates with no comment.
            changeAssignmentEvent(activity, assigner, assignee, role, null);
    }

    /**
     * Handles acquisition or relinquishing of assignment for activity.
     * @param the WfAssignedActivity
     * @param the WTPrincipal denoting the assigner
     * @param the WTPrincipal denoting the assignee
     * @param the Role
     * @throws WTException
     **/
    @Override
    public void changeAssignmentEvent(WfAssignedActivity activity,
        WTPrincipal assigner, WTPrincipal assignee, Role role, String comment)
        throws WTException {
            // Delegates with a null final argument.
            changeAssignmentEvent(activity, assigner, assignee, role, comment, null);
    }


    /**
     * Processes an event indicating the execution error occurs on a process or activity.
     * This method records the error and performs the actions configured in the event configuration.
     * A notification may be dispatched and the process or activity may be aborted.
     * @param the WfExecutionObject
     * @param the Exception
     **/
    @Override
    public void executionErrorEvent(WfExecutionObject obj, Exception exc)
           
    {
        if(logger.isTraceEnabled())
            logger.trace("=> Engine.executionErrorEvent: "+obj.getName()+", exception = "+exc.getMessage());
        try {
       	    WfEventAuditType eventAuditType = WfEventAuditType.EXECUTION_ERROR;

            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());

            if (obj.getEventConfiguration().isEventRecorded(eventAuditType)) {
                WfEventHelper.createExceptionEvent(eventAuditType, obj, exc);
            }
            // The error is recorded against the robot activity itself, but from here on obj is its
            // parent process for robot types. Emitting, notifying and aborting therefore follow
            // the process's event configuration, not the robot's.
            if (obj instanceof WfInternalMethod || obj instanceof WfExpressionRobot || obj instanceof WfSynchRobot)
                obj = ((WfRobotActivity)obj).getParentProcess();

            if (obj.getEventConfiguration().isEventEmitted(eventAuditType)) {
                if(logger.isTraceEnabled()) logger.trace("   executionErrorEvent - dispatching event...");
                WfEngineServiceEvent esv = new WfEngineServiceEvent(
                    this,
                    obj,
                    eventAuditType,
                    now,
                    exc,
                    null);
                getManagerService().dispatchVetoableEvent(esv, esv.getEventKey());
            }

            if (obj.getEventConfiguration().isExceptionAction(WfExceptionActionType.NOTIFY_ON_EXCEPTION)) {
                // The notification is sent asynchronously on its own session thread, so it does
                // not hold up the caller. A failure there surfaces in that thread, not here.
                Thread thread = new SessionThread(new SendNotification(obj,exc,now),new SessionContext());
                thread.start();
            }

            // ABORT_PROCESS takes precedence. ABORT is only applied when the host process is not
            // being aborted.
            if (obj.getEventConfiguration().isExceptionAction(WfExceptionActionType.ABORT_PROCESS)) {
                abortHostProcess(obj);
            } else if (obj.getEventConfiguration().isExceptionAction(WfExceptionActionType.ABORT)) {
                queueStateChange(obj, WfTransition.ABORT, true, true);
            }
        } catch(WTException e){
            if(logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(), e);
            throw new WTRuntimeException(e);
        }
        if(logger.isTraceEnabled())
            logger.trace("   executionErrorEvent - OUT");

        return;
    }

    /**
     * Handles an incoming event indicating that that the result of the process or activity has changed
     * Depending upon process or activity audit options, this method will persist
     * an audit record of the change and/or build and dispatch an Engine service event.
     * @param the WfExecutionObject
     * @param the ProcessData
     **/
    @Override
    public void changeResultEvent(WfExecutionObject obj, ProcessData data)
        throws WTException {
        WfEventAuditType eventAuditType;
        if (obj instanceof WfProcess)
            eventAuditType = WfEventAuditType.PROCESS_RESULT_CHANGED;
        else
            eventAuditType = WfEventAuditType.ACTIVITY_RESULT_CHANGED;
        // Result events are stamped with the time this handler runs, and they are recorded and
        // emitted like data events.
        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());

        if (obj.getEventConfiguration().isEventRecorded(eventAuditType)) {
            WfEventHelper.createDataEvent(
                eventAuditType,
                obj,
                data,
                null,
                null);
        }

        if (obj.getEventConfiguration().isEventEmitted(eventAuditType)) {
            WfEngineServiceEvent esv = new WfEngineServiceEvent(
                this,
                obj,
                eventAuditType,
                now,
                data,
                null);

            getManagerService().
                dispatchVetoableEvent(esv, esv.getEventKey());
        }
    }

}
