package wt.workflow.engine;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.folder.FolderServiceEvent;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleLWHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipalReference;
import wt.pom.ObjectIsStaleException;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.project.Role;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.sandbox.SandboxServiceAbandonedEvent;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.team.Team;
import wt.team.TeamReference;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.WfVariableMap;
import wt.workflow.work.WfAssignedActivity;

public class StandardWfEngineService extends StandardManager implements WfEngineServiceSvr, WfEngineService, Serializable
{
	/**
	 * Workflow Logger instance
	 */
	private static final Logger logger = LogR.getLogger("wt.workflow.engine");
	
    /**
     * Used by isProcess to require the exact process class rather than any subclass.
     */
    private static final String PROCESS_CLASS_NAME = WfProcess.class.getName();

    /**
     * When false, the POST_CHANGE_DOMAIN listener returns without touching any process.
     */
    private static final boolean DOMAIN_BASED_WORKFLOW;
    
    /**
     * When true, the "DeleteWorkFlows" marker is put into the method context while workflows of
     * deleted objects are terminated.
     */
    private static final boolean DELETE_OBJECTS_WORKFLOWS;

    /**
     * Registers a transaction listener for container templates that are deleted or modified,
     * so the node template link cache can be maintained.
     */
    class NodeTemplateLinkCacheEventListener extends ServiceEventListenerAdapter
    {
        public NodeTemplateLinkCacheEventListener(String serviceId)
        {
            super(serviceId);
        }

