package wt.projmgmt.monitor;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import wt.events.summary.CompleteSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.StandardProjExecService;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.ProjResourceServerHelper;
import wt.projmgmt.resource.Work;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfConnectorAction;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfTransition;
import wt.workflow.work.WfAssignedActivity;

/*
 * Project monitoring service: queues and propagates deadline, state and
 * schedule changes across execution objects and their holders.
 */
@SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
public class StandardProjMonitorService extends StandardManager implements ProjMonitorService, ProjMonitorServiceSvr, Serializable {

    // Queue entries name their target by this class name, a method name string and parameter
    // types. processTimeToDeadline, processTimePastDeadline, propagateInfo and propagateState must
    // keep those names and parameter types to match the entries added here.
    private static final String CLASSNAME = StandardProjMonitorService.class.getName();

    // define whether the propagation should be done using queues or not
    private static final boolean USE_QUEUE;
    
    // verbose output flags
    private static final boolean VERBOSE;
    private static final boolean VERBOSE_SCHEDULE;

    // Gates copying the status and risk descriptions from the plan to the Project2 in
    // propagateToProject2.
    private static final boolean PROPAGATE_STATUS_DESCRIPTION;


    @Override
    public void queueTimeToDeadline(ExecutionObject exec_obj) throws WTException {
        if (VERBOSE)
            System.out.println("=> ProjMonitorService.queueTimeToDeadline, exec_obj = " + exec_obj.getName());

        // compute Time to Deadline
        Timestamp timeToDeadline = ProjMonitorServerHelper.computeTimeToDeadline(exec_obj);
        // Nothing is scheduled when no time to deadline can be computed. This return happens
        // before any transaction is started or access setting is changed.
        if (timeToDeadline == null) {
            if (VERBOSE) System.out.println("   queueTimeToDeadline - OUT: no time to deadline");
            return;
        }
        if (VERBOSE) System.out.println("   time To Deadline = " + timeToDeadline);

        Transaction trx = new Transaction();
        // Access enforcement is turned off so the processing and queue work are not limited by the
        // caller's access rights. The previous setting is restored in finally whatever the
        // outcome.
        boolean old = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();

            // add the time to deadline trigger
            if (inThePast(timeToDeadline)) {
                // A timestamp already in the past is processed at once inside this transaction.
                // Otherwise an entry is scheduled on the schedule queue to run at that timestamp.
                processTimeToDeadline(getOid(exec_obj), timeToDeadline);
            }
            else {
                Class[] parameterTypes = {ObjectIdentifier.class, Timestamp.class};
                Object[] parameters = {getOid(exec_obj), timeToDeadline};
                getScheduleQueue().addEntry(SessionHelper.manager.getAdministrator(), "processTimeToDeadline", CLASSNAME, parameterTypes, parameters, timeToDeadline);
            }

            trx.commit();
            // Clearing trx after commit means the finally block rolls back only when an exception
            // escaped before the commit.
            trx = null;
        }
        finally {
            if (trx != null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(old);
        }
        if (VERBOSE) System.out.println("   queueTimeToDeadline - OUT");
    }

  
    @Override
    public void queueTimePastDeadline(ExecutionObject exec_obj) throws WTException {
        if (VERBOSE)
            System.out.println("=> ProjMonitorService.queueTimePastDeadline, exec_obj = " + exec_obj.getName());

        // compute Time past Deadline
        Timestamp timePastDeadline = ProjMonitorServerHelper.computeTimePastDeadline(exec_obj);

        if (timePastDeadline == null) {
            if (VERBOSE) System.out.println("   queueTimePastDeadline - OUT: no time past deadline");
            return;
        }
        if (VERBOSE) System.out.println("   time Past Deadline = " + timePastDeadline);

        Transaction trx = new Transaction();
        boolean old = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();

            // add the time past deadline trigger
            if (inThePast(timePastDeadline)) {
                // Same rule as in queueTimeToDeadline: a past timestamp is processed immediately
                // and a future one is scheduled for that time.
                processTimePastDeadline(getOid(exec_obj), timePastDeadline);
            }
            else {
                Class[] parameterTypes = {ObjectIdentifier.class, Timestamp.class};
                Object[] parameters = {getOid(exec_obj), timePastDeadline};
                getScheduleQueue().addEntry(SessionHelper.manager.getAdministrator(), "processTimePastDeadline", CLASSNAME, parameterTypes, parameters, timePastDeadline);
            }

            trx.commit();
            trx = null;
        }
        finally {
            if (trx != null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(old);
        }
        if (VERBOSE) System.out.println("   queueTimePastDeadline - OUT");
    }

    

