package wt.workflow.engine;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.notify.StandardNotificationManager;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionThread;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.team.TeamReference;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.robots.WfSynchRobot;
import wt.workflow.work.WfAssignedActivity;

/**
 * Workflow Engine is a service provided by the Windchill Server.
 * It takes the current state of the workflow processes and
 * advances the workflow processes based on the workflow rules.
 * The Engine is invoked by the robots and/or by a client that
 * requests an execution of a workflow process.
 */
public class StandardWfEngineService extends StandardManager implements WfEngineServiceSvr, WfEngineService, Serializable {

    private static final String CLASSNAME = StandardWfEngineService.class.getName();
	private ScheduleQueue workflowScheduleQueue;

    // Wf Engine Logger
	private static final Logger logger = LogR.getLogger("wt.workflow.engine");

    /**
     * Queue polling intervals passed to createQueue for newly created queues only; existing queues
     * keep theirs.
     */
    private static int PROPAGATION_QUEUE_INTERVAL;
    private static int USER_WORK_QUEUE_INTERVAL;
	private static int SYNCH_RESCHEDULE_INTERVAL;
	/**
	 * Pool sizes are used as a modulus when picking a shared queue, so they must be above zero.
	 */
	private static int PROPAGATION_POOL_SIZE;
	private static int USER_WORK_POOL_SIZE;

	// round-robin index into the shared queue pools
	private static int nextPropagationQueue = 0;
	private static int nextUserWorkQueue    = 0;

    // turn on/off queuing of propagation threads
	private final static boolean USE_QUEUE;

	// create a queue deticated to each process instance if TRUE,
	// otherwise create a queue dedicated to each process definition
	private final static boolean DEDICATED_QUEUE_PER_PROCESS;

	// index synch robots by target class as well as by event key
    private static final boolean USE_GRANULAR_SYNCH_ROBOT_CACHE;

	// Use latest iteration of process template
	private static final boolean USE_LATEST_TEMPLATE_ITERATION;


/*******************************************************************************
*                                   Propagation Thread Methods                             *
*******************************************************************************/



