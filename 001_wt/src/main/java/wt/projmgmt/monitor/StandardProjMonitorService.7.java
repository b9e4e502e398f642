package wt.projmgmt.monitor;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;
import wt.events.summary.CompleteSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjResourceServerHelper;
import wt.projmgmt.resource.Work;
import wt.queue.ProcessingQueue;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;

public class StandardProjMonitorService extends StandardManager implements ProjMonitorService, ProjMonitorServiceSvr, Serializable {
   
	private static final String CLASSNAME =  StandardProjMonitorService.class.getName();
	private static final boolean USE_QUEUE;
	/**
	 * The static entry points called through the queue delegate to the instance methods through
	 * this object.
	 */
	public final static StandardProjMonitorService service = getStandardProjMonitorService();
	
    private static final boolean VERBOSE;
    private static final boolean VERBOSE_INFO;

    private MonitorInfo computeInfo(ExecutionObject eo, ExecutionObject from, boolean recurse) throws WTException {
        if(VERBOSE) {
            System.out.println("=> ProjMonitorService.computeInfo: " + eo.getName() + "\n" +
                "      roll ups: status = " + eo.getConfiguration().isRollUpStatus() +
                ", percent = "+ eo.getConfiguration().isRollUpPercentComplete() +
                ", finish = " + eo.getConfiguration().isRollUpFinishDate() +
                ", work = " + eo.getConfiguration().isRollUpWork() +
                ", cost = " + eo.getConfiguration().isRollUpCost()+
                ", skip = " + (from == null ? "null" : from.getName())+
                ", recurse = " + recurse);
        }
        ExecutionObject comp;
        ProjectHealthStatus healthStatus;
        ProjectHealthStatus parentStatus = ProjectHealthStatus.UNAVAILABLE;
        double percentComplete = 0.0;
        double totalWork = 0.0;
        double totalCost = 0.0;
        double performedCost = 0.0;
        ObjectIdentifier oid = null;
        if (from!=null) oid = getOid(from);
        for (Enumeration e = ProjMonitorServerHelper.getComponents(eo); e.hasMoreElements(); ) {
            comp = (ExecutionObject)e.nextElement();
            if (comp.getExecutionState().equals(ProjectState.CANCELLED)) continue;
            // Components are matched by oid rather than by reference, so the caller's copy of
            // "from" need not be the instance returned here.
            if (oid!=null && oid.equals(getOid(comp))) continue;
            if (VERBOSE) System.out.println("   component = " + comp.getName() + ", info = " + MonitorInfo.newMonitorInfo(comp));
            // With recursion, the component's own roll-up is computed first and its fresh values
            // are used below.
            if (recurse) comp = rollUpValues(comp);
            healthStatus = comp.getHealthStatus();
            // Keeps the worst status seen. If every component is cancelled or skipped, the result
            // stays UNAVAILABLE.
            if (ProjectHealthStatus.betterThan(parentStatus, healthStatus))
                parentStatus = healthStatus; //worse status (overall status)
            if (addComponentWork(eo, comp)) { //work and cost always rolled up together, if applicable
                // If the total work is 0 or percent complete is negative,
				// the performedWork and totalWork are undefined, or indeterminate.
				if(comp.getPercentComplete() >= 0 && comp.getTotalWork().doubleValue() > 0) {
					totalWork += comp.getTotalWork().doubleValue();
					// This adds performed work, not a percentage. For components with 4 of 10 and
					// 6 of 30 done, the result is 10 of 40.
					percentComplete += comp.getPerformedWork().doubleValue();
				}
				
                totalCost += comp.getTotalWorkCost().doubleValue();
                performedCost += comp.getCurrentWorkCost().doubleValue();
            }
            if (VERBOSE) System.out.println("   after: " + comp.getName() + ", " + parentStatus + ", " + percentComplete + "/" + totalWork + ", " + performedCost + "/" + totalCost);
        }
        MonitorInfo mi = MonitorInfo.newMonitorInfo(eo);
        if (VERBOSE) System.out.println("   object's info = " + mi + "\n      new computed info: " + parentStatus +
            ", " + percentComplete + "/" + totalWork + ", " + performedCost + "/" + totalCost);
        // Only the configured roll-ups overwrite mi. All other fields keep eo's current values.
        if (eo.getConfiguration().isRollUpStatus()) mi.setExecStatus(parentStatus);
        if (eo.getConfiguration().isRollUpPercentComplete() || eo.getConfiguration().isRollUpWork()) {
            mi.setPerformedWork(new Work(percentComplete));
            // Total work is never stored as zero. With no counted components the holder gets 0
            // performed of 1 total.
            mi.setTotalWork(new Work(totalWork==0.0 ? 1.0 : totalWork));
        }
        if (eo.getConfiguration().isRollUpCost()) {
            mi.setTotalWorkCost(new Currency(totalCost));
            mi.setCurrentWorkCost(new Currency(performedCost));
        }
        if (VERBOSE) System.out.println("   computeInfo - OUT: " + mi);
        return mi;
    }    
 
