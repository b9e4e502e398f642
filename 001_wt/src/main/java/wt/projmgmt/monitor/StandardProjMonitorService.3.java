package wt.projmgmt.monitor;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.method.MethodContext;
import wt.notify.NotificationHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.ownership.OwnershipServerHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.ProjMgmtServiceEvent;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjResourceServerHelper;
import wt.projmgmt.resource.Work;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.work.WorkflowHelper;

public class StandardProjMonitorService
	extends StandardManager
	implements ProjMonitorService, ProjMonitorServiceSvr, Serializable
{
    private static final boolean VERBOSE;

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
 			ExecutionObject temp = (ExecutionObject)PersistenceHelper.manager.save(object);
 			// The saved copy is locked and assigned back to object, so the ownership change and
 			// everything after it run on the locked instance, not on the one passed in.
 			object = (ExecutionObject)ProjMgmtServerHelper.lock(temp);
 			OwnershipServerHelper.service.changeOwner(object, newOwner, true);

 			// reassign the subscriptions to the new owner and fire the owner change event,
 			// unless the plan allows state changes and the object is still defined
 			if(!(((ExecutionObject)object).getPlan().getConfiguration().isAllowStateChange()
 					&&((ExecutionObject)object).getExecutionState().equals(ProjectState.DEFINED))){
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
			// AND is added only when a plan condition comes before it.
			if ( plan != null ) {
				qs.appendAnd();
		}

			Enumeration i = sourceObjects.elements();
			// An empty source vector adds no condition, so only the plan filter applies.
			if ( i.hasMoreElements() ) {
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
			qs.appendAnd();

			Enumeration i = eventTypes.elements();
			if ( i.hasMoreElements() ) {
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

}
