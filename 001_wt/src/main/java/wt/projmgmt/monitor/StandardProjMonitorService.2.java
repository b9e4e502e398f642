package wt.projmgmt.monitor;

import java.io.Serializable;
import java.sql.Timestamp;
import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.ProjResourceServerHelper;
import wt.projmgmt.resource.Work;
import wt.projmgmt.util.ProjectManagementException;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfState;

/**
 * An implementation of the project monitor service. This service is responsible
 * for the management of dates, status and performed work for project objects.
 */
public class StandardProjMonitorService extends StandardManager
   implements ProjMonitorService, ProjMonitorServiceSvr, Serializable {
/*=========================================================================
      M E M B E R      C O N S T A N T   V A R I A B L E S
  =======================================================================*/

   /** Switches for debug output. */
   private static final boolean VERBOSE;
   private static final boolean VERBOSE_INFO;
   private static final boolean VERBOSE_SCHEDULE;

  /*=========================================================================
      P U B L I C   M E T H O D S
  =======================================================================*/

   /**
    * Changes the cost of an execution object.  This includes the total cost
    * and the current cost.  The change is then propagated.
    * @param object The ExecutionObject that has it's cost changed.
    * @param newTotalWorkCost The new total cost.
    * @param newCurrentWorkCost The new current cost.
    * @return The ExecutionObject that has been changed and saved.
    * @exception wt.util.WTException If problems occur in cost change operation.
    */
   public ExecutionObject changeCost (ExecutionObject object,
                                      Currency newTotalWorkCost,
                                      Currency newCurrentWorkCost)
                                      throws WTException {
      if (VERBOSE) {
         System.out.println("=> ProjMonitorService.changeCost: " + object.getName() +
               "\n      old total cost = " + object.getTotalWorkCost() +
               ", new total cost = " + newTotalWorkCost.doubleValue() +
               ", current cost = " + object.getCurrentWorkCost() +
               ", new current cost = " + newCurrentWorkCost.doubleValue());
      }

      // Enabled and not-closed checks run before the transaction and lock, so a rejected call
      // starts nothing.
      checkEnabledNotClosed(object);

      Transaction tx = new Transaction();

      try {
         tx.start();

         ExecutionObject execObject = (ExecutionObject)ProjMgmtServerHelper.lock(object);

         // Nothing to do if total and current cost are unchanged.
         if (newTotalWorkCost.equals(execObject.getTotalWorkCost()) &&
             newCurrentWorkCost.equals(execObject.getCurrentWorkCost())) {

            if (VERBOSE)  System.out.println ("   nothing to do: same costs" );
         } else {

            // Cost is being forced, so stop rolling it up
            if (isManualOrRunning(execObject)) {
               execObject.getConfiguration().setRollUpCost(false);
            }

            // Make a copy of current monitor info.
            MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(execObject);

            // Set the new costs to the object
            execObject.setTotalWorkCost(newTotalWorkCost);
            execObject.setCurrentWorkCost(newCurrentWorkCost);

            // Synchronize the deliverable, save and propagate the change.
            this.synchDeliverable(execObject);
            execObject = (ExecutionObject)PersistenceHelper.manager.save(execObject);
            this.propagateChange(execObject, oldInfo);
         }

         // Clearing tx after the commit marks success; the finally block rolls back only when an
         // exception left the transaction open.
         tx.commit();
         tx = null;

         if (VERBOSE)  System.out.println("   changeCost - OUT" );
         return execObject;
      } finally {
         if (tx != null) {
            tx.rollback();
         }
      }
   }

  /**
   * Changes the deadline of the execution object.  A deadline forced to the
   * inherited deadline may not be after it.
   * @param object The ExecutionObject that will have it's deadline changed.
   * @param newDeadline The new deadline.
   * @return The ExecutionObject with the new deadline.
   * @exception WTException If problems exist in changing the deadline.
   */
   public ExecutionObject changeDeadline (ExecutionObject object,
                                          Timestamp newDeadline)
                                          throws WTException {
      if (VERBOSE) {
         System.out.println("=> ProjMonitorService.changeDeadline: " + object.getName() +
	    ", force to inherited = " + object.getConfiguration().isForceDeadlineToInherited() +
	    "\n      old deadline = " + object.getDeadline() + ", new deadline = " +
            newDeadline + ", state = " + object.getExecutionState());
      }

      checkEnabledNotClosed(object);
      // The manager access check also runs before the lock.
      ProjMonitorServerHelper.checkManagerAccess(object, "34");

      Transaction tx = new Transaction();

      try {
         tx.start();

         ExecutionObject execObject = (ExecutionObject)ProjMgmtServerHelper.lock(object);

         // A deadline forced to the inherited one may not be after it
	 if (execObject.getConfiguration().isForceDeadlineToInherited() &&
            execObject.getInheritedDeadline() != null &&
            ProjMonitorHelper.afterTime(newDeadline, execObject.getInheritedDeadline())) {
            Object[] objs = { execObject.getName() };
            throw new ProjectManagementException("wt.projmgmt.monitor.monitorResource", "50", objs);
	 }

         Timestamp oldDeadline = execObject.getDeadline();

         // Nothing to do if the deadline is unchanged.
         if (ProjMonitorHelper.sameTime(oldDeadline, newDeadline)) {
            if (VERBOSE)  System.out.println ("   nothing to do: same deadline" );
         } else {
            // Set the new deadline to the object
            execObject.setDeadline(newDeadline);
            execObject = (ExecutionObject)PersistenceHelper.manager.save(execObject);

            // Propagate deadline unless object changed is a Deliverable
            if (!(execObject instanceof Deliverable)) {
               propagateNewDeadline(execObject, newDeadline);
            }

            // If object is manual, running or suspended queue up new deadline events and process event
            if (isManualOrRunning(execObject) ||
                execObject.getExecutionState().equals(ProjectState.SUSPENDED)) {
               queueDeadline(execObject);
               queueTimeToDeadline(execObject);
               queueTimePastDeadline(execObject);
               ProjMgmtServerHelper.service.processProjMgmtEvent (
                                  ProjectEventType.DEADLINE_CHANGE, execObject, oldDeadline);
            }
         }

         // Runs even when the deadline is unchanged, so the deliverable is synchronized on every
         // call that gets this far.
         this.synchDeliverable(execObject);

         tx.commit();
         tx = null;

         if (VERBOSE)  System.out.println("   changeDeadline - OUT: " +
	    execObject.getDeadline());
         return execObject;
      } catch (WTPropertyVetoException wtpe) {
         throw new WTException(wtpe);
      } finally {
         if (tx != null) {
            tx.rollback();
         }
      }
   }

   /**
    * Changes the duration of an execution object and computes the new finish
    * date from it.  The finish date change is propagated to the container.
    * @param object The ExecutionObject that has it's duration changed.
    * @param newDuration The new duration.
    * @return The ExecutionObject that has been changed based on new duration.
    * @exception wt.util.WTException If problems occur in duration change operation.
    */
   public ExecutionObject changeDuration(ExecutionObject object,
                                         TimeToElapse newDuration)
                                         throws WTException {
      if (VERBOSE || VERBOSE_SCHEDULE) {
         System.out.println("=> changeDuration: " + object.getName() +
                            ", duration = " + newDuration.getDays() +
                            ", finish = " + object.getEstimatedFinishDate());
      }

      checkEnabledNotClosed(object);
      // The duration is validated before any early return or lock.
      ProjMonitorServerHelper.checkDuration(newDuration);

      // check if the duration is not changed.
      WfTemplateObject template = object.getTemplateObject();
      // The "unchanged" test compares against the template's duration. It runs before locking, and
      // an early return gives back the passed object unsaved. With no template the change always
      // proceeds.
      if (template != null) {
        TimeToElapse oldDuration = template.getDuration();
        if (oldDuration != null && oldDuration.equals(newDuration)) {
          if (VERBOSE || VERBOSE_SCHEDULE)
            System.out.println("   changeDuration - OUT: same duration");
          return object;
        }
      }

      Transaction tx = null;
      WTPrincipal saveUser = null;
      ExecutionObject execObject;

      try {
	tx = new Transaction();
	tx.start();

	execObject = (ExecutionObject)ProjMgmtServerHelper.lock(object);

	// save old finish date.  it will be used to propagate finish date change to container.
	Timestamp oldFinishDate = execObject.getEstimatedFinishDate();

	// compute new finish date
	Timestamp newFinish = execObject.getFinishDate(newDuration);
	execObject = SchedulerHelper.setNewFinish(execObject, newFinish, null,
	                                          true);

	// Only work items and activities carry resource allocations.
	if (execObject instanceof ProjectWorkItem ||
	    execObject instanceof ProjectActivity) {

	  // update resource allocations.
	  ProjResourceServerHelper.service.updateResourceAllocation(execObject);
	}

	// propagate finish date to container.
	if (!ProjMonitorHelper.sameTime(newFinish, oldFinishDate)) {
	  SchedulerHelper.propagateFinishDate(execObject, oldFinishDate);
	}

	tx.commit();
	tx = null;
      } finally {
	if (saveUser != null)
	  SessionContext.setEffectivePrincipal(saveUser);
	if (tx != null)
	  tx.rollback();
      }

      if (VERBOSE || VERBOSE_SCHEDULE) {
         System.out.println("   changeDuration - OUT: " + execObject.getEstimatedFinishDate());
      }

      return execObject;
   }

   /**
    * Changes the estimated finish of the ExecutionObject and turns off the
    * roll up of the finish date.  The duration of the template object is
    * updated, and a Deliverable takes its own duration when that differs.
    * @param object The ExecutionObject that has it's estimated finish changed.
    * @param newFinish The new estimated finish.
    * @return The ExecutionObject that has been changed and saved.
    * @exception wt.util.WTException If problems occur in finish change operation.
    */
   public ExecutionObject changeEstimatedFinish (ExecutionObject object,
                                                 Timestamp newFinish)
                                                 throws WTException {
      if (VERBOSE || VERBOSE_SCHEDULE) {
         System.out.println("=> ProjMonitorService.changeEstimatedFinish: " + object.getName() +
         "\n      old finish = " + object.getEstimatedFinishDate() + ", new finish = " +
         newFinish + ", roll up finish = " +
         object.getConfiguration().isRollUpFinishDate());
      }

      checkEnabledNotClosed(object);

      Timestamp oldFinishTime = object.getEstimatedFinishDate();

      // If new finish time equals the old one just return
      if (ProjMonitorHelper.sameTime(oldFinishTime, newFinish)) {
         if (VERBOSE) System.out.println ("   nothing to do: same finish");
      } else {

         Transaction tx = new Transaction();

         try {
            tx.start();

            ExecutionObject execObject = (ExecutionObject)ProjMgmtServerHelper.lock(object);

	    WfTemplateObject template = execObject.getTemplateObject();
	    TimeToElapse newDuration = null;

            // The finish is set before the duration is read below, so the duration comes from the
            // object with the new finish in place.
            execObject.setEstimatedFinishDate(newFinish);

            // Update roll up to false because value is being forced.
            execObject.getConfiguration().setRollUpFinishDate(false);

            // update duration for the template object.
            if (template != null) {
              newDuration = ProjExecHelper.service.getDuration(execObject);
              TimeToElapse oldDuration = template.getDuration();
              if (!newDuration.equals(oldDuration)) {
                // The template is locked and refreshed before its duration is changed, so the
                // change is applied to the stored copy.
                template =
                   (WfTemplateObject)PersistenceHelper.manager.lockAndRefresh(template);
                template.setDuration(newDuration);

                // Save the template without access enforcement.
                boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                  PersistenceHelper.manager.save(template);
                } finally {
                  SessionServerHelper.manager.setAccessEnforced(accessEnforced);
                }
              }
            }

            // update the duration for Deliverable obj.
            if (execObject instanceof Deliverable) {
              Deliverable deliver = (Deliverable)execObject;
              TimeToElapse deliveryDuration = deliver.getDuration1();
              // A Deliverable keeps its own duration when it has one that differs; a null
              // duration1 leaves the object's duration as set.
              if (deliveryDuration != null &&
                  !deliveryDuration.equals(execObject.getDuration())) {
                // use duration from deliver obj if not null and different from
                // value set to the obj.
                execObject.setDuration(deliveryDuration);
              }
            } // end update duration for Deliverable

	    // update resource allocations.
	    if (execObject instanceof ProjectWorkItem ||
		execObject instanceof ProjectActivity) {
	      ProjResourceServerHelper.service.updateResourceAllocation(execObject);
	    }

            // Save with estimated finish date and push through event
            object = (ExecutionObject)PersistenceHelper.manager.save(execObject);
            ProjMgmtServerHelper.service.processProjMgmtEvent(
                     ProjectEventType.FINISH_CHANGE, object, oldFinishTime);

            this.synchDeliverable(object);

            tx.commit();
            tx = null;

            // Propagate the finish date change.
            if (!ProjMonitorHelper.sameTime(newFinish, oldFinishTime)) {
               SchedulerHelper.propagateFinishDate(object, oldFinishTime);
            }

         } finally {
            if (tx != null) {
               tx.rollback();
            }
         }
      }

      if (VERBOSE)  System.out.println ("   changeEstimatedFinish - OUT: " +
                                        "roll up finish = " +
                                        object.getConfiguration().isRollUpFinishDate());
      return object;
   }

   /**
    * Changes the execution state of the given ExecutionObject.  If the state is
    * "Running" and the current state is "Defined", dependencies violated by a
    * ProjectNode are removed.
    * @param object The given ExecutionObject.
    * @param newState The new ProjectState that the ExecutionObject will be.
    * @return ExecutionObject
    * @exception WTException If problems occur in state changing operation
    */
   public ExecutionObject changeExecutionState (ExecutionObject object,
                                                ProjectState newState)
                                                throws WTException {
      if (VERBOSE) {
         System.out.println("=> ProjMonitorService.changeExecutionState: " + object.getName() +
                            ", allow state change = " +
                            object.getPlan().getConfiguration().isAllowStateChange() +
                            "\n     current state = " + object.getExecutionState() +
                            ", new state = " + newState);
      }

      ProjMonitorServerHelper.checkEnabled(object);

      // if flag 'allow state change' is off, return the object unchanged
      if (!object.getConfiguration().isAllowStateChange()) {
         if (VERBOSE) System.out.println ("   changeExecutionState - OUT: " +
                                          "no state change allowed");
         return object;
      }

      ProjectState oldState = object.getExecutionState();

      if (oldState.equals(newState)) {
         if (VERBOSE) System.out.println ("   changeExecutionState - OUT: " +
                                          "new state equals old state");
         return object;
      }

      // Suspending a not started plan does nothing
      if (object instanceof ProjectPlan &&
          oldState.equals (ProjectState.DEFINED) &&
          newState.equals (ProjectState.SUSPENDED)) {

         if (VERBOSE) System.out.println ("   changeExecutionState - OUT: " +
                                          "suspending not started plan.");
         return object;
      }

      // allow change state for task object only if its plan's state is Running
      if (!(object instanceof ProjectPlan) &&
          !object.getPlan().getExecutionState().equals(ProjectState.RUNNING)) {
         Object[] objs = { object.getName(), object.getPlan().getName() };
         throw new ProjectManagementException("wt.projmgmt.monitor.monitorResource", "44", objs);
      }

      /* Allow the change only if the container is running or its state equals the new state */
      if (object instanceof ProjectNode) {
         ProjectNode node = (ProjectNode)object;
         WfContainer container = (WfContainer)node.getParentProcessRef().getObject();
         if (VERBOSE) System.out.println ("   container's state = " +
                                           container.getState());
         // A node may change state while its container is Running, or when its new state matches
         // the container's state.
         if (!newState.equals(ProjExecHelper.getProjectState(container.getState())) &&
             !container.getState().equals(WfState.OPEN_RUNNING)) {
            Object[] objs = { node.getName(), container.getName() };
            throw new ProjectManagementException("wt.projmgmt.monitor.monitorResource", "44", objs);
         }
      }

      Transaction tx = new Transaction();
      ExecutionObject result = null;

      try {
         tx.start();

         ExecutionObject senderLock = (ExecutionObject)ProjMgmtServerHelper.lock(object);

         // Mark the start as computed.
         if (senderLock instanceof WfExecutionObject &&
             !isStartComputed(senderLock)) {
            WfExecutionObject execObject = (WfExecutionObject)senderLock;
            execObject.getEventConfiguration().setStartComputed(true);
            senderLock = (ExecutionObject)PersistenceHelper.manager.save(senderLock);
         }

         // A plan completed from defined or suspended is first set to running
         if ((senderLock instanceof ProjectPlan) &&
             newState.equals(ProjectState.COMPLETED) &&
             (oldState.equals(ProjectState.DEFINED) ||
              oldState.equals(ProjectState.SUSPENDED))) {
            // A plan completed from Defined or Suspended is saved as Running first, so changeState
            // always starts from Running. oldState still holds the original state, so the roll-up
            // block below does not apply to this path.
            senderLock.setExecutionState(ProjectState.RUNNING);
            senderLock = (ExecutionObject)PersistenceHelper.manager.save(senderLock);
         }

         // When starting a defined node, remove the dependencies it violates.
         if (newState.equals (ProjectState.RUNNING) &&
             oldState.equals (ProjectState.DEFINED) &&
             (senderLock instanceof ProjectNode)) {

            senderLock = removeViolatedDependencies ((ProjectNode)senderLock);
         }

         // When completing a running object that is not at 100%, stop rolling up
         // percent complete and work.
         if (newState.equals(ProjectState.COMPLETED) &&
             (oldState.equals(ProjectState.RUNNING)) &&
             (senderLock.getPercentComplete() != 100)) {
           senderLock.getConfiguration().setRollUpPercentComplete(false);
           senderLock.getConfiguration().setRollUpWork(false);
           senderLock = (ExecutionObject)PersistenceHelper.manager.save(senderLock);
         }

         // Change state in the object passed in.
         result = senderLock.changeState(newState);

         this.synchDeliverable(result);

         tx.commit();
         tx = null;
      } finally {
         if (tx != null) {
            tx.rollback();
         }
      }

      if (VERBOSE)  System.out.println("   changeExecutionState - OUT: " + result.getExecutionState());
      return result;
   }

   /**
    * Changes the information on an ExecutionObject along with overriding any
    * automatic roll up information.  Values missing in the MonitorInfo are
    * not changed.  The change is then propagated.
    * @param object The ExecutionObject that will be changed and saved.
    * @param newInfo The new information for the ExecutionObject.
    * @return The ExecutionObject which was changed and saved.
    * @exception WTException If problems exist in changing execution object with
    * new monitor info.
    */
   public ExecutionObject changeMonitorInfo (ExecutionObject object,
                                          MonitorInfo newInfo)
                                          throws WTException {
      if (VERBOSE || VERBOSE_INFO) {
         System.out.println("=> ******* ProjMonitorService.changeMonitorInfo: " + object.getName() +
                            "\n      old info: " + MonitorInfo.newMonitorInfo(object) +
                            "\n      new info: " + newInfo +
                            "\n      roll ups: status = " + object.getConfiguration().isRollUpStatus() +
                            ", percent = " + object.getConfiguration().isRollUpPercentComplete() +
                            ", finish = " + object.getConfiguration().isRollUpFinishDate() +
                            ", work = " + object.getConfiguration().isRollUpWork() +
                            ", cost = " + object.getConfiguration().isRollUpCost());
      }

      ProjMonitorServerHelper.checkEnabled(object);

      // Not allowed to change info of Cancelled object
      if (object.getExecutionState().equals(ProjectState.CANCELLED)) {
         Object[] objs = { object.getName() };
         throw new ProjectManagementException("wt.projmgmt.monitor.monitorResource", "37", objs);
      }

      Transaction tx = new Transaction ();

      try {
         tx.start();

         ExecutionObject execObject = (ExecutionObject)ProjMgmtServerHelper.lock(object);

         // Make a copy of current monitor info.
         MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(execObject);

         // If new info is same as old one just return
         if (oldInfo.equals(newInfo)) {
            // Equal info returns the locked copy without saving, propagating or raising an event.
            if (VERBOSE || VERBOSE_INFO) System.out.println ("   nothing to do: same info");
            object = execObject;
         } else {
            // If the execution status is different to the old one then set it to object.
            // Force change to rollup if status is changing.
            if (newInfo.getExecStatus() != null &&
		!equals(execObject.getHealthStatus(), newInfo.getExecStatus())) {

               // Changing the status is only allowed when the object passes checkManualOrRunning.
               // The status roll up is then turned off so the forced value is kept.
               checkManualOrRunning(execObject);
               execObject.getConfiguration().setRollUpStatus(false);
            }

            // If the performed work is different from the current performed work
            if (newInfo.getPerformedWork() != null &&
		!ProjMonitorHelper.sameWork(execObject.getPerformedWork(), newInfo.getPerformedWork())) {

               if (execObject.getExecutionState().equals(ProjectState.COMPLETED)) {
                  // If changing performed work set newTotalWork to performedWork
                  checkClosedAccess(execObject);
                  // On a completed object, performed and total work are kept equal: a new
                  // performed work also becomes the total work, and roll ups of percent, work and
                  // cost stop. The total-work block below then compares this copied value against
                  // the stored total.
                  newInfo.setTotalWork(newInfo.getPerformedWork());
                  execObject.getConfiguration().setRollUpPercentComplete(false);
                  execObject.getConfiguration().setRollUpWork(false);
                  execObject.getConfiguration().setRollUpCost(false);

                  // If ProjectWorkItem or ProjectActivity compute the cost of the performed work too
                  if (execObject instanceof ProjectWorkItem) {
                     ProjectWorkItem wki = (ProjectWorkItem)execObject;
                     Currency performedWorkCost =
                        ProjResourceServerHelper.service.computeWorkItemCost(wki,
                        newInfo.getPerformedWork(), new Work(0.0));
                     newInfo.setCurrentWorkCost(performedWorkCost);
                  } else if (execObject instanceof ProjectActivity) {
                     ProjectActivity act = (ProjectActivity)execObject;
                     Currency performedWorkCost = new Currency(0.0);
                     // An activity that has not started has zero performed cost;
                     // computeActivityCost is called only when a start time exists.
                     if (act.getStartTime() != null) performedWorkCost =
                        ProjResourceServerHelper.service.computeActivityCost(act,
                        newInfo.getPerformedWork());
                     newInfo.setCurrentWorkCost(performedWorkCost);
                  }
               }
               // if its state is not COMPLETED.
               else {
                  checkManualOrRunning(execObject);
                  execObject.getConfiguration().setRollUpPercentComplete(false);
                  execObject.getConfiguration().setRollUpWork(false);
                  execObject.getConfiguration().setRollUpCost(false);

                  // If it is a ProjectWorkItem then compute work and cost too
                  if (execObject instanceof ProjectWorkItem) {
                     Work perfWork = newInfo.getPerformedWork();

                     // Without total work, the performed work is a fraction of the current total work.
                     if (newInfo.getTotalWork() == null) {
                        double newPerfWork = perfWork.doubleValue() *
                                             execObject.getTotalWork().doubleValue();
                        perfWork = new Work(newPerfWork);
                        // Both fields are rewritten so the saved info and the cost below use the
                        // absolute value, not the fraction.
                        newInfo.setPerformedWork(perfWork);
                        newInfo.setTotalWork(execObject.getTotalWork());
                     }

                     ProjectWorkItem wki = (ProjectWorkItem)execObject;
                     Currency performedWorkCost =
                        ProjResourceServerHelper.service.computeWorkItemCost(wki,
                        perfWork, new Work(0.0));
                     newInfo.setCurrentWorkCost(performedWorkCost);
                  }
                  // If it is a ProjectActivity then compute new cost too
                  else if (execObject instanceof ProjectActivity) {
                     ProjectActivity act = (ProjectActivity)execObject;
                     Currency performedWorkCost = new Currency(0.0);
                     if (act.getStartTime() != null) performedWorkCost =
                        ProjResourceServerHelper.service.computeActivityCost(act,
                        newInfo.getPerformedWork());
                     newInfo.setCurrentWorkCost(performedWorkCost);
                  }
               }
            }

	    boolean updateResourceAllocation = false;

            // If the total work is different from the current new total work
            if (newInfo.getTotalWork() != null &&
		!ProjMonitorHelper.sameWork(execObject.getTotalWork(),
		                            newInfo.getTotalWork())) {
               if (execObject.getExecutionState().equals(ProjectState.COMPLETED)) {
                  checkClosedAccess(execObject);
                  // Mirror of the performed-work rule: on a completed object a new total work also
                  // becomes the performed work, so the two stay equal.
                  newInfo.setPerformedWork(newInfo.getTotalWork());
                  execObject.getConfiguration().setRollUpPercentComplete(false);
                  execObject.getConfiguration().setRollUpWork(false);
                  execObject.getConfiguration().setRollUpCost(false);

                  // If ProjectWorkItem or ProjectActivity compute the total cost too
                  if (execObject instanceof ProjectWorkItem) {
                     ProjectWorkItem wki = (ProjectWorkItem)execObject;
                     Currency totalWorkCost = ProjResourceServerHelper.service.
                        computeWorkItemCost(wki, newInfo.getTotalWork(), new Work(0.0));
                     newInfo.setTotalWorkCost(totalWorkCost);
                  } else if (execObject instanceof ProjectActivity) {
                     ProjectActivity act = (ProjectActivity)execObject;
                     Currency totalWorkCost = ProjResourceServerHelper.service
                        .computeActivityCost(act, newInfo.getTotalWork());
                     newInfo.setTotalWorkCost(totalWorkCost);
                  }
               }
               // if its state is not COMPLETED.
               else {
                 // Resource allocation is refreshed only for a total-work change on an object that
                 // is not completed, and only after the save below.
                 updateResourceAllocation = true;
                 ProjMonitorServerHelper.checkNotClosed(execObject);

                 execObject.getConfiguration().setRollUpPercentComplete(false);
                 execObject.getConfiguration().setRollUpWork(false);
                 execObject.getConfiguration().setRollUpCost(false);

                 // If it is a Task/Activity then compute work cost too
                 if (execObject instanceof ProjectWorkItem) {
                    ProjectWorkItem wki = (ProjectWorkItem)execObject;
                    Currency newtotalCost =
                      ProjResourceServerHelper.service.computeWorkItemCost(wki,
                      newInfo.getTotalWork(), new Work(0.0));
                    newInfo.setTotalWorkCost(newtotalCost);
                 } else if (execObject instanceof ProjectActivity) {
                    ProjectActivity act = (ProjectActivity)execObject;
                    Currency newtotalCost =
                      ProjResourceServerHelper.service.computeActivityCost(act,
                      newInfo.getTotalWork());
                    newInfo.setTotalWorkCost(newtotalCost);
                 }
               }
            }

            // If the total work cost is different from the current new total work cost
            if (newInfo.getTotalWorkCost() != null &&
                !ProjMonitorHelper.sameCurrency(execObject.getTotalWorkCost(),
                                                newInfo.getTotalWorkCost())) {
               // Update rollup cost flag to false if cost changed.
               if (!ProjMonitorHelper.sameCurrency(
                     execObject.getTotalWorkCost(), newInfo.getTotalWorkCost()) &&
                    isManualOrRunning(execObject)) {

                  execObject.getConfiguration().setRollUpCost(false);
               }

            }

            // Apply information to node.
            object = newInfo.setToObject(execObject);

            // Save the changed object.
            object = (ExecutionObject)PersistenceHelper.manager.save(object);

            // Update resource allocation and only for work item and activity.
	    if (updateResourceAllocation &&
		(object instanceof ProjectWorkItem || object instanceof ProjectActivity)) {
               ProjResourceServerHelper.service.updateResourceAllocation(object);
            }

            boolean syncDeliver = false;

            // Check if it is manual mode

            if (ProjExecHelper.isManual(object)) {
               // If new percentd is different to old info percent let dependencies
               // process the work done.
               if (oldInfo.getPercentComplete() != object.getPercentComplete()) {
                  // Process performed work.
                  object = SchedulerHelper.processPerformedWork(object, oldInfo, newInfo, true);

                  // Crossing 100% in either direction marks the deliverable and allocations for an
                  // update.
                  if ((oldInfo.getPercentComplete() == 100) ||
		      (object.getPercentComplete() == 100)) {

		     // Percent complete is changing to/from 100%.
                     syncDeliver = true;
                  }
               }
            } else {
               // In automatic mode
               // complete a running object that reached 100%
               if (object.getPercentComplete() == 100 &&
                   object.getExecutionState().equals(ProjectState.RUNNING)) {

                  object = completeExecObject(object);
                  syncDeliver = true;
                  SchedulerHelper.propagateFinishDate(object, null);

                  if (MethodContext.getContext()
                                   .get("usePlanConfiForFinishDtRollup") != null)  {
                     // The context key is removed after propagation so it does not stay set in the
                     // method context for later work in the same call.
                     MethodContext.getContext().remove("usePlanConfiForFinishDtRollup");
                  }
               } else if (oldInfo.getPercentComplete() == 100) {
                  // percent complete is changing from 100%
                  syncDeliver = true;
               }
            }

            // If percent complete changed to or from 100%, update resource allocation
            if (syncDeliver == true) {
               if (object instanceof ProjectWorkItem || object instanceof ProjectActivity) {
                  ProjResourceServerHelper.service.updateResourceAllocation(object);
               }
            }

            this.synchDeliverable(object);
            this.propagateChange(object, oldInfo);

            // Process project event
            ProjMgmtServerHelper.service.processProjMgmtEvent(null, object, oldInfo);
         } // end else of "if (oldInfo.equals(newInfo))"

         tx.commit();
         tx = null;

         if (VERBOSE || VERBOSE_INFO) {
            System.out.println("   changeMonitorInfo - OUT: " +
                               "\n      roll ups: status = " + object.getConfiguration().isRollUpStatus() +
                               ", percent = " + object.getConfiguration().isRollUpPercentComplete() +
                               ", finish = " + object.getConfiguration().isRollUpFinishDate() +
                               ", work = " + object.getConfiguration().isRollUpWork() +
                               ", cost = " + object.getConfiguration().isRollUpCost());
         }
      } finally {
         if (tx != null) {
            tx.rollback();
         }
      }
      return object;
   }
}