    /**
     * Checks whether an objects has an history.
     *
     * @param   subject         the object to check
     * @return  true, if subject has history, otherwise - false
     */
    @Override
    public boolean hasHistory(ExecutionObject subject) throws WTException {
        if (VERBOSE) System.out.println("=> ProjMonitorhasHistory: " + subject.getName());

        QuerySpec query = new QuerySpec(ProjMgmtEvent.class);
        query.appendWhere(new SearchCondition(ProjMgmtEvent.class,
                "sourceReference.key", "=", getOid(subject)), 0);
        // True when at least one ProjMgmtEvent has this subject as its source reference. The query
        // result is only checked for being non-empty.
        boolean retVal = PersistenceHelper.manager.find(query).size() > 0;

        if (VERBOSE) System.out.println("   hasHistory - OUT: " + retVal);
        return retVal;
    }

    /**
     * Propagates the monitor info change.
     * @param   object         the changed object (holder)
     * @param   oldInfo        the old monitoring info of the changed object
     * @exception               WTException         thrown by the internal methods
     */
    @Override
    public void propagateChange(ExecutionObject object, MonitorInfo oldInfo) throws WTException {
        // Returns early only when oldInfo is non-null and equal to the object's current info, so a
        // null oldInfo always propagates. Callers pass null to force propagation.
        if (VERBOSE) System.out.println("=> ProjMonitorService.propagateChange: " + object.getName()
                + "\n      current: " + MonitorInfo.newMonitorInfo(object)
                + "\n      old: " + oldInfo);

        // nothing to propagate if the info did not change
        if (oldInfo != null && oldInfo.equals(MonitorInfo.newMonitorInfo(object))) {
            if (VERBOSE) System.out.println("   propagateChange - OUT: no change");
            return;
        }

        // USE_QUEUE chooses between propagating synchronously in the caller's transaction and
        // adding an asynchronous entry to the propagation queue.
        if (!USE_QUEUE) {
            propagateInfo(object, oldInfo);
        }
        else {
            // add the propagation work to the propagation queue
            // use queue - call the propagation in async mode
            ProcessingQueue queue = getPropagationQueue();
            Class[] parameterTypes = {ObjectIdentifier.class, MonitorInfo.class};
            Object[] parameters = {getOid(object), oldInfo};
            boolean old = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                // Access enforcement is off only while the entry is added. The entry is owned by
                // the administrator and carries the object identifier, not the object itself.
                queue.addEntry(SessionHelper.manager.getAdministrator(), "propagateInfo", CLASSNAME, parameterTypes, parameters);
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(old);
            }
        }
        if (VERBOSE) System.out.println("   propagateChange - OUT");
    }


    /**
     * Propagates the status (progress, deadline, etc.) of an execution object
     * after changing its holder.
     * @param   changedObject   the object whose holder links are removed
     * @exception               WTException         thrown by the internal methods
     */
    @Override
    public void propagateStatusAfterRemoval(ExecutionObject changedObject) throws WTException {
        if (VERBOSE) System.out.println("=> propagateStatusAfterRemoval: " + changedObject.getName());

        Transaction trx = new Transaction();
        boolean old = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();
            // Holder links are deleted before any holder is recomputed. The enumeration yields the
            // holders that must be updated.
            Enumeration holders = deleteHolderLinks(changedObject);
            MonitorInfo changedInfo = MonitorInfo.newMonitorInfo(changedObject);
            Timestamp oldFinish = changedObject.getEstimatedFinishDate();

            ExecutionObject holder;
            MonitorInfo holderInfo;
            Timestamp oldHolderFinish;
            while (holders.hasMoreElements()) {
                holder = (ExecutionObject) holders.nextElement();
                holderInfo = MonitorInfo.newMonitorInfo(holder);
                // Captured before the holder is locked or saved, so the finish comparison below
                // uses the holder's finish from before this removal.
                oldHolderFinish = holder.getEstimatedFinishDate();

                // check if info propagation should be performed
                if (!isPropagateInfo(holder, changedObject, changedInfo, true)) {
                    if (VERBOSE) System.out.println("   * don't propagate info: " + holder.getName());
                }
                else {
                    MonitorInfo newHolderInfo = computeInfo(holder, changedObject, false);

                    if (VERBOSE) System.out.println("   * propagate info: holder = " + holder.getName()
                            + "\n      info = " + holderInfo
                            + "\n      new info = " + newHolderInfo);

                    // update the holder's status
                    // construct the new monitoring info and save the parent
                    holder = (ExecutionObject) ProjMgmtServerHelper.lock(holder);
                    // The holder is locked before the new info is written into it and saved.
                    // holderInfo, taken before the update, is passed as the old info so the event
                    // and the recursive propagateChange compare against the pre-update state.
                    newHolderInfo.setToObject(holder);
                    holder = (ExecutionObject) PersistenceHelper.manager.save(holder);

                    // process the event (e.g. notification)
                    ProjMgmtServerHelper.service.processProjMgmtEvent(null, holder, holderInfo);

                    // propagate the change again
                    propagateChange(holder, holderInfo);
                }

                // check if finishDate propagation should be performed
                if (!SchedulerHelper.isPropagateFinish(holder, changedObject, oldFinish, true)) {
                    if (VERBOSE) System.out.println("   * don't propagate finish: " + holder.getName());
                }
                else {
                    // check the new parent's finish
                    Timestamp newParentFinish = SchedulerHelper.computeFinish(holder, changedObject);

                    // set the new finish date to the parent and propagate its finish
                    if (!ProjMonitorHelper.sameTime(newParentFinish, oldHolderFinish)) {
                        if (VERBOSE) System.out.println("   * propagate finish: holder = " + holder.getName()
                                + ", new finish = " + newParentFinish);

                        // lock the parent and update its finish
                        holder = (ExecutionObject) ProjMgmtServerHelper.lock(holder);
                        holder = SchedulerHelper.setNewFinish(holder, newParentFinish, null, false);

                        // propagate the finish of the parent
                        if (!ProjMonitorHelper.sameTime(newParentFinish, oldFinish)) {
                            SchedulerHelper.propagateFinishDate(holder, oldHolderFinish);
                        }
                    }
                }
            }

            trx.commit();
            trx = null;
            if (VERBOSE) System.out.println("   propagateStatusAfterRemoval - OUT");

        } finally {
            if (trx != null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(old);
        }
    }



    /**
     * Propagates the new state of the object to the parent.
     * @param   object          the node changed its state
     * @exception               WTException         thrown by the internal methods
     * @exception               WTPropertyVetoException  thrown by the internal methods
     */
    @Override
    public void propagateNewState(ExecutionObject object, ProjectState oldState)
        throws WTException, WTPropertyVetoException {
        if (VERBOSE) System.out.println("=> ProjMonitorService.propagateNewState: " + object.getName() + ", old state = " + oldState);

        // Deliverables and milestones return before either branch, so their state change is
        // neither propagated nor queued.
        if (object instanceof Deliverable || object instanceof Milestone) {
            if (VERBOSE) System.out.println("   propagateNewState - OUT: deliverable/milestone (nothing to propagate to)");
            return;
        }

        if (!USE_QUEUE) {
            propagateState(object, oldState);
        }
        else {
            // add the propagation work to the propagation queue
            // use queue - call the propagation in async mode
            ProcessingQueue queue = getPropagationQueue();
            Class[] parameterTypes = {ObjectIdentifier.class, ProjectState.class};
            Object[] parameters = {getOid(object), oldState};
            boolean old = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                queue.addEntry(SessionHelper.manager.getAdministrator(), "propagateState", CLASSNAME, parameterTypes, parameters);
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(old);
            }
        }
        if (VERBOSE) System.out.println("   propagateNewState - OUT");
    }


    /**
     * Propagates the progress (estimated finish, completion status, health status) to the root node
     * that could be a link to a Project2 server object.
     * @param   clientPlan      the computed project plan (client instance)
     * @exception               WTException         thrown by the internal methods
     */
    @Override
    public Project2 propagateToProject2(ProjectPlan clientPlan) throws WTException {
        if (VERBOSE) System.out.println("=> ProjMonitorService.propagateToProject2: " + clientPlan.getName());

        Project2 project = null;
        boolean old = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // A plan without a project link returns null and nothing is saved.
            project = clientPlan.getProject();

            // check if the project2 link exists
            if (project != null) {
                // The project is locked before any setter is called. It is saved, and the plan
                // mapping refreshed, only when at least one value differed.
                project = (Project2) ProjMgmtServerHelper.lock(project);
                boolean changed = false;

                if (!equals(clientPlan.getHealthStatus(), project.getHealthStatus())) {
                    project.setHealthStatus(clientPlan.getHealthStatus());

                    // The status description is copied only when the health status itself changed,
                    // and only if PROPAGATE_STATUS_DESCRIPTION is set.
                    if (PROPAGATE_STATUS_DESCRIPTION) {
                        project.setStatusDescription(clientPlan.getStatusDescription());
                    }

                    changed = true;
                }

                if (clientPlan.getPercentComplete() != project.getCompletionStatus()) {
                    project.setCompletionStatus(clientPlan.getPercentComplete());
                    changed = true;
                }

                // Null-safe comparison. A non-null plan finish that differs is copied, and so is a
                // null plan finish over a non-null project end date. Both null leaves the project
                // unchanged.
                if ((clientPlan.getEstimatedFinishDate() != null && !clientPlan.getEstimatedFinishDate().equals(project.getEstimatedEndDate()))
                        || (clientPlan.getEstimatedFinishDate() == null && project.getEstimatedEndDate() != null)) {
                    project.setEstimatedEndDate(clientPlan.getEstimatedFinishDate());
                    changed = true;                    
                }

                if (!equals(clientPlan.getRiskValue(), project.getRiskValue())) {
                    project.setRiskValue(clientPlan.getRiskValue());
                    changed = true;
                }

                // The risk description is copied only when PROPAGATE_STATUS_DESCRIPTION is set,
                // independently of the health status.
                if (!equals(clientPlan.getRiskDescription(), project.getRiskDescription()) && PROPAGATE_STATUS_DESCRIPTION) {
                    project.setRiskDescription(clientPlan.getRiskDescription());
                    changed = true;
                }

                // save the project if some of its progress data have changed
                if (changed) {
                    project = (Project2) PersistenceHelper.manager.save(project);

                    // modify the mapping in the static mapping project plan - project2
                    StandardProjExecService.projectPlanMap.put(project, clientPlan);
                }
            }
        }
        catch (WTPropertyVetoException e) {
              throw new WTException(e);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(old);
        }
        if (VERBOSE) System.out.println("   propagateToProject2 - OUT");
        return project;
    }



     /**
      * Performs the actions after the execution object changes its state.
      * @param   node            changed activity
      * @param   transition      the transition fired
      * @param   oldState        the current project state (before firing the transition)
      * @exception               WTException         thrown by the internal methods
      */
    @Override
    public ProjectNode propagateStateChange(ProjectNode node, WfTransition transition, ProjectState oldState) throws WTException {
        if (VERBOSE) System.out.println("=> propagateStateChange: " + node.getName()
                + ", transition = " + transition + ", old state = " + oldState + "\n      info = " + MonitorInfo.newMonitorInfo(node));

        Transaction trx = new Transaction();
        // Unlike the queueing and removal methods, this method leaves access enforcement as the
        // caller set it.
        try {
            trx.start();

            // 0. lock the node
            ProjectNode lockedNode = (ProjectNode) ProjMgmtServerHelper.lock(node);
            // The locked copy replaces node so all later setters and saves act on it.
            node = lockedNode;

            // The incoming connector, when present, is enabled and saved for every transition
            // handled here.
            WfConnector connector = node.getInConnector();
            if (connector != null) {
                connector.changeState(WfConnectorAction.ENABLE);
                 PersistenceHelper.manager.save(connector);
            }
            


            // 0. process the new state
            ProjMonitorServerHelper.service.propagateNewState(node, oldState);

            // Only one branch of this else-if chain runs per call, chosen by the transition and,
            // for START, by the old state. START from any state other than COMPLETED, CANCELLED or
            // DEFINED runs none of them. propagateNewState has already run before this point, and
            // every path still reaches the STATE_CHANGE event below.
            if (transition.equals(WfTransition.TERMINATE) || transition.equals(WfTransition.ABORT)) {
                // Pending processDeadline entries are removed so no deadline processing follows a
                // terminated or aborted node. The later propagateChange with null old info
                // bypasses the no-change check, so the health status is always pushed up before
                // the finish date is propagated.
                deletePreviousEntries("processDeadline", node);

                // set the health to Unavailable
                if (!node.getHealthStatus().equals(ProjectHealthStatus.UNAVAILABLE)) {
                    node.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
                    node = (ProjectNode) PersistenceHelper.manager.save(node);
                }

                // propagate the health status
                propagateChange(node, null);

                // propagate finish date
                SchedulerHelper.propagateFinishDate(node, null);
            }


            // 1. restarted after completion - reset the percent complete
            else if (transition.equals(WfTransition.START) && oldState.equals(ProjectState.COMPLETED)) {
                // Restarting a completed node resets percent complete to 0 while its total work is
                // kept.
                node = (ProjectNode) changePercentComplete(node, 0, node.getTotalWork());
            }


            else if (transition.equals(WfTransition.RESET) && node instanceof ProjectActivity) {
                // RESET applies only to project activities. Percent, performed work and current
                // work cost all return to zero, and the change is propagated against the pre-reset
                // snapshot.
                ProjectActivity projectActivity = (ProjectActivity) node;
                MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(projectActivity);

                // reset the data
                projectActivity.setPercentComplete(0);
                projectActivity.setPerformedWork(new Work(0.0));
                projectActivity.setCurrentWorkCost(new Currency(0.0));

                // propagate the changes
                projectActivity = (ProjectActivity) PersistenceHelper.manager.save(projectActivity);
                propagateChange(projectActivity, oldInfo);
            }


            else if (transition.equals(WfTransition.START) && oldState.equals(ProjectState.CANCELLED)) {
                // Passing null as the old info bypasses the no-change check in propagateChange, so
                // the node's current info is always propagated after leaving CANCELLED.
                propagateChange(node, null);
            }


            // 2. deadline - delete the old entries
            else if (transition.equals(WfTransition.SUSPEND)) {
                // delete old entries
                deletePreviousEntries("processDeadline", node);
            }

            // 3. deadline - read the deadline and duration, schedule the time to deadline
            else if (transition.equals(WfTransition.RESUME)) {
               // deadline monitoring
               ProjMonitorServerHelper.service.queueDeadline(node);
               // time to deadline monitoring
               ProjMonitorServerHelper.service.queueTimeToDeadline(node);
               // time past deadline monitoring
               ProjMonitorServerHelper.service.queueTimePastDeadline(node);
            }

            
            // 4. deadline - create the subscription
            // create subscriptions
            // need to schedule the activity for processing
            else if (transition.equals(WfTransition.START) && oldState.equals(ProjectState.DEFINED)) {
                // Starting from DEFINED creates the default subscriptions and queues all three
                // deadline monitors, as RESUME does.
                node = (ProjectNode) ProjectNotification.createDefaultSubscriptions(node);

                // read the deadline and duration, schedule the time to deadline
               // deadline monitoring
               ProjMonitorServerHelper.service.queueDeadline(node);
               // time to deadline monitoring
               ProjMonitorServerHelper.service.queueTimeToDeadline(node);
               // time past deadline monitoring
               ProjMonitorServerHelper.service.queueTimePastDeadline(node);

               // check the status
               if (node instanceof WfExecutionObject) {
                   // save the old info
                   MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(node);

                   // compute the total work cost (activity) and save the node
                   if (node instanceof ProjectActivity) {
                       // Only activities get an initial work cost and a deliverable sync. The cost
                       // is propagated only when it differs from the pre-start snapshot.
                       node.setCurrentWorkCost(ProjResourceServerHelper.service.computeInitialWorkCost((ProjectActivity) node));
                       node = (ProjectNode) PersistenceHelper.manager.save(node);

                       // synch the deliverable
                       synchDeliverable((ProjectActivity) node);
                   }

                   // fire the events and propagate total work cost and current work cost
                   if (!ProjMonitorHelper.sameCurrency(node.getCurrentWorkCost(), oldInfo.getCurrentWorkCost())) {
                       propagateChange(node, oldInfo);
                   }
                   
                   // propagate start and finish
                   Timestamp currentStart = new Timestamp(System.currentTimeMillis());
                   Timestamp startDate = getTimeToStart(node);

                   // A node without a start time fails the whole transition with a runtime
                   // exception, so the transaction is rolled back.
                   if (startDate == null) {
                       throw new WTRuntimeException("Time to start null in " + node.getName());
                   }
                   //start
                   if (isStartComputed(node) || ProjMonitorHelper.afterTime(currentStart, startDate)) {
                       Timestamp oldFinish = node.getEstimatedFinishDate();

                       // set the new finish date and propagate it to the activity
                       node = (ProjectNode) SchedulerHelper.setNewFinish(node, null, startDate, false);

                       // propagate the new finish date up to the root
                       if (!ProjMonitorHelper.sameTime(node.getEstimatedFinishDate(), oldFinish)) {
                           SchedulerHelper.propagateFinishDate(node, oldFinish);
                       }
                   }

               }
            }

            // 5. monitoring - delete the old entries, set the health status unavailable
            //  propagate the new state, percentage data and info to the parent if any
            // create Summary Event entry
            else if (transition.equals(WfTransition.COMPLETE)) {
                // Assigned activities do not contribute to the complete summary event; all other
                // nodes do.
                if (!(node instanceof WfAssignedActivity))
                    CompleteSummaryEvent.getSummaryEvent().contribute(node);

                // delete entries from the scheduling queue
                deletePreviousEntries("processDeadline", node);

                // create the monitor info for the old execution object
                MonitorInfo oldInfo = MonitorInfo.newMonitorInfo(node);
                boolean healthChanged = false, completionChanged = false;

                // set the health to Unavailable
                if (!node.getHealthStatus().equals(ProjectHealthStatus.UNAVAILABLE)) {
                    node.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
                    healthChanged = true;
                }

                // if state is completed, set percent_complete = 100
                // propagate the percent change to the parent
                if (transition.equals(WfTransition.COMPLETE) && node.getPercentComplete() != 100) {
                    node.setPercentComplete(100);

                    // set performed work = total work (if not set)
                    if (node.getPerformedWork().doubleValue() == 0) {
                        node.setPerformedWork(node.getTotalWork());
                    }
                    else {
                        // set the total work to be equal to performed work
                        node.setTotalWork(node.getPerformedWork());
                    }

                    completionChanged = true;
                }

                // propagate the health and progress
                if (healthChanged || completionChanged) {
                    // The node is saved once for both changes, and propagation runs only when at
                    // least one of them actually changed.
                    node = (ProjectNode) PersistenceHelper.manager.save(node);
                    propagateChange(node, oldInfo);
                }

                // process the event
                if (completionChanged) {
                    // PERCENT_CHANGE is fired only when percent complete was raised to 100 here,
                    // not for a health-only change.
                    ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.PERCENT_CHANGE, node, oldInfo);
                }
            }

            // 6. propagate the event
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.STATE_CHANGE, node, oldState);

            trx.commit();
            trx = null;
        }
        catch(WTPropertyVetoException e) {
              throw new WTException(e);
        }
        finally {
            if (trx != null) trx.rollback();
        }
        if (VERBOSE) System.out.println("   propagateStateChange - OUT");
        return node;
    }


    /**
     * Propagates the removal of a node to its holders.
     * @param   node            the removed node
     * @exception               WTException          thrown by the internal methods
     */
    @Override
    public void propagateRemoval(ProjectNode node) throws WTException {
        if (VERBOSE || VERBOSE_SCHEDULE) System.out.println("=> ProjMonitorService.propagateRemoval: " + node.getName());

        Transaction trx = new Transaction();
        boolean old = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();

            // get the remaining holders and delete the old links
            Enumeration holders = deleteHolderLinks(node);
            // As in propagateStatusAfterRemoval, links are deleted first and the removed node's
            // info and finish are read afterwards. Each holder's info and finish are then updated
            // inside the same transaction.
            MonitorInfo changedInfo = MonitorInfo.newMonitorInfo(node);
            Timestamp oldFinish = node.getEstimatedFinishDate();

            ExecutionObject holder;
            MonitorInfo holderInfo;
            while (holders.hasMoreElements()) {
                holder = (ExecutionObject) holders.nextElement();
                holderInfo = MonitorInfo.newMonitorInfo(holder);

                // check if info propagation should be performed
                if (!isPropagateInfo(holder, node, changedInfo, true)) {
                    if (VERBOSE) System.out.println("   * don't propagate info: " + holder.getName());
                }
                else {
                    MonitorInfo newHolderInfo = computeInfo(holder, node, false);

                    if (VERBOSE) System.out.println("   * propagate: holder = " + holder.getName()
                            + "\n      info = " + holderInfo
                            + "\n      new info = " + newHolderInfo);

                    // update the holder's status, construct the new monitoring info and save the parent
                    holder = (ExecutionObject) ProjMgmtServerHelper.lock(holder);
                    newHolderInfo.setToObject(holder);
                    holder = (ExecutionObject) PersistenceHelper.manager.save(holder);

                    // process the event (e.g. notification)
                    ProjMgmtServerHelper.service.processProjMgmtEvent(null, holder, holderInfo);

                    // propagate the change again
                    propagateChange(holder, holderInfo);
                }

                // check if finishDate propagation should be performed
                // check the new parent's finish
                if (!SchedulerHelper.isPropagateFinish(holder, node, oldFinish, true)) {
                    if (VERBOSE || VERBOSE_SCHEDULE) System.out.println("   * don't propagate finish: " + holder.getName());
                }
                else {
                    Timestamp newParentFinish = SchedulerHelper.computeFinish(holder, node);

                    // set the new finish date to the parent and propagate its finish
                    if (!ProjMonitorHelper.sameTime(newParentFinish, oldFinish)) {
                        if (VERBOSE || VERBOSE_SCHEDULE) System.out.println("   * propagate finish: holder = " + holder.getName()
                                + "\n      old Finish = " + oldFinish + ", new finish = " + newParentFinish);

                        // lock the holder
                        holder = (ExecutionObject) ProjMgmtServerHelper.lock(holder);

                        // update the finish of the holder
                        holder = SchedulerHelper.setNewFinish(holder, newParentFinish, null, false);

                        // propagate the finish date
                        if (!ProjMonitorHelper.sameTime(newParentFinish, oldFinish)) {
                            SchedulerHelper.propagateFinishDate(holder, oldFinish);
                        }
                    }
                }
            }

            trx.commit();
            trx = null;
            if (VERBOSE || VERBOSE_SCHEDULE) System.out.println("   propagateRemoval - OUT");

        }
        finally {
            if (trx != null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(old);
        }
    }
}
