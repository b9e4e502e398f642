package wt.workflow.engine;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.queue.StatusInfo;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionThread;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.robots.WfRobotActivity;
import wt.workflow.work.WfAssignedActivity;

public class StandardWfEngineService extends StandardManager implements WfEngineServiceSvr, WfEngineService, java.io.Serializable {
    private static final String CLASSNAME = StandardWfEngineService.class.getName();

    /**
     * Shared by every caller and thread. resetReachableNodes(WfNode) overwrites it from
     * WfEngineHelper.loopLinkBehavior() on each call, so it holds true only until the first call.
     */
    private static boolean ignoreNewLoopLinkBehavior = true;
	
    // Schedule queue for workflow timed events and deadline checks
    private ScheduleQueue workflowScheduleQueue;

    private static final Logger logger = LogR.getLogger("wt.workflow.engine");

    /**
     * Whether robot activities and state changes go through processing queues instead of new session threads.
     */
    private static final boolean USE_QUEUE;

    class RobotWork implements Runnable {
	private WTPrincipal	currentUser;
	private WfRobotActivity	robot;

	public RobotWork(WTPrincipal currentUser, WfRobotActivity robot) {
	    this.currentUser = currentUser;
	    this.robot = robot;
	}

	public void run() {
	    try {
		if ( logger.isTraceEnabled() )
		    logger.trace("=> RobotWork.run " + robot.getName());

		// The new session context carries no caller principal, so it is set before the robot runs.
		SessionHelper.manager.setPrincipal(currentUser.getName());
		robot.run();
	    }
	    catch (WTException we) {
	    	if ( logger.isDebugEnabled() )
	    		StandardWfEngineService.logger.debug(we.getLocalizedMessage(), we);
		// Runnable.run cannot throw checked exceptions, so the failure is rethrown unchecked. It
		// ends the session thread and does not reach doRobotWork's caller.
		throw new WTRuntimeException(we);
	    }
	}
    }

    /**
     * Run the robot activity, either through the user work queue or in a new session thread.
     */
    public void doRobotWork(WfRobotActivity robot)
	 throws WTException {

	if ( logger.isDebugEnabled() )
	    logger.trace("=> Engine.doActivityWork, robot = " + nodeToString(robot));

	// The caller's principal is captured here because the new session thread below starts with a
	// fresh session context.
	WTPrincipal	currUser = SessionHelper.manager.getPrincipal();

	if ( USE_QUEUE ) {
	    // Queue entries are added as administrator. The caller's principal is restored in the
	    // finally block even if adding fails.
	    WTPrincipal	admin = SessionHelper.manager.getAdministrator();
	    WTPrincipal	origUser = SessionContext.setEffectivePrincipal(admin);

	    ProcessingQueue	queue = getUserWorkQueue(robot);
	    // Only the object identifier is stored in the entry, not the robot object.
	    Class[]			argTypes = { ObjectIdentifier.class };
	    Object[]		args = { getOid(robot) };

	    try {
		queue.addEntry(admin,
			       "runRobot",
			       CLASSNAME,
			       argTypes,
			       args);
	    }
	    finally {
		SessionContext.setEffectivePrincipal(origUser);
	    }
	}
	else {
	    new wt.session.SessionThread(new RobotWork(currUser, robot), new SessionContext()).start();
	}
        if ( logger.isTraceEnabled() )
           logger.trace("   doActivityWork - OUT");
    }

// ********* Logic for Loop Link ********************************************************************