	/**
	 * Queued event to complete all transitions associated with the completed activities.
	 * @param activity the completed activity.
	 * @param commands the additional synchronous transactions.
	 */
	public void queueCompleteTransition(WfActivity activity, Vector commands) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.queueCompleteTransition: " + activity.getName());
        }

        if (USE_QUEUE) {
        	WTPrincipal administrator = SessionHelper.manager.getAdministrator();
        	// The queue entry is created as the administrator so the queued completeTransition
        	// later runs with that principal. The caller's principal is put back in the finally
        	// block even when addEntry throws.
        	WTPrincipal originalPrincipal = SessionContext.setEffectivePrincipal(administrator);
			ProcessingQueue queue = getPropagationQueue(activity);
			// re-use same session context (administrator) for propagation queue thread
			Class[] argTypes = new Class[] {ObjectIdentifier.class, Vector.class };
			Object[] args = new Object[] {getOid(activity), commands};
			try {
				// The queue calls the method by name, so argTypes must match the
				// completeTransition(ObjectIdentifier, Vector) signature exactly. The activity
				// travels as its object identifier, not as the object.
				queue.addEntry(administrator, "completeTransition", CLASSNAME, argTypes, args);
			} finally {
				SessionContext.setEffectivePrincipal(originalPrincipal);
			}
		}
        else {
            // Without queuing, the transition runs synchronously in the caller's thread and
            // session.
            completeTransition(getOid(activity), commands);
        }

		if (logger.isTraceEnabled()) {
			logger.trace("   queueCompleteTransition - OUT");
		}
	}

	/**
	 * Queued event to restore the state of an assigned activity.
	 * @param activity the activity to restore.
	 * @param saveThread whether to restore the state in a new thread.
	 */
	public void queueRestoreState(WfActivity activity, boolean saveThread /*whether spawn a new thread*/) throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("=> Engine.queueRestoreState: " + activity.getName() + ", new thread = " + saveThread);
		// Only assigned activities have state to restore; other activity types are ignored.
		if (!(activity instanceof WfAssignedActivity))
			return;
	    // A true saveThread bypasses the queue even when queuing is on. The state is then restored
	    // in a new session thread with a fresh session context.
	    if (!saveThread && USE_QUEUE) {
        	WTPrincipal administrator = SessionHelper.manager.getAdministrator();
        	WTPrincipal originalPrincipal = SessionContext.setEffectivePrincipal(administrator);
			ProcessingQueue queue = getPropagationQueue(activity);
			Class[] argTypes = new Class[] { ObjectIdentifier.class };
			Object[] args = new Object[] { getOid(activity) };
			try {
				queue.addEntry(administrator, "restoreState", CLASSNAME, argTypes, args);
			} finally {
				SessionContext.setEffectivePrincipal(originalPrincipal);
			}
		} else {
			new SessionThread(new RestoreState(activity), new SessionContext()).start();
		}

		if (logger.isTraceEnabled())
			logger.trace("   queueRestoreState - OUT");
	}

	/**
	 * Queued event to perform synchronization check for an object.
	 */
	public void queueSynchCheck(WfSynchRobot synchRobot) throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("=> Engine.queueSynchCheck, robot = " + synchRobot.getName());
		ObjectIdentifier objectIdentifier = getOid(synchRobot);

		Class[] argTypes = new Class[] {ObjectIdentifier.class};
		Object[] args = new Object[] {objectIdentifier};
		WTPrincipal administrator = SessionHelper.manager.getAdministrator();
		WTPrincipal originalPrincipal = SessionContext.setEffectivePrincipal(administrator);
		try {
			// The interval is in seconds, so 60 puts the deadline 60000 ms ahead. The product is
			// int arithmetic, so an interval above 2147483 seconds wraps negative, as does a
			// negative setting.
			Timestamp deadline = new Timestamp(System.currentTimeMillis() + SYNCH_RESCHEDULE_INTERVAL*1000);
			Timestamp curtime = new Timestamp(System.currentTimeMillis());
			logger.trace("queueSynchCheck current time " + curtime+ "time to deadline "+ deadline);
			// A deadline earlier than now, from a negative or wrapped interval, is clamped to the
			// current time, so the check is scheduled at once.
			if(deadline.before(curtime))
				deadline = curtime;

			workflowScheduleQueue.addEntry(administrator, "synchronize", CLASSNAME, argTypes, args, deadline);

		} finally {
			SessionContext.setEffectivePrincipal(originalPrincipal);
		}
		if (logger.isTraceEnabled())
			logger.trace("   queueSynchCheck - OUT");
	}


