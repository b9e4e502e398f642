/*
 * Fires a vetoable business-process event when a workflow checkpoint is reached, and measures
 * elapsed time between checkpoints. checkPoint resolves the checkpoint reference and hands it to
 * dispatchVetoableEvent. That method dispatches the event to registered listeners, then adds
 * state-change summary data to the target and to the checkpoint's parent process when they are
 * Notifiable. The timing methods query completed WfInternalMethod rows of a process and subtract
 * their end times from the process start or end times, or from each other. The average methods
 * repeat one per-process measurement over every process of a template.
 */
package wt.workflow.engine;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import wt.events.summary.ChangeWfProcessStateSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.notify.NotificationHelper;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.robots.WfInternalMethod;

/**
 * Standard implementation of WfCheckPointService.
 **/

public class StandardWfCheckPointService extends StandardManager implements WfCheckPointService 
{
	
	/**
	 * The two flags below are read once when the class loads, so a later change of this logger's
	 * level does not switch the guarded trace and debug output on or off.
	 */
	private static final Logger logger = LogR.getLogger(StandardWfCheckPointService.class.getName());
    private static final boolean TRACE_FLAG = logger.isTraceEnabled();    
    private static final boolean DEBUG_FLAG = logger.isDebugEnabled();
    private static final String RESOURCE = "wt.workflow.engine.engineResource";
 
      
    /**
     * Instances are built through this factory so that initialize runs on the new manager before
     * it is returned.
     */
    public static StandardWfCheckPointService newStandardWfCheckPointService() throws WTException
    {
    	StandardWfCheckPointService instance = new StandardWfCheckPointService();
        instance.initialize();
        return instance;
    }
    
    
    /**
     * The specific performStartupProcess of the manager.
     * 
     * @throws ManagerException
     */
    protected void performStartupProcess() throws  ManagerException {
        try {
            // Any WTException from registering the listener is rewrapped as a ManagerException
            // naming this manager, so the startup failure is reported against this service.
            registerAsListener();

        }
        catch (WTException e) {
            if (DEBUG_FLAG)
                logger.debug(e.getLocalizedMessage(), e);
            throw new ManagerException(this, e, "Could not initialize Workflow service.");
        }
    }
    
    
    /**
     * WfCheckPointService registers as a listener for "BUSINESS_PROCESS_EVENT"
     * events.
     */
    protected void registerAsListener() throws ManagerException {
        // The listener is keyed on the same "BUSINESS_PROCESS_EVENT" domain that checkPoint
        // dispatches under, so it receives every checkpoint event sent by this service. It only
        // writes trace output and never throws, so it never vetoes the event.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object eventObj) throws WTException {
            	WorkflowServiceEvent wfsEvent = (WorkflowServiceEvent) eventObj;
                WTObject target = (WTObject) wfsEvent.getEventTarget();
                WfExecutionObject exe_Obj = wfsEvent.getProcess();
                WfInternalMethod checkpoint_Obj  = wfsEvent.getCheckPoint();

                if (TRACE_FLAG) {
                    logger.trace("target     ------------------------" + target);
                    logger.trace("exe_Obj    ------------------------" + exe_Obj.getName());
                    logger.trace("checkPoint ------------------------" + checkpoint_Obj.getName());
                }

                // Do Nothing
            }

        }, WorkflowServiceEvent.generateEventKey("BUSINESS_PROCESS_EVENT"));
    }

    
    /**
     * Checks the process and its process wide and parent objs for subscriptions
     * and notifies them.
     * 
     * @throws WTException
     */
    
    public void checkPoint(WTObject target, ObjectReference checkPointRef) throws WTException
    {
    	if (TRACE_FLAG)
    	{
    		logger.trace("In StandardWorkflowService.CheckPoint() ----- Start----->");
    		logger.trace("BUSINESS_PROCESS_EVENT ------ emitted with following objects ----->");
    		logger.trace("Object ----- " + target);
    		logger.trace("checkPointRef ----- " + checkPointRef);
    	}
    	
         // Notify Process business objects
    	
        try {
            // The reference is resolved and cast to WfInternalMethod, so a reference to any other
            // type fails with a ClassCastException. A WTPropertyVetoException raised during
            // dispatch reaches the caller wrapped in a WTException.
            dispatchVetoableEvent("BUSINESS_PROCESS_EVENT", target, (WfInternalMethod) checkPointRef
                    .getObject());
        }
       catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }

    }
    
    
    /**
     * Dispatches a workflow service event to the service manager.
     * 
     * @param domain
     *            event type
     * @param target
     *            target of event
     * @param checkpoint_Obj
     *            check point of the process
     * @throws WTException,
     *             WTPropertyVetoException
     */
    protected void dispatchVetoableEvent(String domain, WTObject target, WfInternalMethod checkpoint_Obj) throws WTException,
            WTPropertyVetoException {

        if (TRACE_FLAG) {
            logger.trace("-----------In dispatchVetoableEvent Start -----");
            logger.trace("-----------In dispatchVetoableEvent - eventType\t\t : - " + domain);
            logger.trace("-----------In dispatchVetoableEvent - object\t\t : - " + target);
            logger.trace("-----------In dispatchVetoableEvent - checkpoint_Obj : - " + checkpoint_Obj.getName());
        }

        WorkflowServiceEvent workflowEvent = new WorkflowServiceEvent(this, domain, checkpoint_Obj, target);
        // The vetoable dispatch runs before any notification work, so a listener that throws here
        // stops the method before the target or the process is given summary data.
        getManagerService().dispatchVetoableEvent(workflowEvent, workflowEvent.getEventKey());

        // Targets that are not Notifiable, including null, get no summary contribution. The event
        // above is still dispatched for them.
        if (target != null && target instanceof Notifiable)
        {
            HashMap summaryParams = new HashMap();
            
            // The parent process is fetched again for each entry. The map carries the process
            // state, the checkpoint object, the event domain, the process name and the process's
            // toString text.
            summaryParams.put("newState", checkpoint_Obj.getParentProcess().getState());
            summaryParams.put("checkPoint", checkpoint_Obj);
            summaryParams.put("eventType", domain);
            summaryParams.put("process", checkpoint_Obj.getParentProcess().getName());
            summaryParams.put("processinfo", checkpoint_Obj.getParentProcess().toString());

            if (logger.isDebugEnabled())
                logger.debug("--Called ChangeWfProcessStateSummaryEvent for ---" + domain);

            ChangeWfProcessStateSummaryEvent.getSummaryEvent().contribute((Notifiable) target, summaryParams);
        }
       
       // This second block gives the same five summary entries to the parent process itself, so a
       // checkpoint can produce one contribution for the target and another for its process.
       WfProcess parentProcess = checkpoint_Obj.getParentProcess();

        if (parentProcess != null && parentProcess instanceof Notifiable)
        {
            HashMap summaryParams = new HashMap();
            summaryParams.put("newState", checkpoint_Obj.getParentProcess().getState());
            summaryParams.put("checkPoint", checkpoint_Obj);
            summaryParams.put("eventType", domain);
            summaryParams.put("process", checkpoint_Obj.getParentProcess().getName());
            summaryParams.put("processinfo", checkpoint_Obj.getParentProcess().toString());

            // The process's notification subscriptions are fetched, then passed to
            // updateSubscription with true before the summary is contributed.
            Collection nSubs = NotificationHelper.manager.getNotificationSubscriptions(ObjectReference
                    .newObjectReference(parentProcess), null, null);          

            if (logger.isDebugEnabled())
                logger.debug("--Called ChangeWfProcessStateSummaryEvent for Process---" + domain);

            StandardWfEngineService.updateSubscription(nSubs, parentProcess, true);
            ChangeWfProcessStateSummaryEvent.getSummaryEvent().contribute(parentProcess, summaryParams);
        }

    }
    
    
	public long getAvgTimeElapsedFromStartToCheckpt(WfProcessTemplate processTemplate , String checkPoint) throws WTException 
	{
		if(TRACE_FLAG){
			logger.trace("In StandardWorkflowService.getAvgCheckPointDurationforAllProcess(WfProcessTemplate processTemplate, String checkPoint) ----- Start");
		}
		
		// All three average methods share this pattern. The durations are summed in a double over
		// every process returned for the template, then divided by the count. If any process lacks
		// the completed checkpoint, the per-process call throws and the whole average fails.
		double average = 0.0;
		double totalDuration = 0.0;
		int countNoOfProcess = 0;
		long durationTime= 0;
		WfProcess process;
		Enumeration processEnum = WfEngineHelper.service.getProcesses(processTemplate , null);
		while(processEnum.hasMoreElements())
		{
			process = (WfProcess)processEnum.nextElement();
			durationTime=getTimeElapsedFromStartToCheckpt(process,checkPoint);
			
			if(TRACE_FLAG)
			{
				logger.trace("Process Name : " + process.getName());
				logger.trace("CheckPoint Name : " + checkPoint);
				logger.trace(":-----> Duration : "+ durationTime);
			}
			
			totalDuration = totalDuration + durationTime;
			countNoOfProcess++;			
		}
		
		// With no processes the division is 0.0/0, which is NaN, and the long cast below turns NaN
		// into 0.
		average = (totalDuration/countNoOfProcess);
		
		if(TRACE_FLAG) logger.trace("Average Duration : " + average);
		
		// The cast truncates toward zero. For example, durations of 1000, 2000 and 2500 ms give
		// 5500/3 = 1833.33, which is returned as 1833.
		return (long)average;
	}
	
	
	
	public long getAvgTimeElapsedBetCheckpts(WfProcessTemplate processTemplate , String checkPoint1 , String checkPoint2) throws WTException 
	{
		if(TRACE_FLAG)
		{
			logger.trace("In StandardWorkflowService.getAvgCheckPointDurationforAllProcess(WfProcessTemplate processTemplate, String checkPoint1, String checkPoint2) ----- Start");
		}
		
		double average = 0.0;
		double totalDuration = 0.0;
		int countNoOfProcess = 0;
		long durationTime= 0;
		
		WfProcess process;
		// This averages the gap from checkPoint1's end to checkPoint2's end. A process where
		// checkpoint 2 finished first contributes a negative value, which lowers the average.
		Enumeration processEnum = WfEngineHelper.service.getProcesses(processTemplate , null);
		while(processEnum.hasMoreElements())
		{
			process = (WfProcess)processEnum.nextElement();
			durationTime=getTimeElapsedBetCheckpts(process,checkPoint1,checkPoint2);
			
			if(TRACE_FLAG)
			{
				logger.trace("Process Name : " + process.getName());
				logger.trace("CheckPoint Name 1 : " + checkPoint1);
				logger.trace("CheckPoint Name 2 : " + checkPoint2);
				logger.trace(":-----> Duration : "+ durationTime);
			}
			totalDuration = totalDuration + durationTime;
			countNoOfProcess++;			
		}
		
		average = (totalDuration/countNoOfProcess);
		
		if(TRACE_FLAG) logger.trace("Average Duration : " + average);
		
		return (long)average;
	}

	
	
	public long getAvgTimeElapsedFromChkptToEnd(String checkPoint, WfProcessTemplate processTemplate) throws WTException 
	{
		if(TRACE_FLAG)
		{
			logger.trace("In StandardWorkflowService.getAvgCheckPointDurationforAllProcess(String checkPoint," +
			"\tWfProcessTemplate processTemplate) ----- Start");
		}
		
		double average = 0.0;
		double totalDuration = 0.0;
		int countNoOfProcess = 0;
		long durationTime = 0;
		
		WfProcess process;
		// This averages the gap from the checkpoint's end to the process end. Every process of the
		// template must already have an end time, or the per-process call throws and no average is
		// returned.
		Enumeration processEnum = WfEngineHelper.service.getProcesses(processTemplate , null);
		while(processEnum.hasMoreElements())
		{
			process = (WfProcess)processEnum.nextElement();
			durationTime=getTimeElapsedFromChkptToEnd(checkPoint,process);
			
			if(TRACE_FLAG)
			{
				logger.trace("Process Name : " + process.getName());
				logger.trace("CheckPoint Name 1 : " + checkPoint);
				logger.trace(":-----> Duration : "+ durationTime);
			}
			
			totalDuration = totalDuration + durationTime;
			countNoOfProcess++;			
		}
		
		average = (totalDuration/countNoOfProcess);
		
		if(TRACE_FLAG) logger.trace("Average Duration : " + average);
		
		return (long)average;
	}
	

	public long getTimeElapsedFromStartToCheckpt(WfProcess process, String checkPoint)	throws WTException 
	{
		if(TRACE_FLAG){
			logger.trace("In StandardWorkflowService.getCheckPointDuration(WfProcess process, String checkPoint) ----- Start");
		}
		
		// The query matches internal methods of this process with the given name, but only in
		// state CLOSED_COMPLETED_EXECUTED, so a checkpoint that is still running or was terminated
		// counts as not found.
		QuerySpec qSpec = new QuerySpec(WfInternalMethod.class);
		ObjectIdentifier anID = PersistenceHelper.getObjectIdentifier(process);
		qSpec.appendWhere(new SearchCondition(WfInternalMethod.class , "parentProcessRef.key" , "=" , anID));
		qSpec.appendAnd();
		qSpec.appendWhere(new SearchCondition(WfInternalMethod.class , "name" , "=" , checkPoint));
		qSpec.appendAnd();
		qSpec.appendWhere(new SearchCondition(WfInternalMethod.class , "state" , "=" ,WfState.CLOSED_COMPLETED_EXECUTED.toString()));
		if(TRACE_FLAG) logger.trace("Check Point Query : " + qSpec);
		Enumeration enuming = PersistenceHelper.manager.find(qSpec);
		WfInternalMethod returnedObject = null;
		// The query has no ordering, so if several completed rows share the name, whichever row
		// comes back first is used.
		if ( enuming.hasMoreElements() )
			returnedObject = (WfInternalMethod)enuming.nextElement();
				
		if(returnedObject!= null)
		{
			long duration = 0;
			Timestamp startTime = process.getStartTime();
			// The result is in milliseconds. A process started at 10:00:00 whose checkpoint ended
			// at 10:05:00 gives 300000.
			duration = returnedObject.getEndTime().getTime() - startTime.getTime();
			
			if(TRACE_FLAG)
			{
				logger.trace("Duration between Start of the Process and  '"+ returnedObject.getName() +"'");
				logger.trace("Duration :--->" + duration);
			}
			return duration;
		}
		else
		{
			// The same message key "70" is used by all three per-process methods, with the
			// checkpoint name as its argument.
			Object anArgs[] = {checkPoint};
			throw new WTException(WTMessage
	                .getLocalizedMessage("wt.workflow.engine.engineResource", "70" , anArgs)); 
		}		
	}

	
	/**
	 * @param process
	 * @param checkPoint1
	 * @param checkPoint2
	 * @return
	 * @throws WTException
	 */
	public long getTimeElapsedBetCheckpts(WfProcess process, String checkPoint1, String checkPoint2) throws WTException 
	{
		if(TRACE_FLAG){
			logger.trace("In StandardWorkflowService.getCheckPointDuration(WfProcess process, String checkPoint1, String checkPoint2) ----- Start");
		}
		
		QuerySpec qSpec = new QuerySpec(WfInternalMethod.class);
		ObjectIdentifier anID = PersistenceHelper.getObjectIdentifier(process);
		qSpec.appendWhere(new SearchCondition(WfInternalMethod.class , "parentProcessRef.key" , "=" , anID));
		qSpec.appendAnd();
		qSpec.appendWhere(new SearchCondition(WfInternalMethod.class , "state" , "=" , WfState.CLOSED_COMPLETED_EXECUTED.toString()));
        qSpec.appendAnd();
        qSpec.appendOpenParen();    
        qSpec.appendWhere(new SearchCondition(WfInternalMethod.class, "name", "=", checkPoint1));
        qSpec.appendOr();
        qSpec.appendWhere(new SearchCondition(WfInternalMethod.class, "name", "=",checkPoint2));
        qSpec.appendCloseParen();
        // Rows are ordered by creation stamp and matched to each checkpoint by name, so the
        // earliest completed row of each name is used.
        qSpec.appendOrderBy(new OrderBy(new ClassAttribute(WfInternalMethod.class, "thePersistInfo.createStamp"), false));
		if(TRACE_FLAG) logger.trace("Check Point Query : " + qSpec);
		Enumeration enuming = PersistenceHelper.manager.find(qSpec);

		WfInternalMethod returnedObject1 = null;
		WfInternalMethod returnedObject2 = null;
		// Because of the else-if, one row can fill only one slot. When both names are equal, the
		// first matching row becomes checkpoint 1 and the second becomes checkpoint 2. With a
		// single such row, the method throws.
		while ( enuming.hasMoreElements() )
		{
			WfInternalMethod row = (WfInternalMethod)enuming.nextElement();
			if ( returnedObject1 == null && checkPoint1.equals(row.getName()) )
				returnedObject1 = row;
			else if ( returnedObject2 == null && checkPoint2.equals(row.getName()) )
				returnedObject2 = row;
		}
			
		if(returnedObject1!= null && returnedObject2!= null)
		{
			long duration = 0;
			Timestamp endtime1 = returnedObject1.getEndTime();
			// The result is checkpoint 2's end minus checkpoint 1's end. For example, ends at
			// 12:00:10 and 12:00:04 give -6000.
			duration = returnedObject2.getEndTime().getTime() - endtime1.getTime();
			
			if(TRACE_FLAG)
			{
				logger.trace("Duration between CheckPoint '"+ returnedObject1.getName() +"' and the CheckPoint '" + returnedObject2.getName() + "'");
				logger.trace("Duration :--->" + duration);
			}
			return duration;
		}
		else
		{
			// Both names are joined with "/" into one message argument, so the message does not
			// say which checkpoint was missing.
			Object anArgs[] = {checkPoint1 + "/" + checkPoint2};
			throw new WTException(WTMessage
	                .getLocalizedMessage("wt.workflow.engine.engineResource", "70" , anArgs));
		}		
	}

	
	/**
	 * @param checkPoint
	 * @param process
	 * @return
	 * @throws WTException
	 */
	public long getTimeElapsedFromChkptToEnd(String checkPoint, WfProcess process) throws WTException 
	{	
		if(TRACE_FLAG){
			logger.trace("In StandardWorkflowService.getCheckPointDuration(String checkPoint, WfProcess process) ----- Start");
		}
		
		QuerySpec qSpec = new QuerySpec(WfInternalMethod.class);
		ObjectIdentifier anID = PersistenceHelper.getObjectIdentifier(process);
		qSpec.appendWhere(new SearchCondition(WfInternalMethod.class , "parentProcessRef.key" , "=" , anID));
		qSpec.appendAnd();
		qSpec.appendWhere(new SearchCondition(WfInternalMethod.class , "name" , "=" , checkPoint));
		qSpec.appendAnd();
		qSpec.appendWhere(new SearchCondition(WfInternalMethod.class , "state" , "=" , WfState.CLOSED_COMPLETED_EXECUTED.toString()));
		if(TRACE_FLAG) logger.trace("Check Point Query : " + qSpec);
		Enumeration enuming = PersistenceHelper.manager.find(qSpec);
		WfInternalMethod returnedObject = null;
		if ( enuming.hasMoreElements() )
			returnedObject = (WfInternalMethod)enuming.nextElement();
			
		// This throws the same not-found message when the checkpoint is found but the process has
		// no end time yet.
		if(returnedObject!= null && process.getEndTime() != null)
		{
			long duration = 0;
			Timestamp endtime = returnedObject.getEndTime();
			// The result is process end minus checkpoint end. A checkpoint ending at 09:00:00 in a
			// process ending at 09:02:30 gives 150000 ms.
			duration = process.getEndTime().getTime() - endtime.getTime();
			
			if(TRACE_FLAG)
			{
				logger.trace("Duration between CheckPoint '"+ returnedObject.getName() +"' and the end of Process ");
				logger.trace("Duration :--->" + duration);
			}		
			return duration;
		}
		else
		{
			Object anArgs[] = {checkPoint};
			throw new WTException(WTMessage
	                .getLocalizedMessage("wt.workflow.engine.engineResource", "70" , anArgs));
		}		
	}
	
	
	public HashSet<WfInternalMethodTemplate> getAllCheckPoints(WfProcessTemplate process)throws WTException
	{
		// The initial capacity of 5 only sizes the set. The set grows as needed and drops
		// templates that are equal to one already added.
		HashSet<WfInternalMethodTemplate> SetofCheckPoints = new HashSet<WfInternalMethodTemplate>(5);
		
		QuerySpec qSpec = new QuerySpec(WfInternalMethodTemplate.class);
		ObjectIdentifier anID = PersistenceHelper.getObjectIdentifier(process);
		// This matches every internal method template whose parent template is the given process
		// template, and only those. A template with none gives an empty set.
		qSpec.appendWhere(new SearchCondition(WfInternalMethodTemplate.class , "parentTemplate.key" , "=" , anID));
		Enumeration enuming = PersistenceHelper.manager.find(qSpec);

		while (enuming.hasMoreElements()) 
		{
			SetofCheckPoints.add((WfInternalMethodTemplate) enuming.nextElement());
		}
		
		return SetofCheckPoints;
	}
}