    public WfNode resetReachableNodes(WfNode wfn_start_node) throws WTException {
       	// The flag is reread on every call, so a change to the loop link behavior applies from the
       	// next reset on, not only at startup.
       	ignoreNewLoopLinkBehavior = WfEngineHelper.loopLinkBehavior();
		
	WfNode node = wfn_start_node;
	if ( logger.isTraceEnabled() )
	   logger.trace("=> loop link: resetReachableNodes - IN: " + getOid(node));

	// Holds template references, so connectors are matched through getTemplateReference(), not by
	// their own identity.
	Vector reachableNodes = getLoopNodes(node);
        Vector connectorsOutsideLoopLink = getImmediateConnectorsOutsideLoopLink(reachableNodes);

	// All connectors of the parent process are loaded; which ones are touched is decided in the
	// loop below.
	WfContainer parent = (WfContainer) node.getParentProcessRef().getObject();
        QuerySpec connectorQuerySpec = new QuerySpec (WfConnector.class);
        SearchCondition sc_parent = new SearchCondition (WfConnector.class,"parentProcessRef.key","=",getOid(parent));
        connectorQuerySpec.appendWhere(sc_parent,0);

        Enumeration e = PersistenceHelper.manager.find(connectorQuerySpec);

        // Every enable and fire-link reset for the loop is committed together. A failure on any
        // connector rolls back all of them.
        Transaction trx = new Transaction();
	try {
	    trx.start();

	    boolean log = logger.isDebugEnabled();

	// enable states - reset fire link list - update connector
	   while (e.hasMoreElements())  {
	      WfConnector conn = (WfConnector)e.nextElement();
	      // Old behavior: connectors inside the loop are only enabled, and only connectors just
	      // outside it get their fire links reset.
	      if (ignoreNewLoopLinkBehavior){
				if ( reachableNodes.contains(conn.getTemplateReference() ) ) {
					if ( logger.isTraceEnabled() )
					    logger.trace("   enable: " + getOid(conn));
					if(conn.getState().equals(WfConnectorState.DISABLED)){
						conn=conn.changeState(WfConnectorAction.ENABLE); 
						if ( logger.isTraceEnabled() )
							logger.trace("Enabling the Disabled connector="+conn.getIdentity());
					}
					// changeState returns a new instance. When the start node is itself this
					// connector, the updated instance is the one returned to the caller.
					if ( getOid(node).equals(getOid(conn)) )
					    node = (WfNode) conn;
				}
				if(connectorsOutsideLoopLink.contains (conn.getTemplateReference())) {
					//Reset fire links for connectors outside loop link.
					conn.resetConnectorForLoopLink(reachableNodes);
				}
			}
			else{
				if (reachableNodes.contains (conn.getTemplateReference()) || connectorsOutsideLoopLink.contains (conn.getTemplateReference()) )
				{
					if ( logger.isTraceEnabled() )
						logger.trace("   enable: " + getOid(conn));
					conn.resetConnectorForLoopLink(reachableNodes);
					if(conn.getState().equals(WfConnectorState.DISABLED)){
						conn=conn.changeStateWithoutResetingFireLinkList(WfConnectorAction.ENABLE); 
						if ( logger.isTraceEnabled() )
							logger.trace("Enabling the Disabled connector="+conn.getIdentity());
					}
					if ( getOid(node).equals(getOid(conn)) )
						node = (WfNode) conn;
				}
			}
	   }// end while

	   trx.commit();
	   // Clearing trx marks a successful commit, so the finally block rolls back only when
	   // something in the loop threw.
	   trx = null;
	}
	finally {
	    if ( trx != null )
		trx.rollback();
	}

	if ( logger.isTraceEnabled() )
	   logger.trace("   resetReachableNodes - OUT");

	return node;
    }


    /**
     * Role A is the end node and role B the start node. The reset runs only when both endpoint
     * templates lie in the start node's loop; otherwise the refreshed start node is returned
     * unchanged.
     */
    public WfNode resetReachableNodes(WfLink wfl_loopLink) throws WTException {
	if ( logger.isTraceEnabled() )
	   logger.trace("=> loop link: resetReachableNodes(WfLink) - IN: " + wfl_loopLink);

	WfNode wfn_start_node = null;
	WfNode wfn_end_node = null;
	Vector linkNodes = new Vector();
        ObjectReference ref1 = null;
        ObjectReference ref2 = null;

	wfn_end_node = (WfNode) wfl_loopLink.getRoleAObject();
	wfn_start_node = (WfNode) wfl_loopLink.getRoleBObject();

	//obtain the latest instance of the wfn_start_node from windchill
        wfn_start_node = WfEngineServerHelper.service.getPersistentNode (wfn_start_node);
        WfNodeTemplate template = (WfNodeTemplate) wfn_start_node.getTemplateReference().getObject();
        WfNodeTemplate template2 = (WfNodeTemplate) wfn_end_node.getTemplateReference().getObject();
        linkNodes.add(ObjectReference.newObjectReference(template));
        linkNodes.add(ObjectReference.newObjectReference(template2));

	WfNode node = wfn_start_node;
	Vector reachableNodes = getLoopNodes (node);

	if (logger.isTraceEnabled()){
		logger.trace("=> loop link: resetReachableNodes(WfLink) - wfn_start_node: " + getOid(node));
		logger.trace("=> loop link: resetReachableNodes(WfLink) - linkNodes: " + linkNodes);
		logger.trace("=> loop link: resetReachableNodes(WfLink) - loopNodeRefs: " + reachableNodes);
	}
	if ( !reachableNodes.containsAll(linkNodes) ) {
	    if ( logger.isTraceEnabled() )
	       logger.trace("=> loop link: resetReachableNodes(WfLink) - OUT: " + node);
	    return node;
	}
	else
	    return resetReachableNodes(node);
    }

// ********* state change methods *******************************************************************