        @Override
        public void notifyVetoableEvent(Object event)
        {
            // Every event delivered here is assumed to be a KeyedEvent.
            Object target = ((KeyedEvent)event).getEventTarget();
            if (target instanceof WfContainerTemplate)
            {
                try
                {
                    Transaction.addTransactionListener(new NodeTemplateTransactionListener((WfContainerTemplate)target));
                }
                catch (WTException e)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(e.getLocalizedMessage(), e);
                        logger.error("Error accessing the cache for Node Template Links", e);
                    }
                }
            }
        }
    }
    
    /**
     * Collects the principals to be told when a step is overdue. If the template has no overdue
     * roles and is a node template, the roles of its parent template are used instead. An empty
     * enumeration is returned when there is no parent or the parent has no roles either.
     */
    private static Enumeration resolveAssignment(WfProcess process, WfTemplateObject template) throws WTException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("=> Engine.resolveAssignment: process = " + process.getName() + ", template = " + template.getName());
        }
        Enumeration roles = null;
        EnumeratorVector assignees = new EnumeratorVector();
        roles = template.getOverdueNotificationRoles();
        if ((roles == null) && (template instanceof WfNodeTemplate))
        {
            ObjectReference templateRef = ((WfNodeTemplate)template).getParentTemplate();
            if (templateRef == null)
            {
                return assignees;
            }
            template = (WfTemplateObject)templateRef.getObject();
            roles = template.getOverdueNotificationRoles();
            if (roles == null)
            {
                return assignees;
            }
        }
        while (roles.hasMoreElements())
        {
            Role role = (Role)roles.nextElement();
            Enumeration principals = process.getPrincipals(role);
            // Roles with no principals in this process are skipped.
            if (principals == null)
            {
                continue;
            }
            while (principals.hasMoreElements())
            {
                WTPrincipalReference principal = (WTPrincipalReference)principals.nextElement();
                // Each principal is kept once, in first-seen order. For example, a user in both
                // the Submitter and Reviewer roles appears only once.
                if (!assignees.contains(principal))
                {
                    assignees.addElement(principal);
                }
            }
        }
        if (logger.isTraceEnabled())
        {
            logger.trace("   resolveAssignment - OUT: count = " + assignees.size());
        }
        return assignees;
    }

	/**
	 * Wraps a copy of the given step template in a new block. The block reads START (OR) -> step
	 * -> END (AND). All saves share one transaction, so any failure rolls back the whole block.
	 */
	private WfBlockTemplate createAdHocBlock(WfTemplateObject templateObject, WTContainerRef ref) throws WTException
	{
		if (logger.isTraceEnabled())
			logger.trace("=> Engine.createAdHocBlock: template = " + templateObject);
		Transaction t;
		t = new Transaction();
		try
		{
			t.start();
		    WfBlockTemplate blockTemplate = null;
			blockTemplate = WfBlockTemplate.newWfBlockTemplate(ref);
			blockTemplate.setName(templateObject.getName());
			// The signature is copied so the block and the original template do not share one
			// ProcessDataInfo.
			blockTemplate.setContextSignature(templateObject.getContextSignature().copy());
			blockTemplate = (WfBlockTemplate) PersistenceHelper.manager.save(blockTemplate);
			// The copy, not the caller's template, becomes the block's step. The caller's template
			// is left unchanged.
			templateObject = WfDefinerHelper.service.copyTemplateObject(templateObject,null);
			templateObject = WfDefinerHelper.service.addStepTemplate(blockTemplate, templateObject);
			ProcessStepTemplateLink link = WfDefinerHelper.service.getProcessStepTemplateLink(templateObject);
			WfVariableMap inputMap = link.getInputVariableMap();
			WfVariableMap outputMap = link.getOutputVariableMap();
			ProcessDataInfo blockSignature = blockTemplate.getContextSignature();
			ProcessDataInfo activitySignature = templateObject.getContextSignature();
			// Each block variable is mapped to the step variable of the same name, into the step
			// and back out of it. "self" is left unmapped.
			Enumeration e = blockSignature.getVariableEnum();
			while (e.hasMoreElements())
			{
			    WfVariableInfo blockVariableInfo = (WfVariableInfo) e.nextElement();
			    WfVariableInfo activityVariableInfo = activitySignature.getVariableInfo(blockVariableInfo.getName());
			    if (!blockVariableInfo.getName().equals("self"))   
				{
					inputMap.addPair(blockVariableInfo, activityVariableInfo);
					outputMap.addPair(activityVariableInfo, blockVariableInfo);
				}
			}
			link.setInputVariableMap(inputMap);
			link.setOutputVariableMap(outputMap);
			if (logger.isTraceEnabled())
				logger.trace("  block-step link = " + link);
			PersistenceHelper.manager.save(link);
            WfConnectorTemplate start = null;
            WfConnectorTemplate end = null;
			try
			{
				start = WfConnectorTemplate.newWfConnectorTemplate(blockTemplate);
				start.setConnectorFunction(WfConnectorFunction.OR);
				start.setConnectorType(WfConnectorType.START);
				PersistenceHelper.manager.save(start);
				end = WfConnectorTemplate.newWfConnectorTemplate(blockTemplate);
				end.setConnectorFunction(WfConnectorFunction.AND);
				end.setConnectorType(WfConnectorType.END);
				PersistenceHelper.manager.save(end);
			}
			catch (WTPropertyVetoException pve)
			{
                if (logger.isDebugEnabled())
                {
                    logger.debug(pve.getLocalizedMessage(), pve);
                }
				throw new WTException(pve);				
			}
			WfDefinerHelper.service.addLinkTemplate(start, templateObject);
			WfDefinerHelper.service.addLinkTemplate(templateObject, end);
			if (logger.isTraceEnabled())
				logger.trace("   createAdHocBlock - OUT");
			t.commit();
			// Clearing t marks the commit as done, so the finally block rolls back only when an
			// exception left the work uncommitted.
			t = null;
			return blockTemplate;
		}
		finally
		{
			if (t != null)
			{
				t.rollback();
			}
		}
	}
	
	/**
	 * The wt.workflow.engine.defaultWfQueueType property picks the queue kind and defaults to
	 * "Pool". "Process", in any case, passes false as the third argument, and any other value
	 * passes true. If creation fails with a stale, uniqueness or persistence exception, the queue
	 * of that name is looked up instead.
	 */
	private ProcessingQueue createQueue(String qName, int qType) throws WTException
	{
		ProcessingQueue queue = null;
		try
		{
			String value = null;
			try {
				WTProperties wfProps = WTProperties.getLocalProperties();
				value = wfProps.getProperty("wt.workflow.engine.defaultWfQueueType","Pool");
		    }
	        catch (Throwable t) {
	        	if (logger.isDebugEnabled())
	        	{
	        		logger.debug("WfEngineService: Error reading wt.workflow.* properties");
	        		logger.debug(t.getLocalizedMessage(), t);
	        	}
	        	throw new WTException(t);
	        }        
             if("Process".equalsIgnoreCase(value)){ 
            	 queue = QueueHelper.manager.createQueue(qName, true, false);
             }
             else {
            	 queue = QueueHelper.manager.createQueue(qName, true, true);
             }
		}
		catch (ObjectIsStaleException e)
		{
		    if (logger.isDebugEnabled())
		    {
		        logger.debug(e.getLocalizedMessage(), e);
		    }
			queue = QueueHelper.manager.getQueue(qName);
		}
		catch (UniquenessException ue)
		{
		if (logger.isDebugEnabled())
        {
			logger.debug(ue.getLocalizedMessage(), ue);
			logger.debug("   "+ue.getMessage());
        }
			queue = QueueHelper.manager.getQueue(qName);
		}
		catch (PersistenceException pe)
		{
		if (logger.isDebugEnabled())
        {
			logger.debug(pe.getLocalizedMessage(), pe);
			logger.debug("   "+pe.getMessage());
        }
			queue = QueueHelper.manager.getQueue(qName);
		}
		return queue;
	}

	/**
	 * Same create-or-look-up pattern as createQueue, but only stale and uniqueness exceptions fall
	 * back to the lookup. The lookup is restricted to ScheduleQueue.
	 */
	private ScheduleQueue createScheduleQueue(String qName) throws WTException
	{
		ScheduleQueue queue = null;
		try
		{
			queue = QueueHelper.manager.createScheduleQueue(qName);
		}
		catch (ObjectIsStaleException e)
		{
		    if (logger.isDebugEnabled())
		    {
		        logger.debug(e.getLocalizedMessage(), e);
		    }
			queue = (ScheduleQueue)QueueHelper.manager.getQueue(qName,ScheduleQueue.class);
		}
		catch (UniquenessException ue)
		{
		if (logger.isDebugEnabled())
        {
			logger.debug(ue.getLocalizedMessage(), ue);
			logger.debug("   "+ue.getMessage());
        }
			queue = (ScheduleQueue)QueueHelper.manager.getQueue(qName,ScheduleQueue.class);
		}
		return queue;
	}

    /**
     * An existing queue is reused, and createQueue is called only when no queue has that name.
     */
    private ProcessingQueue initializeQueue(String qName, int qType) throws WTException
    {
        ProcessingQueue queue = QueueHelper.manager.getQueue(qName);
        if (queue == null)
            queue = createQueue(qName, qType);
        return queue;
    }

	/**
	 * An activity yields its own parent process. A container yields the parent process of the
	 * activity that requested it. Returns null when there is no requester or a WTException occurs.
	 */
	private static WfProcess getParent(WfExecutionObject executionObject)
	{
		try
		{
			WfActivity activity = null;
			if (executionObject instanceof WfActivity)
				activity = (WfActivity) executionObject;
			else
			{
				WfContainer container = (WfContainer) executionObject;
				WfActivity requestor = (WfActivity) container.getRequesterRef().getObject();
				if (requestor == null)
					return null;
				activity = requestor;
			}
			return activity.getParentProcess();
		}
		catch (WTException e)
		{
            if (logger.isDebugEnabled())
            {
                logger.debug(e.getLocalizedMessage(), e);
            }
			return null;
		}
	}

    /**
     * This method is process of registering the various event listeners for the work flow
     * engine.
     */
    private void registerAsListener() throws ManagerException
    {
        // One synchronous listener serves every robot event key and every custom workflow event
        // key. A bad custom key aborts registration with a ManagerException.
        SynchEventListener listener = new SynchEventListener(this.getConceptualClassname());
        //Register the listeners relating to the list robot event keys.
        Enumeration e = getRobotEventKeys().elements();
        while (e.hasMoreElements())
        {
            String eventKey = (String)e.nextElement();
            getManagerService().addEventListener(listener, eventKey);
        }

//		Register the listeners relating to custom ( types of Workflow Custom events)
        e = WfCustomEvent.getCustomTypes();
        while (e.hasMoreElements())
        {
            try
            {
                String customEventKey = (String)e.nextElement();
                getManagerService().addEventListener(listener, WfCustomEvent.generateEventKey(customEventKey));
            }
            catch (WTException wte)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(wte.getLocalizedMessage(), wte);
                }
                throw new ManagerException(this,wte);
            }
        }
        NodeTemplateLinkCacheEventListener cacheListener = new NodeTemplateLinkCacheEventListener(getConceptualClassname());
        getManagerService().addEventListener(cacheListener,
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        getManagerService().addEventListener(cacheListener,
                PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
        // objects deleted with active workflows are terminated
        ServiceEventListenerAdapter objectDeleteListener = new ServiceEventListenerAdapter(
                getConceptualClassname())
        {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException
            {
                if (!(event instanceof KeyedEvent))
                {
                    return;
                }
                KeyedEvent keyedEvent = (KeyedEvent)event;
                if (logger.isDebugEnabled())
                    logger.trace("   StandardWfEngineService: event listened = " + keyedEvent);
                // The target is a collection, because this listener handles multi-object
                // PRE_DELETE events.
                WTCollection deleteCol = (WTCollection)keyedEvent.getEventTarget();
                Iterator iter = deleteCol.persistableIterator();
                WTCollection workflowCol = new WTArrayList();
                WTCollection wfProcesses = new WTArrayList();
                WTCollection teamsInUse = new WTArrayList();
                Persistable present = null;
                
                Object ignoredEvent = getIgnoreDelete();
                WTCollection ignoreDeleteColl = null;
                if (ignoredEvent != null){
                	ignoreDeleteColl = (WTCollection)ignoredEvent;
                }
                while (iter.hasNext())
                {
                    present = (Persistable)iter.next();
                    if (present != null)
                    {
                        // Workflow processes, activities and templates are excluded, since only
                        // business objects have running workflows to terminate.
                        if (!(present instanceof WfExecutionObject) && !(present instanceof WfTemplateObject))
                        {
                            workflowCol.add(present);
                        }
                    }
                    
                    // isProcess matches the exact WfProcess class only, so subclasses of WfProcess
                    // are not gathered for contained-object deletion. A null element gives false
                    // here.
                    if (isProcess((Object)present))
                    {
                       // this is a process object (not a template or any other derived) 
                       if (keyedEvent.getEventType().equals ("PRE_DELETE"))
                       {
                          wfProcesses.add(present); 
                       }
                    }
                    // teams still used by workflows may not be deleted
                    if (present instanceof Team && ((ignoreDeleteColl == null) ||
	                   		(ignoreDeleteColl != null && !ignoreDeleteColl.contains(present))))
                    {
                    	Vector usedBy = whereUsed(TeamReference.newTeamReference((Team) present), true);
	                    int usedSize =usedBy.size();
	                    if (usedSize  > 0 && keyedEvent.getEventType().equals ("PRE_DELETE"))
	                    {
	                    	teamsInUse.add(present);
	                    }
                    }
                }
                
                if (workflowCol.size() > 0)
                {
                    // Access enforcement is switched off so workflows and lightweight processes
                    // can be terminated and deleted whatever the current user may access. The
                    // saved setting is restored in the finally block even when termination throws.
                    boolean saveEnforce = SessionServerHelper.manager.setAccessEnforced(false);
                    try
                    {
						try {
							 if (DELETE_OBJECTS_WORKFLOWS) {
								MethodContext.getContext().put("DeleteWorkFlows", new Boolean(true));
							 }
							 terminateObjectsRunningWorkflows (workflowCol);
						}
						 finally {
							 // The "DeleteWorkFlows" flag lives in the method context only while
							 // terminateObjectsRunningWorkflows runs. It is removed before the
							 // lightweight-process lookup and deletion, and also when termination
							 // fails.
							 MethodContext.getContext().remove("DeleteWorkFlows");
						 }
                        // Lightweight workflow processes of the deleted objects are removed along
                        // with them.
                        WTSet objectsToDelete = LifeCycleLWHelper.service.getLWWfPRocesses(workflowCol);
                        if(objectsToDelete.size() > 0){
							if(logger.isDebugEnabled()){
								logger.debug("Deleting LW Workflow Objects " + objectsToDelete.size());      
							}
                        	PersistenceHelper.manager.delete(objectsToDelete);
                        }
                    }
                    finally
                    {
                        SessionServerHelper.manager.setAccessEnforced(saveEnforce);
                    }
                }
                if (wfProcesses.size() > 0)
                {
                    // The check runs before contained objects are deleted. If checkProcessDeletion
                    // throws, deleteContainedObjects is never reached.
                    checkProcessDeletion(wfProcesses);
                    deleteContainedObjects(wfProcesses);
                }
                // The veto comes last, after workflows were already terminated and processes
                // handled in this same call. Only the first team in use is named in the message.
                if(teamsInUse.size() > 0){
                 	 Object[] msgArgs = new Object[] {IdentityFactory.getDisplayIdentifier(teamsInUse.persistableIterator().next())};
                 	 throw new  WTException("wt.workflow.engine.engineResource",
                 			 "38", msgArgs);  
                 }
            }
        };
        getManagerService().addEventListener(objectDeleteListener,
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        // This listener used to re-compute dynamic values when a process is modified
        ServiceEventListenerAdapter objectModifyListener = new ServiceEventListenerAdapter(getConceptualClassname())
        {
            @Override
            public void notifyVetoableMultiObjectEvent (Object event) throws WTException
            {
                KeyedEvent keyedEvent = (KeyedEvent)event;

                if (logger.isTraceEnabled())
                {
                    logger.trace("   StandardWfEngineService: event listened = " + keyedEvent);
                }
                if (!(event instanceof KeyedEvent))
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace(">>>   notifyVetoableEvent not keyed - OUT");
                    }
                    return;
                }

                WTCollection modifyCol = (WTCollection)keyedEvent.getEventTarget();
                Iterator iter = modifyCol.persistableIterator();
                WTArrayList activitiesToSave = new WTArrayList();
                while (iter.hasNext())
                {
                    Persistable present = (Persistable)iter.next();
                    // Unlike isProcess, isAssignableFrom also accepts subclasses of WfProcess
                    // here. Only assigned activities in OPEN_RUNNING are recomputed.
                    if (WfProcess.class.isAssignableFrom(present.getClass()))
                    {
                        WfProcess process = (WfProcess)present;
                        Enumeration  e = getProcessSteps(process, null);
                        
                        WfNode tempNode = null;
                        WfAssignedActivity activity = null;
                        while (e.hasMoreElements())
                        {
                            tempNode = (WfNode)e.nextElement();
                                
                            if ( WfAssignedActivity.class.isAssignableFrom(tempNode.getClass()))
                            {
                                activity = (WfAssignedActivity)tempNode;
                                if (activity.getState().equals(WfState.OPEN_RUNNING))  
                            	{
    								// The returned flags are read by position: [0] status changed,
    								// [1] ownership changed, [2] notification period changed.
    								boolean isUpadated [] = updateDynamicVariables(activity);

    								boolean isStatusUpdated = isUpadated[0];
    								boolean isOwnershipUpdated = isUpadated[1];
    								boolean isNotificationPeriodChanged = isUpadated[2];

    								if (isStatusUpdated) {
    									 // This is logic to update Duedate and overduenotification when Status modification happens.
    									activity.updateWfDueDate();
    									activity.updateWfDuration();
    									// The deadline is recomputed from the current time, not
    									// from when the activity started.
    									activity.computeDeadline(System.currentTimeMillis());
    									activity.updateWfAssigneeNotification();
    								} 
    								if (isOwnershipUpdated) {
    									activity.updateWfAssigneeNotification();
    								}
    								// Only activities whose dynamic values actually changed are
    								// collected. They are saved in one batch after all processes
    								// have been scanned.
    								if ((isStatusUpdated) || (isOwnershipUpdated) || (isNotificationPeriodChanged)) {
    									activitiesToSave.addElement(activity);
    								}
                            	}
                            }
                           
                        }//end while
                    }
                }                //end while
				if( !activitiesToSave.isEmpty() ){   
                	PersistenceHelper.manager.save(activitiesToSave);
                }                        
                if (logger.isTraceEnabled())
                {
                    logger.trace("   StandardWfEngineService - POST_MODIFY Event - OUT");
                }
            }//end method
        };//end listener

        // Registered for POST_CHANGE_DOMAIN. Only primary business objects are passed on, and the
        // sync runs even when none remain after filtering.
        ServiceEventListenerAdapter domainRBeventListener = new ServiceEventListenerAdapter(getConceptualClassname())
		{
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
		        KeyedEvent keyedEvent = (KeyedEvent) event;              
		        if (logger.isDebugEnabled() && logger.isTraceEnabled()) {
		        	logger.trace("   StandardWfEngineService: event listened = " + keyedEvent);
		        }
		        
		        if (!(event instanceof KeyedEvent)) {
		        	if(logger.isTraceEnabled()) {
		        		logger.trace(">>>   notifyVetoableEvent not keyed - OUT");
		        	}
		        	
		        	return;
		        } 
		        
		        if(!DOMAIN_BASED_WORKFLOW) {
                	  if(logger.isTraceEnabled()) {
                		  logger.trace(">>>   DomainBased Workflows is false - OUT");
                	  }
                	  return;
                }
		        
		        WTCollection allObjectsCol = (WTCollection) keyedEvent.getEventTarget();
		        WTCollection objectsCol = new WTArrayList();
				Iterator iter = allObjectsCol.persistableIterator();
				
				while (iter.hasNext()) {
					Persistable present = (Persistable) iter.next();
					if(isPrimaryBusinessObject(present)) {
						objectsCol.add(present);
					}
				}
		        synchProcessToObjectsDomain(objectsCol);
		        
		        if (logger.isTraceEnabled())
					logger.trace("   StandardWfEngineService - POST_CHANGE_DOMAIN Event - OUT");
			}
			};
		getManagerService().addEventListener(domainRBeventListener, FolderServiceEvent.generateEventKey("POST_CHANGE_DOMAIN"));
	
	// running workflows of sandbox working copies are terminated on check in
       ServiceEventListenerAdapter  wfSandboxListener = new ServiceEventListenerAdapter(this.getConceptualClassname())
       {
           @Override
           public void notifyVetoableMultiObjectEvent(Object event) throws WTException
           {
	        	   		 if(!(  event instanceof SandboxServiceCheckinEvent  ))
						      return ;
	                  SandboxServiceCheckinEvent sandboxServiceCheckinEvent = ((SandboxServiceCheckinEvent) event);
					  if(logger.isTraceEnabled())
				      logger.trace("   StandardWfEngineService: event listened = " + sandboxServiceCheckinEvent);
				      WTCollection workingCopies =sandboxServiceCheckinEvent.getWorkingCopies() ;
				      WTCollection objectsCol = new WTArrayList(workingCopies.size());
					  Iterator iter = workingCopies.persistableIterator();
					  while(iter.hasNext()){
						  Persistable present = (Persistable)iter.next();
                          if(!(present instanceof  WfExecutionObject) && !(present instanceof WfTemplateObject))
                              objectsCol.add(present);
					  }
				      // Termination is skipped when every working copy was itself a workflow
				      // object.
				      if(!objectsCol.isEmpty())
                          terminateObjectsRunningWorkflows (objectsCol);
              }
      };
		getManagerService().addEventListener(wfSandboxListener,	SandboxServiceCheckinEvent.generateEventKey(
                                                              SandboxServiceCheckinEvent.class, 
                                                              "PRE_SB_CHECKIN_EVENT"));
        // running workflows of abandoned sandbox objects are terminated
        ServiceEventListenerAdapter  wfSandboxAbandonedListener = new ServiceEventListenerAdapter(this.getConceptualClassname())
        {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event) throws WTException
                    {
                        if(!(  event instanceof SandboxServiceAbandonedEvent  ))
                            return ;
                        SandboxServiceAbandonedEvent sandboxServiceAbandonedEvent  = (SandboxServiceAbandonedEvent) event;
                        WTCollection allObjectsCol = (WTCollection) sandboxServiceAbandonedEvent.getEventTarget();
                        WTCollection objectsCol = new WTArrayList(allObjectsCol.size());
                        Iterator iter = allObjectsCol.persistableIterator();
                        while(iter.hasNext()){
                            Persistable present = (Persistable)iter.next();
                            if(!(present instanceof  WfExecutionObject) && !(present instanceof WfTemplateObject))
                                objectsCol.add(present);
                        }
                        if(!objectsCol.isEmpty())
                            terminateObjectsRunningWorkflows (objectsCol);
                    }
        };
		getManagerService().addEventListener(wfSandboxAbandonedListener, SandboxServiceCheckinEvent.generateEventKey(
                                                                  SandboxServiceAbandonedEvent.class, 
                                                                  "PRE_SB_ABANDONED_EVENT"));

        // The modify listener handles POST_MODIFY, so dynamic values are recomputed after the
        // process change is stored.
        getManagerService().addEventListener(objectModifyListener,
                PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
    }
    
	/**
	 * True only when the object's class is exactly WfProcess. For example, a subclass instance
	 * passes the instanceof test but fails the name comparison.
	 */
	private boolean isProcess(Object event){
	
	   if (!(event instanceof WfProcess)) return false;
	   
	   String className = event.getClass().getName();
	   
	   if (!className.equals(PROCESS_CLASS_NAME)) return false;
	   
	   return true; 
	}
}