    /**
     * This method propagates the state of the input project object to its deliverables.
     *
     */
    public static void propagateState (ObjectIdentifier oid, ProjectState state)
        throws WTException, WTPropertyVetoException {
        ExecutionObject eo = null;
        try {
            // If the object was deleted after the call was issued, nothing is propagated and no
            // error is raised.
            eo = (ExecutionObject)PersistenceHelper.manager.refresh(oid);
        } catch (ObjectNoLongerExistsException oe) { //object deleted in the meantime
            if(VERBOSE) System.out.println("=> propagateState - OUT (obj. deleted): " + oid + ", old state = " + state);
            return;
        }
        service.propagateState(eo, state);
    }
    private void propagateState (ExecutionObject eo, ProjectState oldState)
        throws WTException, WTPropertyVetoException {
        if(VERBOSE) System.out.println("=> ProjMonitorService.propagateState: " + eo.getName() +
            ", new state = " + eo.getExecutionState() +  ", old state = " + oldState);
        Transaction trx = new Transaction();
        // Enforcement is off for the whole transaction so that objects the session user cannot
        // modify are still updated. The previous setting is restored in finally.
        boolean enforce  = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();
            ProjectState newState = eo.getExecutionState();
            // upward propagation to the linked deliverable
            Deliverable del = null;
            // Activities in plans with linked deliverables push their state up to the one linked
            // deliverable. Every other object pushes it down to the deliverables it holds.
            if (eo instanceof ProjectActivity && eo.getPlan().getConfiguration().isLinkDeliverables()) {
                del = ((ProjectActivity)eo).getLinkedDeliverable();
                if (del != null) {
                    if (VERBOSE) System.out.println("   deliverable = " + del.getName() + ", state = " + del.getExecutionState());
                    // An equal state means no save and no STATE_CHANGE event.
                    if (!same(del.getExecutionState(), newState)) {
                        // The previous state is read before the set so the event carries it.
                        ProjectState ods = del.getExecutionState();
                        del.setExecutionState(newState);
                        PersistenceHelper.manager.save(del);
                        ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.STATE_CHANGE, del, ods);
                    }
                }
            } else { //downward propagation
                QueryResult qr = new QueryResult();
                if (eo instanceof ProjectPlan) qr = ProjResourceServerHelper.service.getProjectPlanDeliverables((ProjectPlan)eo);
                else if (!(eo instanceof SummaryActivity)) qr = ProjResourceHelper.service.getDeliverables(eo);
                while (qr.hasMoreElements()) {
                    del = (Deliverable)qr.nextElement();
                    // Both the object's new state and its previous state decide the deliverable's
                    // target, and null means leave it.
                    ProjectState desiredState = getStateToPropagate(del, newState, oldState);
                    if (VERBOSE) System.out.println("   deliverable = " + del.getName() + ", state to propagate: " + desiredState);
                    if (desiredState!=null) {
                        del = (Deliverable)del.changeState(desiredState);
                    }
                }
            }
            ProjectPlan plan = eo.getPlan();
            // a running activity that got cancelled loses its work items
            if (eo instanceof ProjectActivity && oldState.equals(ProjectState.RUNNING) && newState.equals(ProjectState.CANCELLED) &&
                            plan.getConfiguration().isCreateTask()) {
                removeWorkItems((ProjectActivity) eo);
            }
            