    public void queueStateChange(WfExecutionObject object, WfTransition tran, boolean newThread, boolean propagate)
		  throws WTException {
	if ( logger.isTraceEnabled() ) {
	    logger.trace("=> Engine.queueStateChange (single), obj = " + object.getName() + ", transition = " + tran +
				    ", new thread = " + newThread + ", propagate = " + propagate);
	}

	WTArrayList objects = new WTArrayList();
	objects.addElement(object);

	queueStateChange(objects, tran, newThread, propagate);
        if ( logger.isTraceEnabled() )
            logger.trace("  queueStateChange (single) - OUT");
    }

    public void queueStateChange(WTCollection objects, WfTransition tran, boolean newThread, boolean propagate)
		  throws WTException {
	if ( logger.isTraceEnabled() ) {
	    logger.trace("=> Engine.queueStateChange (multi), collection.size = " + objects.size() +
				    ", transition = " + tran + ", new thread = " + newThread + ", propagate = " + propagate);
	}

	// A new thread is used whenever one is asked for, even if queues are enabled. That thread
	// changes all objects in one fresh session context.
	if ( newThread || !USE_QUEUE )
	    new SessionThread(new ChangeState(objects, tran, propagate), new SessionContext()).start();
	else {
	    WTPrincipal	admin = SessionHelper.manager.getAdministrator();
	    WTPrincipal	origUser = SessionContext.setEffectivePrincipal(admin);

	    // Objects are grouped by their processing queue, so each queue gets one multi-entry.
	    WTKeyedHashMap  objMap = getPropagationQueue(objects);
	    Class[] 		argTypes = { ObjectIdentifier.class, WfTransition.class, Boolean.class };
	 
	    try {
		Set		set = objMap.entrySet();
		Iterator	sets = set.iterator();
		while ( sets.hasNext() ) {
		    WTKeyedMap.WTEntry	entry = (WTKeyedMap.WTEntry) sets.next();
		    ProcessingQueue	queue = (ProcessingQueue) entry.getKeyAsPersistable();
		    WTCollection	values = (WTCollection) entry.getValue();

		    // Arguments are flattened as one (oid, transition, propagate) triple per object to
		    // match the three argTypes. For example, two objects on one queue give a six-element
		    // list.
		    ArrayList	args = new ArrayList();
		    Iterator	i = values.persistableIterator();
		    while ( i.hasNext() ) {
			Persistable	obj = (Persistable) i.next();
			args.add(getOid(obj));
			args.add(tran);
			args.add(new Boolean(propagate));
		    }

		    // A queue whose collection is empty gets no entry.
		    if ( args != null && !args.isEmpty() ) {
			// A true "DeleteWorkFlows" value in the method context routes these objects to
			// terminateAndDelete. An absent or false value means changeState.
			Boolean deleteWorkflows = (Boolean)MethodContext.getContext().get("DeleteWorkFlows");
			if(deleteWorkflows!=null && deleteWorkflows.booleanValue()){ 		
		    	queue.addMultiEntry(admin, "terminateAndDelete", CLASSNAME, argTypes, args);
			}else{			
		    	queue.addMultiEntry(admin, "changeState", CLASSNAME, argTypes, args);
			}
		    }
		}
	    }
	    finally {
		SessionContext.setEffectivePrincipal(origUser);
	    }
	}
	if ( logger.isTraceEnabled() )
	    logger.trace("  queueStateChange (multi) - OUT");
    }