/*******************************************************************************
*                                   Other Methods                             *
*******************************************************************************/


	/**
	 * Gets a persistent data object that corresponds to the activity
	 * described by the passed object.
	 */
	public WfNode getPersistentNode(WfNode node) throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("=> Engine.getPersistentNode: " + node.getClass());
		}

		ObjectIdentifier pid = (ObjectIdentifier) node.getParentProcessRef().getKey();

		// mindful with the recursion
		Transaction trx = new Transaction();
		try {
			trx.start();

			// lock resultant start node to ensure that only one node is being created in the recursion
			WfConnector startConnector = getStartConnector(pid);
			// Locking the process's start connector inside this transaction serializes concurrent
			// callers for the same process, so only one of them can find no copy of a node and
			// create it. The others wait and then find the saved node.
			startConnector = (WfConnector) WfEngineServerHelper.lock(startConnector);

			// see whether there already is a copy of the node
			WfNode persistentNode = null;
			WfNodeTemplate template = null;
			// Execution objects with an assigned activity template are looked up as activities,
			// other execution objects as exec objects, and anything else is treated as a
			// connector.
			if (node instanceof WfExecutionObject) {
				WfExecutionObject execObject = (WfExecutionObject) node;
				template = (WfNodeTemplate) (execObject.getTemplate()).getObject();
				Class clz = template.getClass();
				if (WfAssignedActivityTemplate.class.isAssignableFrom(clz)) {
					persistentNode = getActivity(pid, template);
				}
				else {
					persistentNode = (WfNode) getExecObject(pid, template);
				}
			}
			else {
				WfConnector connector = (WfConnector) node;
				template = (WfNodeTemplate) (connector.getTemplate()).getObject();
				persistentNode = getConnector(pid, template);
			}

			boolean blUseLatest = false;
			boolean blLatestStored = false;
			WfProxyTemplate proxyTemplate = null;

			// Only requester activities whose proxy definition is a WfProcessTemplateMaster count
			// as subprocesses for the latest-iteration check. Other proxies keep whatever node was
			// found.
			if (persistentNode != null && node instanceof WfRequesterActivity) {
				Object definedTemplate = ((WfRequesterActivity)node).getTemplate().getObject();

				if (definedTemplate instanceof WfProxyTemplate) {
					// check to see whether it is for subprocess
					proxyTemplate = (WfProxyTemplate) definedTemplate;

					if (((WfProxyTemplate) definedTemplate).getDefinition() instanceof WfProcessTemplateMaster) {
						//subprocess activity, use latest template iteration
						blUseLatest = true;
					}
				}
			}

			if (blUseLatest && proxyTemplate != null) {
				blLatestStored = setLatestStoredFlag(persistentNode, proxyTemplate);
  			}

			// A subprocess node whose stored copy is not flagged as built from the latest template
			// iteration is dropped here, so a fresh node is created from the template below.
			// setLatestStoredFlag runs for such nodes whether or not USE_LATEST_TEMPLATE_ITERATION
			// is on.
			if (USE_LATEST_TEMPLATE_ITERATION && blUseLatest && !blLatestStored)
				persistentNode = null;

			if (logger.isTraceEnabled())
				logger.trace("blUseLatest = " + blUseLatest + "  &  blLatestStored=" + blLatestStored);

			if (persistentNode == null) {
				// node was not found, recreate and save in the container
				if (logger.isTraceEnabled()) {
					logger.trace("   not found: creating node");
				}
				WfContainer container = (WfContainer) PersistenceServerHelper.manager.restore(pid);
				// The new node is created in the process container and saved under the container's
				// domain.
				persistentNode = template.createWfNode(container);
				persistentNode = saveWfNode(persistentNode, container.getDomainRef());
			}

			if (logger.isTraceEnabled()) {
				logger.trace("   getPersistentNode - OUT: " + getOid(persistentNode));
			}
			trx.commit();
			trx = null;
			return persistentNode;
		} finally {
			if (trx != null)
				trx.rollback();
			trx = null;
		}
	}

    /**
	 * Set up an event listener for the synchronous robot class.
	 * Only the object from this class can get synchronized
	 * by this robot.
	 *
	 * @param robot the converted internal object to handle synchronization
	 *              check for the setup event.
	 */
    public void addEventListener(WfSynchRobot robot) {
		if (logger.isTraceEnabled()) {
			logger.trace("=> Engine.addEventListener: " + robot.getName() + ", event = " + robot.getEventKey());
		}
		try {
			String event = robot.getEventKey();
			String targetClassName = robot.getTargetClassName();

			// Add and remove must key the cache the same way, or a removal will not find the
			// entry. Both read the same final flag, so they always agree within a run.
			if (USE_GRANULAR_SYNCH_ROBOT_CACHE)
				getSynchRobotCache().addSynchRobot(event, targetClassName, getOid(robot));
			else
				getSynchRobotCache().addSynchRobot(event, getOid(robot));
		}
		catch (WTException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getLocalizedMessage(), e);
			}
			// The method declares no checked exceptions, so the WTException is rethrown wrapped in
			// a WTRuntimeException.
			throw new WTRuntimeException(e);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("   addEventListener - OUT");
		}
    }

    /**
	 * Remove an event listener for the synchronous robot class.
	 * Only the object from this class can get synchronized
	 * by this robot.
	 *
	 * @param robot the converted internal object to handle synchronization
	 *              check for the removal event.
	 */
    public void removeEventListener(WfSynchRobot robot) {
		if (logger.isTraceEnabled()) {
			logger.trace("=> Engine.removeEventListener: " + robot.getName() + ", event = " + robot.getEventKey());
		}

		try {
			String event = robot.getEventKey();
			String targetClassName = robot.getTargetClassName();

			if (USE_GRANULAR_SYNCH_ROBOT_CACHE)
				getSynchRobotCache().removeSynchRobot(event, targetClassName, getOid(robot));
			else
				getSynchRobotCache().removeSynchRobot(event, getOid(robot));
		}
		catch (WTException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getLocalizedMessage(), e);
			}
			throw new WTRuntimeException(e);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("   removeEventListener - OUT");
		}
    }

    /**
	 * Gets or creates the user work queue of a process and stores
	 * a reference to it on the process.
	 * Processes without a dedicated queue share a pool of queues.
	 * Otherwise the name of the queue is based on the process object
	 * identifier if DEDICATED_QUEUE_PER_PROCESS is set to TRUE, or
	 * on the identifier of the process template (all processes started
	 * from the process definition will use the same queue).
	 *
	 * @return the queue assigned to the process.
	 */
	public ProcessingQueue createUserWorkQueue(WfProcess process) throws WTException {
		WfProcess key = process;
        ProcessingQueue queue = null;

        String queueName = null;
        if (!key.getEventConfiguration().isDedicatedQueue()) {
        	// use standard user work queue for retrieving activities work items
        	queueName = "WfSharedUserWorkQueue" + Integer.toString(nextUserWorkQueue++ % USER_WORK_POOL_SIZE);
        } else {
        	// A per-instance queue is named after the process id. A per-definition queue is named
        	// after the template id, so every process from that template shares it.
        	if (DEDICATED_QUEUE_PER_PROCESS) {
        		// per process instance
        		queueName = "WfUserWorkQueue_" + getId(key);
        	} else {
        		queueName = "WfUserWorkQueue_" + getId(key.getTemplate());
        	}
        }
	    // The queue is looked up by name first and created only when missing. This is what lets
	    // processes with the same queue name share one queue.
	    queue = QueueHelper.manager.getQueue(queueName);
        if (queue == null) {
        	queue = createQueue(queueName, USER_WORK_QUEUE_INTERVAL);
        }

		Transaction trx = new Transaction();
		try {
			trx.start();

			// The process is locked before the reference is set, so concurrent updates to it wait
			// for this save.
			key = (WfProcess) WfEngineServerHelper.lock(key);
			key.setUserWorkQueueReference(ObjectReference.newObjectReference(queue));
			key = (WfProcess) PersistenceHelper.manager.save(key);

			trx.commit();
			// Clearing trx after commit makes the finally block roll back only when the commit was
			// never reached.
			trx = null;
		} finally {
			if (trx != null)
				trx.rollback();
			trx = null;
		}
        return queue;
    }

    /**
	 * Gets or creates the propagation queue of a process and stores
	 * a reference to it on the process.
	 * Processes without a dedicated queue share a pool of queues.
	 * Otherwise the name of the queue is based on the process object
	 * identifier if DEDICATED_QUEUE_PER_PROCESS is set to TRUE, or
	 * on the identifier of the process template (all processes started
	 * from the process definition will use the same queue).
	 *
	 * @return the queue assigned to the process.
	 */
	public ProcessingQueue createPropagationQueue(WfProcess process) throws WTException {
		WfProcess key = process;
        ProcessingQueue queue = null;

        String queueName = null;
        // Same naming rules as the user work queue, but with the propagation pool size and
        // counter.
        if (!key.getEventConfiguration().isDedicatedQueue()) {
        	// use standard work queue for propagation threads
        	queueName = "WfSharedPropagationQueue" + Integer.toString(nextPropagationQueue++ % PROPAGATION_POOL_SIZE);
        } else {
        	if (DEDICATED_QUEUE_PER_PROCESS) {
        		// per process instance
        		queueName = "WfPropagationQueue_" + getId(key);
        	} else {
        		queueName = "WfPropagationQueue_" + getId(key.getTemplate());
        	}
        }

        queue = QueueHelper.manager.getQueue(queueName);
        if (queue == null) {
        	queue = createQueue(queueName, PROPAGATION_QUEUE_INTERVAL);
        }

		Transaction trx = new Transaction();
		try {
			trx.start();

			key = (WfProcess) WfEngineServerHelper.lock(key);
			key.setPropagationQueueReference(ObjectReference.newObjectReference(queue));
			key = (WfProcess) PersistenceHelper.manager.save(key);

			trx.commit();
			trx = null;
		} finally {
			if (trx != null)
				trx.rollback();
			trx = null;
		}
        return queue;
    }

	public WfProcess setPrimaryBusinessObject(WfProcess process, WTObject primaryBO) throws WTException {
        return setPrimaryBusinessObject(process, primaryBO, true);
	}

	public WfProcess setPrimaryBusinessObject(WfProcess process, WTObject primaryBO, boolean persistImmediately) throws WTException {
		ProcessData context = process.getContext();
		context.setValue("primaryBusinessObject", primaryBO);
		// The reference is read back from the context after the value is set. The cast requires
		// that value to come back as a String, or a ClassCastException is thrown.
		process.setBusinessObjReference((String)context.getValueObject("primaryBusinessObject"));

        // With persistImmediately false, nothing is saved here, and the caller must persist the
        // returned process.
        if (persistImmediately ) {
    		process = (WfProcess)PersistenceHelper.manager.save(process);
        }

		return process;
	}

	/**
	 * Emits an event about a node that is past its deadline.
	 */
	public void emitPastDeadlineEvent(WfExecutionObject node) throws WTException {
		// emit deadline event
		WfEventAuditType eventType = WfEventAuditType.DEADLINE;
		java.sql.Timestamp curtime = new java.sql.Timestamp(System.currentTimeMillis());
	    WfEngineServiceEvent event = new WfEngineServiceEvent(this, node, eventType,
					  curtime, node.getDeadline(), null);
		// The event is dispatched as vetoable, so listeners may veto it.
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	/**
	 * Delete dedicated work and propagatation queues of a process if
	 * there are no other open processes associated with the queues.
	 *
	 * @param process the persistent process with a dedicated queue.
	 */
	public void deleteDedicatedQueues(WfProcess process) throws WTException {

		//
		// delete user work queue
		//
	    ObjectReference ref = process.getUserWorkQueueReference();
	    // A queue is deleted only when no other process that refers to it is in any OPEN substate.
	    // Closed processes that still point at it do not keep it alive.
	    if (ref != null && ref.getKey() != null) {
		// is there any other process using the same queue
			QuerySpec qs = new QuerySpec(WfProcess.class);
			qs.appendWhere(new SearchCondition(WfProcess.class, "userWorkQueueReference.key", "=",
											   (ObjectIdentifier) ref.getKey()), 0);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(WfProcess.class, "thePersistInfo.theObjectIdentifier", "<>",
											   getOid(process)), 0);
			qs.appendAnd();
			qs.appendOpenParen();
			Enumeration subStates = WfState.OPEN.getSubstates();
			// Building the OR list assumes OPEN has at least one substate; an empty enumeration
			// would throw here.
			WfState state = (WfState) subStates.nextElement();
			qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", state), 0);
			while (subStates.hasMoreElements()) {
				qs.appendOr();
				WfState nextState = (WfState) subStates.nextElement();
				qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", nextState), 0);
			}
			qs.appendCloseParen();
			Enumeration openProcesses = (Enumeration) PersistenceServerHelper.manager.query(qs);

			if (!openProcesses.hasMoreElements()) {
		        // delete the queue since there are no other open processes that use it
		        try {
					ProcessingQueue queue = (ProcessingQueue) ref.getObject();
					QueueHelper.manager.deleteQueue(queue);
		        }
		        catch (WTRuntimeException rte) {
					if (logger.isDebugEnabled()) {
						logger.debug(rte.getLocalizedMessage(), rte);
					}
					// A queue that no longer exists counts as already deleted. Any other runtime
					// failure is rethrown.
					if (!(rte.getNestedThrowable() instanceof ObjectNoLongerExistsException)) {
			    		throw rte;
					}
                }
			}
		}

		//
		// delete propagation queue
		//
	    ref = process.getPropagationQueueReference();
	    // Same check for the propagation queue, done separately because the two references may
	    // point at different queues.
	    if (ref != null && ref.getKey() != null) {
		// is there any other process using the same queue
			QuerySpec qs = new QuerySpec(WfProcess.class);
			qs.appendWhere(new SearchCondition(WfProcess.class, "propagationQueueReference.key", "=",
											   (ObjectIdentifier) ref.getKey()), 0);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(WfProcess.class, "thePersistInfo.theObjectIdentifier", "<>",
											   getOid(process)), 0);
			qs.appendAnd();
			qs.appendOpenParen();
			Enumeration subStates = WfState.OPEN.getSubstates();
			WfState state = (WfState) subStates.nextElement();
			qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", state), 0);
			while (subStates.hasMoreElements()) {
				qs.appendOr();
				WfState nextState = (WfState) subStates.nextElement();
				qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", nextState), 0);
			}
			qs.appendCloseParen();
			Enumeration openProcesses = (Enumeration) PersistenceServerHelper.manager.query(qs);

			if (!openProcesses.hasMoreElements()) {
		        // delete the queue since there are no other open processes that use it
		        try {
					ProcessingQueue queue = (ProcessingQueue) ref.getObject();
					QueueHelper.manager.deleteQueue(queue);
		        }
		        catch (WTRuntimeException rte) {
					if (logger.isDebugEnabled()) {
						logger.debug(rte.getLocalizedMessage(), rte);
					}
					if (!(rte.getNestedThrowable() instanceof ObjectNoLongerExistsException)) {
			    		throw rte;
					}
                }
			}
		}
	}

	/**
	 * Emit a custom event not associated with a business object.
	 *
	 * @param customType identification of the custom event type.
	 * @param contextData contains a set of key values pairs defining custom
	 *        event information.
	 */
	public void emitCustomEvent(String customType, Hashtable contextData)
									throws WTException {
		// The custom type is checked before the event is built, so an invalid type never reaches
		// listeners.
		WfCustomEvent.checkCustomType(customType);
	    WfCustomEvent event = new WfCustomEvent(this, customType, contextData);
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	/**
	 * Emit a custom event associated with a business object.
	 *
	 * @param customType identification of the custom event type.
	 * @param businessObject the business object associated with the custom event.
	 * @param contextData contains a set of key values pairs defining custom
	 *        event information.
	 */
	public void emitCustomEvent(String customType, Object businessObject,
								Hashtable contextData) throws WTException {
		WfCustomEvent.checkCustomType(customType);
	    WfCustomEvent event = new WfCustomEvent(this, customType, businessObject, contextData);
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	public void doReteamProcess(TeamReference teamReference) throws WTException {
            if (logger.isTraceEnabled()) {
                logger.trace("=> doReteamProcess - IN: " + getName());
            }

            Enumeration processes = getAssociatedProcesses(teamReference, WfState.OPEN);

            WfContainerTemplate containerTemplate = null;
            Team newTeam = null;
            Vector roles = null;
            Role role = null;

            while (processes.hasMoreElements()) {
                containerTemplate = (WfContainerTemplate) ((WfProcess) processes.nextElement()).getTemplate().getObject();

                roles = WfDefinerHelper.service.getProcessRoles(containerTemplate);
                Enumeration roleEnum = roles.elements();
                newTeam = (Team) teamReference.getObject();

                // The team's roles are fetched again for each process, so roles added for an
                // earlier process are seen as existing.
                Vector existingTeamRoles = TeamHelper.service.findRoles(newTeam);

                // add the process roles that the team does not have yet
                while (roleEnum.hasMoreElements()) {
                    role = (Role) roleEnum.nextElement();

                    // A role listed twice by the same process is added twice, because
                    // existingTeamRoles is not updated inside this loop.
                    if(!existingTeamRoles.contains(role))
                        TeamHelper.service.addRolePrincipalMap(role, null, newTeam);
                }
            }

            if (logger.isTraceEnabled()) {
                logger.trace("   doReteamProcess - OUT");
            }
        }

	/**
	 * Get all processes associated with the team.
	 * The processes can be limited to a specific state.
	 *
	 * @param teamReference the team of interest.
	 * @param wfState the state of selected processes (e.g. OPEN, CLOSED).
	 *        If the state is null, all processes are listed.
	 * @return an enumeration of processes.
	 */
    public Enumeration getAssociatedProcesses(TeamReference teamReference, WfState wfState)
	   throws WTException {
    	return getAssociatedProcesses(teamReference, wfState, null);
	}

	/**
	 * Get all processes associated with the team.
	 * The processes can be limited to a specific state
	 * and/or container.  Results are returned as a QueryResult
	 *
	 * @param teamReference the team of interest.
	 * @param wfState the state of selected processes (e.g. OPEN, CLOSED).
	 *        If the state is null, all processes are listed.
	 * @param containerRef the container of the processes; if null, processes
	 *        of any container are listed.
	 * @return QueryResult the list of processes.
	 */
        public QueryResult getAssociatedProcesses(TeamReference teamReference, WfState wfState, WTContainerRef containerRef)
	   throws WTException {


		ObjectIdentifier teamOid = PersistenceHelper.getObjectIdentifier(teamReference.getObject());
		QuerySpec qs = new QuerySpec(WfProcess.class);
		qs.appendWhere(new SearchCondition(WfProcess.class, "teamId.key", "=", teamOid), 0);
		// A null state means no state filter. Otherwise the state's substates are ORed inside
		// parentheses so they bind together before the other ANDed conditions.
		if (wfState != null) {
				qs.appendAnd();
				qs.appendOpenParen();
				Enumeration subStates = wfState.getSubstates();
				// The state must have at least one substate, or nextElement throws.
				WfState state = (WfState) subStates.nextElement();
				qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", state), 0);
				while (subStates.hasMoreElements()) {
					qs.appendOr();
					WfState nextState = (WfState) subStates.nextElement();
					qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", nextState), 0);
				}
				qs.appendCloseParen();
	     }

		 // A null container means processes from any container are returned.
		 if(containerRef != null)
		  {
			 qs.appendAnd();
			 qs.appendWhere(new SearchCondition(WfProcess.class, "containerReference.key","=",(ObjectIdentifier) containerRef.getKey()),0);
		}

	return PersistenceHelper.manager.find(qs);
    }

	public void changeDataEvent(WfExecutionObject node, ProcessData before,
								Role byRole, String explanation)
	   throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("=> changeDataEvent: " + node.getName() + ", role = " + byRole + ", instructions = " + explanation);
		}

		// emit change event
 		WfEventAuditType eventType =
			node instanceof WfProcess ? WfEventAuditType.PROCESS_CONTEXT_CHANGED :
										WfEventAuditType.ACTIVITY_CONTEXT_CHANGED;
		java.sql.Timestamp curtime = new java.sql.Timestamp(System.currentTimeMillis());
		// store change event in generic history (if configured)
		if (node.getEventConfiguration().isEventRecorded(eventType)) {
			WfEventHelper.createDataEvent(eventType, node, before, byRole, explanation);
		}
		// emit change event if configured
		if (node.getEventConfiguration().isEventEmitted(eventType)) {
	        WfEngineServiceEvent event = new WfEngineServiceEvent(this, node, eventType, curtime, before, null);
			getManagerService().dispatchVetoableEvent(event, event.getEventKey());
		}
		if (logger.isTraceEnabled()) {
			logger.trace("   changeDataEvent - OUT: event type = " + eventType+ ", recorded = "+node.getEventConfiguration().isEventRecorded(eventType));
		}
    }

	/**
	 * Emit a custom event on a business object through the notification manager.
	 *
	 * @param customType identification of the custom event type.
	 * @param businessObject the business object associated with the custom event.
	 * @param contextData contains a set of key values pairs defining custom
	 *        event information.
	 */
	public void emitCustomObjectEvent(String customType, Object businessObject,
									  Hashtable contextData) throws WTException {
		WfCustomEvent.checkCustomType(customType);
		KeyedEvent event = new WfCustomEvent(this, customType, businessObject, contextData);
		String eventKey = event.getEventKey();
		// The event target must be Persistable for this cast. The delegate is built with all
		// attributes set before the notification manager sends it.
		StandardEventNotificationDelegate delegate = event.getEventNotificationDelegate((Persistable) event.getEventTarget(),
				StandardEventNotificationDelegate.DelegateInitializeOperation.SET_ALL_ATTRS);
		StandardNotificationManager.notifyObjectEvent(new StandardEventNotificationDelegate[] { delegate },
				new String[] { eventKey });
	}

}