            trx.commit();
            // Clearing trx marks success so the finally block skips the rollback. Access
            // enforcement is restored either way.
            trx = null;
        } finally {
            if (trx!=null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        if(VERBOSE) System.out.println("   propagateState - OUT");
    }

    /**
     * This method updates the monitor information of all objects for which the input object is part of
     * the decomposition structure.
     */
    public static void propagateInfo (ObjectIdentifier oid, MonitorInfo info) throws WTException {
        ExecutionObject eo = null;
        try {
            eo = (ExecutionObject)PersistenceHelper.manager.refresh(oid);
        } catch (ObjectNoLongerExistsException oe) { //object deleted in the meantime
            if(VERBOSE) System.out.println("=> propagateInfo - OUT (obj.deleted): " + oid +"\n      old info = " +
                info);
            return;
        }
        service.propagateInfo(eo, info);
    }

    private void propagateInfo (ExecutionObject eo, MonitorInfo info) throws WTException {
        if(VERBOSE || VERBOSE_INFO) System.out.println("=> ProjMonitorService.propagateInfo: " + eo.getName() +
            "\n      current: " + MonitorInfo.newMonitorInfo(eo) + "\n      old: " + info);
        Transaction trx = new Transaction();
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();
            Enumeration qr = ProjMonitorServerHelper.getHolders(eo);
            if((VERBOSE || VERBOSE_INFO) && !qr.hasMoreElements()) System.out.println("   no holders, returning...");
            MonitorInfo oldE = MonitorInfo.newMonitorInfo(eo);
            while (qr.hasMoreElements()) {
                ExecutionObject ego= (ExecutionObject)qr.nextElement();
                MonitorInfo newE = MonitorInfo.newMonitorInfo(ego);
                if(VERBOSE || VERBOSE_INFO) System.out.println("   holder is: " + ego.getName() + ", holder info = " + newE + ", state = " + ego.getExecutionState());
                // closed holders are only updated from manually tracked objects
                if (!ProjExecHelper.isManual(eo) && ego.getEndTime() != null) {
                    if(VERBOSE) System.out.println("   * don't propagate to: " + ego.getName() + " (closed)");
                    continue;
                }
                // With null info the isPropagateInfo filter is bypassed and every open holder is
                // recomputed.
                if (info!=null && !isPropagateInfo(ego, eo, info, false)) {
                    if(VERBOSE || VERBOSE_INFO) System.out.println("   * don't propagate to: " + ego.getName() + " (isPropagateInfo == false)");
                    continue;
                }
                
                MonitorInfo newInfo = null;
                // oldE is eo's info read once before the loop. Every proxy holder receives the
                // same snapshot.
                if (ego instanceof ProjectProxy) //proxies take over the info of the propagating object instead of a roll up
                    newInfo = oldE;
                else newInfo = computeInfo(ego, null, false);
                if(VERBOSE || VERBOSE_INFO) System.out.println("   * propagate: holder = " + ego.getName() + "\n      new info = " + newInfo);
                // Unchanged holders are not locked, saved or notified, which also stops the upward
                // recursion.
                if (!newInfo.equals(newE)) {
                    //lock the holder
                    ExecutionObject sm = (ExecutionObject)ProjMgmtServerHelper.lock(ego);
                    // This is taken from the computed info before save and rescheduling, and is
                    // reused for both forced completions.
                    boolean bothSame = ProjMonitorHelper.sameWork(newInfo.getPerformedWork(), newInfo.getTotalWork()); // computed performed work equals total work
                    // prompt the summary complete event
                    if(!sm.getConfiguration().isAllowStateChange() &&
                          (sm instanceof SummaryActivity || sm instanceof ProjectActivity) &&
                        newInfo.getPercentComplete() == 100 && sm.getPercentComplete() < 100)
                    {
                     CompleteSummaryEvent.getSummaryEvent().contribute(sm);
                    }
                    // For proxies the trigger is the propagating object's percent, not the
                    // holder's new info.
                    if(!sm.getConfiguration().isAllowStateChange() && (sm instanceof ProjectProxy) &&
                       (eo.getPercentComplete() == 100) && (sm.getPercentComplete() < 100))  {
                          CompleteSummaryEvent.getSummaryEvent().contribute(sm);
                    }
                    newInfo.setToObject(sm);
                    sm = (ExecutionObject)PersistenceHelper.manager.save(sm);
                    //update associated Deliverable
                    synchDeliverable(sm);
                    // Manual holders are rescheduled only when performed or total work actually
                    // changed.
                    if(ProjExecHelper.isManual(sm)) {
                        double percentOld = newE.getPercentComplete();
                        double percentNew = newInfo.getPercentComplete();
                        if (!ProjMonitorHelper.sameWork(newE.getPerformedWork(), newInfo.getPerformedWork()) ||
                            !ProjMonitorHelper.sameWork(newE.getTotalWork(), newInfo.getTotalWork())) { //something is updated
                            sm = SchedulerHelper.processPerformedWork(sm, newE, newInfo, true);
                        }
                    }
                    //now mark work as completed
                    if (sm instanceof ProjectProxy && ProjExecHelper.isManual((ProjectPlan)((ProjectProxy)sm).getPerformer())
                            && bothSame && sm.getConfiguration().isForceComplete() &&
                            sm.getExecutionState().equals(ProjectState.RUNNING) &&
                            sm.getPlan().getConfiguration().isAllowStateChange())
                        sm.changeState(ProjectState.COMPLETED);
                    if (sm instanceof Milestone && bothSame && sm.getConfiguration().isForceComplete() && sm.getExecutionState().equals(ProjectState.RUNNING))
                        sm.changeState(ProjectState.COMPLETED);
                    //notify roll up
                    ProjMgmtServerHelper.service.processProjMgmtEvent(null, sm, newE);
                    //go upwards
                    propagateChange(sm, newE); //pass the holder's previous info
                }
            }
            //project2 synch
            if (eo instanceof ProjectPlan) propagateToProject2((ProjectPlan)eo);
            // All holder updates and the Project2 sync commit together. Any exception rolls all of
            // them back in the finally block.
            trx.commit();
            trx = null;
        } finally {
            if (trx!=null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        if(VERBOSE || VERBOSE_INFO) System.out.println("   propagateInfo - OUT");
    }

    protected ProjectState getStateToPropagate(Deliverable deliverable, ProjectState newState, ProjectState fromState) throws WTException, WTPropertyVetoException {
        if(VERBOSE) System.out.println("=> ProjMonitorService.getStateToPropagate: " + deliverable.getName() +
            ", current = " + deliverable.getExecutionState() + ", new state = " + newState);
        ProjectState oldState = deliverable.getExecutionState();
        if (oldState.equals(newState)) return null; //same state - nothing to do (optimization)
        // A deliverable finished while its parent was suspended stays COMPLETED when the parent
        // resumes. A parent moving to RUNNING from any other state does reopen it.
        if (fromState.equals(ProjectState.SUSPENDED) && newState.equals(ProjectState.RUNNING) && oldState.equals(ProjectState.COMPLETED))
            return null; //don't propagate running to completed
        // from parent to child
        if (newState.equals(ProjectState.RUNNING)) return ProjectState.RUNNING; //always propagate to RUNNING
        if (newState.equals(ProjectState.SUSPENDED) && oldState.equals(ProjectState.COMPLETED)) return null; //don't suspend completed
        if (newState.equals(ProjectState.SUSPENDED) && oldState.equals(ProjectState.CANCELLED)) return null; //don't suspend cancelled
        // Suspend, complete and cancel are applied only once all non-cancelled holders agree;
        // otherwise null leaves the deliverable as it is.
        if (newState.equals(ProjectState.SUSPENDED) && oldState.equals(ProjectState.RUNNING)) return checkState(deliverable, ProjectState.SUSPENDED);
        if (newState.equals(ProjectState.COMPLETED) && (oldState.equals(ProjectState.RUNNING) || oldState.equals(ProjectState.SUSPENDED))) return checkState(deliverable, ProjectState.COMPLETED);
        if (newState.equals(ProjectState.CANCELLED) && (oldState.equals(ProjectState.RUNNING) || oldState.equals(ProjectState.SUSPENDED))) return checkState(deliverable, ProjectState.CANCELLED);
        // A reset to DEFINED only reopens finished deliverables. Running or suspended ones fall
        // through to null.
        if (newState.equals(ProjectState.DEFINED) && (oldState.equals(ProjectState.COMPLETED) || oldState.equals(ProjectState.CANCELLED))) return ProjectState.DEFINED;
        return null;
    }
    //only propagate the new state to the deliverable if all of its holders that are not cancelled have that state
    private ProjectState checkState(Deliverable del, ProjectState desiredState) throws WTException {
        QueryResult qr = ProjMonitorServerHelper.getHolders(del);
        while (qr.hasMoreElements()) {
            ProjectState s = ((ExecutionObject)qr.nextElement()).getExecutionState();
            // Cancelled holders are ignored. If all holders are cancelled, or there are none, the
            // desired state is returned.
            if (!s.equals(ProjectState.CANCELLED) && !s.equals(desiredState)) return null;
        }
        return desiredState;
    }

    // propagates the deadline directly or, if configured, through the propagation queue
    private void propagateNewDeadline(ExecutionObject eo, Timestamp deadline) throws WTException, WTPropertyVetoException {
        if(VERBOSE) System.out.println("=> ProjMonitorService.propagateNewDeadline: " + eo.getName() + ", deadline = " + deadline);
        // Deliverables hold nothing that inherits a deadline, so neither the direct call nor the
        // queue is used.
        if (eo instanceof Deliverable) {
            if (VERBOSE) System.out.println("   propagateNewDeadline - OUT: deliverable (no dependents)");
            return;
        }
        // Without the queue the recursion runs inside the caller's transaction.
        if (!USE_QUEUE) propagateDeadline(eo, deadline);
        else {
            ProcessingQueue queue = getPropagationQueue();
            Class[] argTypes = {ObjectIdentifier.class, Timestamp.class};
            Object[] args = {getOid(eo), deadline};
            boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                // The queue calls the public static propagateDeadline by this name, so the name,
                // CLASSNAME and argTypes must keep matching its (ObjectIdentifier, Timestamp)
                // signature. Only the oid is queued, and the object is reloaded when the entry
                // runs.
                queue.addEntry(SessionHelper.manager.getAdministrator(), "propagateDeadline", CLASSNAME, argTypes, args);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(enf);
            }
        }
        if(VERBOSE) System.out.println("   propagateNewDeadline - OUT");
    }

    /**
     * This method propagates a new deadline to the deliverables and contained nodes of the object.
     * @param deadline The new deadline.
     */
    public static void propagateDeadline(ObjectIdentifier oid, Timestamp deadline) throws WTException, WTPropertyVetoException {
        ExecutionObject eo = null;
        try {
            eo = (ExecutionObject)PersistenceHelper.manager.refresh(oid);
        } catch (ObjectNoLongerExistsException oe) { //object deleted while on queue
            if(VERBOSE) System.out.println("=> propagateDeadline - OUT (obj. deleted): " + oid + ", deadline = " + deadline);
            return;
        }
        service.propagateDeadline(eo, deadline);
    }

    /**
     * Sets the inherited deadline on the deliverables and contained nodes of the object.  Where an object already
     * has an inherited deadline, it is recomputed from its holders.
     */
    private void propagateDeadline(ExecutionObject eo, Timestamp deadline) throws WTException, WTPropertyVetoException {
        if(VERBOSE) System.out.println("=> ProjMonitorService.propagateDeadline: " + eo.getName() + ", deadline = " + deadline);
        if (eo instanceof Deliverable) {
            if (VERBOSE) System.out.println("   propagateDeadline - OUT: deliverable (no dependents)");
            return; //no deadlines to propagate automatically
        }
        Transaction trx = new Transaction();
        boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            trx.start();
            // With linked deliverables, deliverables receive no inherited deadline from this
            // object.
            if (!eo.getPlan().getConfiguration().isLinkDeliverables()) {
                Enumeration qr = ProjResourceHelper.service.getDeliverables(eo);
                if (!qr.hasMoreElements() && VERBOSE) System.out.println("   " + eo.getName() + " contains no deliverables");
                while (qr.hasMoreElements()) {
                    Deliverable del = (Deliverable)ProjMgmtServerHelper.lock((Deliverable)qr.nextElement());
                    // A deliverable that already has an inherited deadline gets the earliest
                    // deadline among its holders instead of the passed one.
                    if (del.getInheritedDeadline()!=null) deadline = computeInheritedDeadline(del);
                    if (VERBOSE) System.out.println("   propagated " + deadline + " to " + del.getName());
                    del.setInheritedDeadline(deadline);
                    PersistenceHelper.manager.save(del);
                }
            }
            if (eo instanceof WfContainer) {
                Enumeration enum1 = ProjExecHelper.service.getContainedNodes((WfContainer)eo);
                while (enum1.hasMoreElements()) {
                    //lock it
                    ProjectNode node = (ProjectNode)ProjMgmtServerHelper.lock((ProjectNode)enum1.nextElement());
                    if (node.getInheritedDeadline()!=null) deadline = computeInheritedDeadline(node);
                    node.setInheritedDeadline(deadline);
                    PersistenceHelper.manager.save(node);
                    // Recursion continues only where the inherited deadline binds: the node has no
                    // deadline of its own, or its own deadline falls after the inherited one.
                    if (node.getDeadline()==null || ProjMonitorHelper.afterTime(node.getDeadline(), deadline))
                        propagateNewDeadline(node, deadline);
                }
            }
            trx.commit();
            trx = null;
        } finally {
            if (trx!=null) trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(enf);
        }
        if(VERBOSE) System.out.println("   propagateDeadline - OUT");
    }

    private ProjectNode removeViolatedDependencies(ProjectNode pn) throws WTException {
        QueryResult qr = ProjExecHelper.service.getPredecessors(pn);
        Vector v = new Vector();
        while (qr.hasMoreElements()) {
            WfNode wfn = (WfNode)qr.nextElement();
            if (wfn instanceof ProjectNode) {
                ProjectNode pnc = (ProjectNode)wfn;
                // Only incomplete project nodes are collected. Predecessors that are not
                // ProjectNodes are kept.
                if (!pnc.getExecutionState().equals(ProjectState.COMPLETED)) v.add(wfn);
            }
        }
        //only incomplete predecessors are removed
        if (v.size()!=0) {
            if (VERBOSE) System.out.println("   not completed: " + showVector(v));
            // This returns whatever removePredecessors returns, and pn itself when nothing was
            // removed.
            return ProjExecHelper.service.removePredecessors(pn, v);
        }
        return pn;
    }

    /**
     * Returns the earliest own or inherited deadline over all holders, or null if none has one.
     * For holder A (own day 10, inherited day 5) and holder B (own day 8), the result is day 5.
     */
    private Timestamp computeInheritedDeadline(ExecutionObject eo) throws WTException {
        ExecutionObject eo1;
        Enumeration qr = ProjMonitorServerHelper.getHolders(eo);
        Timestamp date = null;
        while (qr.hasMoreElements()) {
            eo1 = (ExecutionObject)qr.nextElement();
            Timestamp deadline = eo1.getDeadline();
            if (deadline!=null && (date==null || ProjMonitorHelper.afterTime(date, deadline)))
                date = deadline;
            if (eo1.getInheritedDeadline()!=null && (date==null || ProjMonitorHelper.afterTime(date, eo1.getInheritedDeadline())))
                date = eo1.getInheritedDeadline();
        }
        return date;
    }
}