    /**
     * Set up the schedule queue entry for an Execution Object's time event.
     * A time in the past is replaced by the current time.
     */
    public void queueTimeEvent(WfExecutionObject object, Timestamp time, WfTransition tran) throws WTException {
	if ( logger.isTraceEnabled() )
	    logger.trace("=> Engine.queueTimeEvent, obj = " + getOid(object) + ", time = " + time + ", transition = " + tran);

	Class[] argTypes = { ObjectIdentifier.class, WfTransition.class, Boolean.class };
	Object[] args = { getOid(object), tran, new Boolean(true) };

	WTPrincipal admin = SessionHelper.manager.getAdministrator();
	WTPrincipal origUser = SessionContext.setEffectivePrincipal(admin);

	try {
	    Timestamp timeCheck = time;
	    Timestamp currentTime = new Timestamp(System.currentTimeMillis());
	    logger.trace("queueTimeEvent current time "+currentTime+ "time to deadline "+timeCheck);
	    // A past time is clamped to now, so the event fires on the next queue pass.
	    if(timeCheck.before(currentTime))
	    	timeCheck = currentTime;
	    workflowScheduleQueue.addEntry(admin, "changeState", CLASSNAME, argTypes, args, timeCheck);
	    
	}
	finally {
	    SessionContext.setEffectivePrincipal(origUser);
	}

        if ( logger.isTraceEnabled() )
            logger.trace("   queueTimeEvent - OUT");
    }

