package wt.projmgmt.monitor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.notify.NotificationHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.ProjMgmtServiceEvent;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionConfiguration;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableHolder;
import wt.projmgmt.resource.DeliverableLink;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.workflow.engine.WfExecutionObject;

public class StandardProjMonitorService extends StandardManager
    implements ProjMonitorService, ProjMonitorServiceSvr, java.io.Serializable
{
    /**
     * the name of this class
     **/
    private static final String CLASSNAME = StandardProjMonitorService.class.getName();
    private static final boolean VERBOSE;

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
                propagateChange((ExecutionObject)obj, oldInfo);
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
}