    /**
     * Queue the deadline check on the ScheduleQueue.
     * Update the Deadline for an existing queue entry.
     */
    public void queueDeadlineCheck(WfExecutionObject object) throws WTException {
	if ( logger.isTraceEnabled() )
	    logger.trace("=> Engine.queueDeadlineCheck, obj = " + object.getName() +
			    ", deadline = " + object.getDeadline());

	// Deleted or closed objects get nothing queued, and any existing entry is left as it is.
	if ( object == null || PersistenceHelper.isDeleted(object) ) {
	    if ( logger.isTraceEnabled() )
		logger.trace("   queueDeadlineCheck: object has been deleted");

	    return;
	}

	if ( WfState.CLOSED.includes(object.getState()) ) {
	    if ( logger.isTraceEnabled() )
		logger.trace("   queueDeadlineCheck - OUT: object has been closed");

	    return;
	}

	int nfound = 0;
	ScheduleQueueEntry entry = null;

        // DSQEN holds the entry number of an earlier deadline entry. When it is found, that entry
        // is rescheduled instead of a second one being added.
        ScheduleQueueEntry sqe = (ScheduleQueueEntry) getQueueEntry(workflowScheduleQueue, object.getDSQEN());
	if ( sqe != null ) {
	    nfound = 1;
	    // Update the date deadline
	    try {
		Timestamp timeCheck = object.getDeadline();
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		logger.trace("queueDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
		
		if(timeCheck.before(currentTime))
			timeCheck = currentTime;

		sqe.setScheduleTime(timeCheck);
		sqe.setStatusInfo(StatusInfo.newStatusInfo("RESCHEDULE"));
	    }
	    catch (WTPropertyVetoException e) {
		if ( logger.isDebugEnabled() )
		    logger.debug(e.getLocalizedMessage(), e);
	    }
	}

	// Assigned activities pass their trip count plus one (trip count 2 gives 3); every other
	// object passes 1.
	int tripCount = 1;
	if (object instanceof WfAssignedActivity)
		tripCount = ((WfAssignedActivity)object).getTripCount() + 1;
	
	Class[] argTypes = { ObjectIdentifier.class, Integer.class };
	Object[] args = { getOid(object), tripCount };
	WTPrincipal admin = SessionHelper.manager.getAdministrator();
	WTPrincipal origUser = SessionContext.setEffectivePrincipal(admin);
	try {
	    if ( nfound == 0 ) {
		Timestamp timeCheck = object.getDeadline();
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		
		logger.trace("queueDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
		
		// A missing or past deadline schedules the check for now.
		if(timeCheck == null || object.getDeadline().before(currentTime))
			timeCheck = currentTime;
		    entry = workflowScheduleQueue.addEntry(admin, "processDeadline", CLASSNAME,argTypes, args, timeCheck);
		// The entry is refreshed to read the entry number assigned when it was stored. Recording
		// it on the object lets the next call find and reschedule this entry.
		entry = (ScheduleQueueEntry) PersistenceHelper.manager.refresh(entry);
		// Save queue entry number.
		Long sqen = entry.getEntryNumber();
		if ( sqen != null )
		    object.setDSQEN(sqen);
	    }
	    else
		QueueHelper.manager.updateQueueEntry(workflowScheduleQueue, sqe);
	}
	finally {
	    SessionContext.setEffectivePrincipal(origUser);
	}

	if ( logger.isTraceEnabled() )
	    logger.trace("   queueDeadlineCheck - OUT");

	return;
    }
    /**
     * Queue the time to deadline check on the ScheduleQueue.
     * Update the queue entry for an existing one or create one.
     */
	public void queueTimeToDeadlineCheck(WfExecutionObject object) throws WTException {
		boolean notifyAssignees = false;
		boolean notifyResponsibleRole = false;
		WTPrincipal admin = null;
		if (logger.isTraceEnabled())
			logger.trace("=> Engine.queueTimeToDeadlineCheck, obj = " + object.getName() + ", time to deadline = "
					+ object.getTimeToDeadline());

		if (object == null || PersistenceHelper.isDeleted(object)) {
			if (logger.isTraceEnabled()) {
				logger.trace("   queueTimeToDeadlineCheck: object has been deleted");
			}

			return;
		}

		if (WfState.CLOSED.includes(object.getState())) {
			if (logger.isTraceEnabled()) {
				logger.trace("   queueTimeToDeadlineCheck: object has been closed");
			}

			return;
		}

		WfAssigneeNotification notifier = object.getVarNotification();
		if (notifier != null) {
			notifyAssignees = notifier.isNotifyAssignees();
			notifyResponsibleRole = notifier.isNotifyResponsibleRole();
		}
		int nfound = 0;
		ArrayList entries = null;
		admin = SessionHelper.manager.getAdministrator();
		WTPrincipal origUser = SessionContext.setEffectivePrincipal(admin);
		try {
			// With neither notification flag set, an entry is added without looking for an
			// existing one.
			if (!(notifyAssignees || notifyResponsibleRole)) {
				addScheduleQueueEntry(object.getTimeToDeadline(), object, admin);

			} else {

				// Assignees (true) and the responsible role (false) each get their own
				// processTimeToDeadline entries, found by method name and object.
				if (notifyAssignees) {
					entries = getQueueEntry(CLASSNAME, "processTimeToDeadline", object, true);
					if (entries.size() == 0) {
						Timestamp timeCheck = object.getTimeToDeadline(true);

						Timestamp currentTime = new Timestamp(System.currentTimeMillis());

						if (timeCheck == null || object.getTimeToDeadline().before(currentTime)) {
							logger.error("queueTimeToDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
							timeCheck = currentTime;
						}
						addScheduleQueueEntry(timeCheck, object, admin, true);

					} else {
						Timestamp currentTime = new Timestamp(System.currentTimeMillis());
						Timestamp timeCheck = object.getTimeToDeadline(true);
						// Every matching entry is rescheduled to the same time and marked
						// RESCHEDULE.
						for (Iterator it = entries.iterator(); it.hasNext();) {
							ScheduleQueueEntry sqe = (ScheduleQueueEntry) it.next();
							timeCheck = object.getTimeToDeadline(true);
							logger.trace("queueTimeToDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
							if(timeCheck.before(currentTime))
								timeCheck= currentTime;
							sqe.setScheduleTime(timeCheck);
							sqe.setStatusInfo(StatusInfo.newStatusInfo("RESCHEDULE"));
							updateQueueEntry(workflowScheduleQueue, sqe);

						}

					}
				}
				if (notifyResponsibleRole) {
					entries = getQueueEntry(CLASSNAME, "processTimeToDeadline", object, false);
					if (entries.size() == 0) {
						addScheduleQueueEntry(object.getTimeToDeadline(false), object, admin, false);

					} else {
                        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
                        Timestamp timeCheck = object.getTimeToDeadline(true);
						for (Iterator it = entries.iterator(); it.hasNext();) {
							ScheduleQueueEntry sqe = (ScheduleQueueEntry) it.next();
							
							timeCheck = object.getTimeToDeadline(false);
						    logger.trace("queueTimeToDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
						    if(timeCheck.before(currentTime))
						    	timeCheck= currentTime;
							sqe.setScheduleTime(timeCheck);
							sqe.setStatusInfo(StatusInfo.newStatusInfo("RESCHEDULE"));
							updateQueueEntry(workflowScheduleQueue, sqe);
							
						}
					}
				}



			}
		} catch (WTPropertyVetoException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getLocalizedMessage(), e);
			}
		} finally {

			SessionContext.setEffectivePrincipal(origUser);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("   queueTimeToDeadlineCheck - OUT");
		}

		return;
	}

    /**
     * Queue the time past deadline check on the ScheduleQueue.
     *
     * Update the queue entry for an existing one or create one.
     */
    public void queueTimePastDeadlineCheck(WfExecutionObject object) throws WTException {
	if ( logger.isTraceEnabled() )
	    logger.trace("=> Engine.queueTimePastDeadlineCheck, obj = " + object.getName() +
			    ", time past deadline = " + object.getTimePastDeadline());

	if ( object == null || PersistenceHelper.isDeleted(object) ) {
	    if ( logger.isTraceEnabled() )
		logger.trace("   queueTimePastDeadlineCheck: object has been deleted");

	    return;
	}

	if ( WfState.CLOSED.includes(object.getState()) ) {
	    if ( logger.isTraceEnabled() )
		logger.trace("   queueTimePastDeadlineCheck: object has been closed");

	    return;
	}

	int nfound = 0;
	ScheduleQueueEntry entry = null;
        // PdSQEN plays the same role for the time-past-deadline entry that DSQEN plays for the
        // deadline entry.
        ScheduleQueueEntry sqe = (ScheduleQueueEntry) getQueueEntry(workflowScheduleQueue, object.getPdSQEN());

        if ( sqe != null ) {
	    nfound = 1;
	    // Update the deadline
	    try {
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		Timestamp timeCheck = object.getTimePastDeadline();
		logger.trace("queueTimePastDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
		if(timeCheck.before(currentTime))
			timeCheck = currentTime;
		sqe.setScheduleTime(timeCheck);
		sqe.setStatusInfo(StatusInfo.newStatusInfo("RESCHEDULE"));
	    }
	    catch (WTPropertyVetoException e) {
		if ( logger.isDebugEnabled() )
		    logger.debug(e.getLocalizedMessage(), e);
	    }
	}

	int tripCount = 1;
	if (object instanceof WfAssignedActivity)
		tripCount = ((WfAssignedActivity)object).getTripCount() + 1;
	
	Class[] argTypes = { ObjectIdentifier.class, Integer.class };
	Object[] args = { getOid(object), tripCount };
	WTPrincipal admin = SessionHelper.manager.getAdministrator();
	WTPrincipal origUser = SessionContext.setEffectivePrincipal(admin);
	try {
	    if ( nfound == 0 ) {
		Timestamp timeCheck = object.getTimePastDeadline();
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		logger.trace("queueTimePastDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
		// The time past deadline must not be null here, because it is compared with the current
		// time before scheduling.
		if(timeCheck.before(currentTime))
			timeCheck = currentTime;
		entry = workflowScheduleQueue.addEntry(admin, "processTimePastDeadline", CLASSNAME,argTypes, args, timeCheck);
		entry = (ScheduleQueueEntry) PersistenceHelper.manager.refresh(entry);
		// Save queue entry number.
		Long sqen = entry.getEntryNumber();
		// The entry number is recorded on the object so later calls reschedule this entry instead
		// of adding another.
		if ( sqen != null )
		    object.setPdSQEN(sqen);
	    }
	    else
		updateQueueEntry(workflowScheduleQueue, sqe);
	}
	finally {
	    SessionContext.setEffectivePrincipal(origUser);
	}

	if ( logger.isTraceEnabled() )
	    logger.trace("   queueTimePastDeadlineCheck - OUT");

	return;
    }
  
}
