package wt.projmgmt.monitor;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableHolder;
import wt.projmgmt.resource.DeliverableLink;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.util.ProjectManagementException;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfRequester;
import wt.workflow.engine.WfState;
import wt.workflow.work.WfAssignmentState;
import wt.workflow.work.WorkflowHelper;

/**
 * Service that provides methods for doing project monitoring operations such
 * as rolling up status information, synchronizing linked deliverables and task, etc.
 *
 * @see wt.projmgmt.monitor.ProjMonitorService
 */
public class StandardProjMonitorService  extends  StandardManager implements ProjMonitorService,ProjMonitorServiceSvr,Serializable   {
    
    private static final String  CLASSNAME  =  StandardProjMonitorService.class.getName();
    private   ProcessingQueue  projmgmtPropagationQueue ;
    private   static final  int  PROPAGATION_QUEUE_INTERVAL ;
    
    private static final boolean VERBOSE ;
    private static final boolean VERBOSE_INFO ;
    
    
    
    /**
   
   *  get the projmgmtPropagationQueue, creating it if it does not exist yet
     */
    public ProcessingQueue getPropagationQueue()  throws WTException{
        // An existing queue of this name is reused. A new one, with PROPAGATION_QUEUE_INTERVAL, is
        // created only when the lookup returns null.
        if (projmgmtPropagationQueue== null)  {
            projmgmtPropagationQueue = QueueHelper.manager.getQueue("ProjMgmtPropagationQueue");
            if (projmgmtPropagationQueue== null)  {
                projmgmtPropagationQueue= createQueue("ProjMgmtPropagationQueue", PROPAGATION_QUEUE_INTERVAL);
            }
        }
        return  projmgmtPropagationQueue;
    }
    
    
    
    /**
    
   * Roll up this object's time to start based on the current time to start of its contained
   * nodes. This computation will only be performed if the container is not started yet and 
    * its start time is computed.
    * @param obj    The container which is rolling up its earliest start date of its contained nodes.
    * @return  The new WfContainer based on its earliest contained node.
    * @throws WTException
    * @see wt.workflow.engine.WfContainer
    */   
    public WfContainer rollUpTimeToStart(WfContainer obj) throws WTException{
        if (VERBOSE)  { 
        System.out.println("=> rollUpTimeToStart: " + obj.getName() +
                            ", time to start = " + obj.getTimeToStart() +
                           "\n      state = " + obj.getState() +
                           ", is start computed = " + isStartComputed(obj)) ;
        }
        // A container that has started, or whose start time is not computed, is returned
        // unchanged.
        if (!obj.getState().equals(WfState.OPEN_NOT_RUNNING_NOT_STARTED)  ||  !isStartComputed(obj))  {
            if (VERBOSE)  System.out.println("   rollUpTimeToStart - OUT: no change");
            return  obj ;
        }
        
        QueryResult qr = ProjExecHelper.service.getContainedNodes(obj);
        Timestamp earliest = null ;
        ExecutionObject source = null ;
        // The earliest time to start wins, and source records the node that supplied it. With no
        // contained nodes earliest stays null and the container is not changed.
        while (qr.hasMoreElements())  {
            WfExecutionObject node = (WfExecutionObject)qr.nextElement();
            if (earliest == null  ||  ProjMonitorHelper.afterTime(earliest, node.getTimeToStart()))  {
                earliest = node.getTimeToStart() ;
                source = (ExecutionObject)node ;
            }
            if (VERBOSE)
                System.out.println("   node = " + node.getName() + ", earliest = " + earliest + 
                                    ", source = " + (source == null ? "null" : source.getName()));
        }
        if (earliest != null)  {
            obj = (WfContainer)SchedulerHelper.changeTimeToStart((ExecutionObject)obj, source, earliest, 1) ;
        }
        if (VERBOSE)  
            System.out.println("   rollUpTimeToStart - OUT: time to start = " + obj.getTimeToStart());
        return  obj ;
        
    }
    
    
    /**
    
     * Synchronize the information of a linked Deliverable and ProjectActivity. The attributes and duration
     * of the given object are copied to its linked counterpart, which is then saved and its change propagated.
     * Nothing is done unless the plan links deliverables.
     * @param obj The execution object whose information should be sync'd with the linked deliverable
     * @exception WTException
     */
    public void  synchDeliverable (ExecutionObject obj)  throws WTException {
        
        if (!obj.getPlan().getConfiguration().isLinkDeliverables())  {
            return;        // don't do anything
        }
        if (VERBOSE  ||  VERBOSE_INFO)  
        System.out.println("=> synchDeliverable: " + obj.getName() +  ", state = " + obj.getExecutionState());
        
        // Only activities and deliverables are synchronized; any other type, or a missing link,
        // leaves everything unchanged.
        if (obj instanceof ProjectActivity)  {
            ProjectActivity pa = (ProjectActivity)obj ;
            Deliverable d = pa.getLinkedDeliverable() ;
            if (d != null)  {
                // The counterpart is refreshed, and its MonitorInfo is taken before any attribute
                // is copied. propagateChange can then compare the saved old values with the new
                // ones. Saving must come before propagation.
                d = (Deliverable)PersistenceHelper.manager.refresh(d, false, true) ;
                MonitorInfo info = MonitorInfo.newMonitorInfo(d) ;
                setAttributes(pa, d);
                syncDuration(pa, d) ;
                d.getConfiguration().setRollUpPercentComplete(pa.getConfiguration().isRollUpPercentComplete());              
                d = (Deliverable)PersistenceHelper.manager.save(d);
                propagateChange(d, info) ;
                if (VERBOSE  ||  VERBOSE_INFO)  {
                System.out.println("   synchDeliverable - OUT: " + d.getName() + ", new state = " + d.getExecutionState()
                                    + ", new info = " + MonitorInfo.newMonitorInfo(d)) ;
                }
            }
        }
        else  if (obj instanceof Deliverable)  {
            Deliverable d = (Deliverable)obj ;
            ProjectActivity pa = d.getLinkedActivity();
            if (pa != null)  {
                pa = (ProjectActivity)PersistenceHelper.manager.refresh(pa, false, true);
                MonitorInfo info = MonitorInfo.newMonitorInfo(pa) ;
                setAttributes(d, pa);
                // This direction also propagates the finish date. It then completes the activity
                // when the plan allows state changes, the activity is running, and its total and
                // performed work match.
                syncDuration(d, pa, true) ;

                pa.getConfiguration().setRollUpPercentComplete(d.getConfiguration().isRollUpPercentComplete()) ;                 
                pa = (ProjectActivity)PersistenceHelper.manager.save(pa) ;
                propagateChange(pa, info);           
                SchedulerHelper.propagateFinishDate(pa, null);
                if (pa.getPlan().getConfiguration().isAllowStateChange()  &&  
                    pa.getExecutionState().equals(ProjectState.RUNNING)  &&
                    ProjMonitorHelper.sameWork(pa.getTotalWork(), pa.getPerformedWork()))  {
                    pa = (ProjectActivity)changeExecutionState(pa, ProjectState.COMPLETED) ;
                }
                if (VERBOSE  ||  VERBOSE_INFO)  {
                System.out.println("   synchDeliverable - OUT: " + pa.getName() +  ", new info = " + MonitorInfo.newMonitorInfo(pa)) ;
                }
            }
        }
    }
    
    



    private  ExecutionObject  completeExecObject (ExecutionObject eo)  throws WTException {
       if (VERBOSE)  System.out.println("=> completeExecObject: " + eo.getName()) ;
        eo.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
       // save before the state change
       eo = (ExecutionObject)PersistenceHelper.manager.save(eo) ;
       eo = eo.changeState(ProjectState.COMPLETED) ;     
       if (eo instanceof  ProjectWorkItem  )  {       
           WTPrincipalReference wtprincipalreference= WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()); 
           WorkflowHelper.service.workComplete((ProjectWorkItem)eo,wtprincipalreference,  new Vector());   
           // This flag goes into the method context only for work items, so later code in the same
           // call can read it.
           MethodContext.getContext().put("usePlanConfiForFinishDtRollup",Boolean.TRUE); 
       }        
       else  if (eo instanceof ProjectActivity)  {
           ProjectPlan plan = eo.getPlan();
           // An activity's work items are completed only when its plan both allows state changes
           // and creates tasks. A deliverable checks its own configuration flags instead, and
           // needs a linked activity.
           if (plan.getConfiguration().isAllowStateChange()  &&  plan.getConfiguration().isCreateTask())  {
               markWorkItemsComplete((ProjectActivity)eo) ;
           }

       }
       else  if (eo instanceof Deliverable  &&
                 eo.getConfiguration().isAllowStateChange()  &&
                 eo.getConfiguration().isCreateTask()  &&                   
                 eo.getConfiguration().isLinkDeliverables() 
        )  {
            ProjectActivity pa = ((Deliverable)eo).getLinkedActivity();
            if (pa != null)  {
                markWorkItemsComplete(pa) ;          
            }
       }

       if (VERBOSE)  System.out.println("   completeExecObject - OUT: " + MonitorInfo.newMonitorInfo(eo));
       return   eo;
    
    }
    
    
    
    
    private void markWorkItemsComplete(ProjectActivity pa)  throws WTException   {  
        if (VERBOSE)  System.out.println("=> markWorkItemsComplete for activity [" + pa.getName() + "]");
        QueryResult qr = ProjExecHelper.service.getWorkItems(pa, null) ;
        Vector empty = new Vector() ;

        // All work items are completed in one transaction. The handle is set to null only after
        // commit, so an exception from any save or workComplete rolls back every item done so far.
        Transaction trans = new Transaction();

        try    {
        trans.start() ;
    
        while (qr.hasMoreElements())  {
            ProjectWorkItem workItem = (ProjectWorkItem)qr.nextElement() ;
            // Items that are already completed are left alone. The others get 100 percent, an
            // estimated finish equal to their end time, and are saved before workComplete runs.
            // They are completed as the activity's owner, not as the session user.
            if (!workItem.getStatus().equals(WfAssignmentState.COMPLETED))  {               
                workItem.setPercentComplete(100);
                workItem.setEstimatedFinishDate(workItem.getEndTime()) ;                                               
                workItem= (ProjectWorkItem)PersistenceHelper.manager.save(workItem);
                 WorkflowHelper.service.workComplete(workItem, pa.getOwnership().getOwner(), empty);
            }
            if (VERBOSE)  System.out.println ("  Done with workItem [" + workItem + "] now in state [" + workItem.getStatus()+ "]");

        
        }
        trans.commit() ;
        trans = null ;
        }
        finally  {
            if (trans != null)  trans.rollback() ;
        }
        if (VERBOSE)  System.out.println("<= markWorkItemsComplete for activity [" + pa.getName() + "]");
        
    }
    


    
    
    /**
     * Every work item of the activity is deleted, one delete call each.
     */
    private void removeWorkItems(ProjectActivity pa)  throws WTException   {  
        QueryResult qr = ProjExecHelper.service.getWorkItems(pa, null) ;
    
        while (qr.hasMoreElements())  {
            ProjectWorkItem workItem = (ProjectWorkItem)qr.nextElement() ;
            PersistenceHelper.manager.delete(workItem) ;
        }
        
    }
    
    
    
    
        /**
         * For activities this is true only when the plan links or rolls up deliverables. Every
         * other type always returns true.
         */
        private boolean isUnoverride (ExecutionObject eo)  throws WTException  {
        if (eo instanceof ProjectActivity)  {            
            ProjectPlan obj = eo.getPlan() ;
            if  (obj.getConfiguration().isLinkDeliverables()  ||  obj.getConfiguration().isRollUpDeliverables())  
             return  true ;
            else
             return false ;
        }
        else   
        return  true ;
    }
    
    
    
        /**
         * Turns on the status, percent, work and finish date roll ups. For workflow objects it
         * also marks the start as computed. The object is returned without being saved.
         */
        private ExecutionObject unoverride (ExecutionObject eo)  {
        if (VERBOSE)  System.out.println("=> unoverride: " + showFlags(eo));
        eo.getConfiguration().setRollUpStatus(true);
        eo.getConfiguration().setRollUpPercentComplete(true);
        eo.getConfiguration().setRollUpWork(true);
        eo.getConfiguration().setRollUpFinishDate(true) ; 
        if ( eo instanceof WfExecutionObject)
            ((WfExecutionObject)eo).getEventConfiguration().setStartComputed(true);
        if (VERBOSE)  System.out.println("   unoverride - OUT:" + showFlags(eo));
        return  eo ;
    }
    
    
    

        /**
         * Lists only the status, percent and finish flags, for verbose output.
         */
        private String showFlags (ExecutionObject eo)  {
        StringBuffer buf = new StringBuffer() ;
        buf.append("status = " + eo.getConfiguration().isRollUpStatus());
        buf.append(", percent = " + eo.getConfiguration().isRollUpPercentComplete());
        buf.append(", finish = " + eo.getConfiguration().isRollUpFinishDate());
        return  buf.toString();
    }
    
    
    
     /**
      * The queue calls "workComplete" on this class by name, so a method with exactly the
      * parameter types ObjectIdentifier, WTPrincipalReference and Vector must stay in this class.
      * The work item is passed by its OID.
      */
     private void queueWorkComplete(ProjectWorkItem pwi, WTPrincipalReference  wtpr,  Vector empty)
    throws WTException
    {
        ProcessingQueue propagationQueue = getPropagationQueue();
        Class[] cArgs = new Class[]  {ObjectIdentifier.class, WTPrincipalReference.class,
                                     Vector.class} ;
        Object[] oArgs =  new Object[] {getOid(pwi), wtpr,empty} ;
        // Access enforcement is off only while the entry is added. The finally block restores the
        // caller's earlier setting, so an enclosing caller that had it off keeps it off.
        boolean oldVal = SessionServerHelper.manager.setAccessEnforced(false) ;
        try  {
               propagationQueue.addEntry(SessionHelper.manager.getAdministrator(), "workComplete",
                                        StandardProjMonitorService.CLASSNAME, cArgs, oArgs) ;
        }
        finally  {
               SessionServerHelper.manager.setAccessEnforced(oldVal) ;
        }
    }   
    
        private void checkClosedAccess (ExecutionObject eo)  throws WTException  {
        // The session principal must be a WTUser, or this cast fails. A user who is not a manager
        // of the plan gets an exception with message key 37.
        WTUser wtuser=(WTUser)SessionHelper.manager.getPrincipal();  
        if (!isManager(eo.getPlan(), wtuser))  {
            Object[]   objs = new Object[] {eo.getName()} ;
            throw new ProjectManagementException("wt.projmgmt.monitor.monitorResource", "37", objs) ;
        }    
    }

    
    /**
     * True when the plan is manual (no automatic state change) or the object is running.
     * isAutoAndNotRunning returns exactly the opposite.
     */
    private static boolean  isManualOrRunning (ExecutionObject eo)  throws WTException {
        if (eo.getPlan().getConfiguration().isAllowStateChange()  &&  
        !eo.getExecutionState().equals(ProjectState.RUNNING))  {
            return  false ;
        }   
        else
            return  true;
    }

             
    /**
     * Completion in a manual plan is judged by percent complete reaching 100, not by execution
     * state.
     */
    private static  boolean isManualAndCompleted(ExecutionObject eo)  throws WTException   {
        if (!eo.getPlan().getConfiguration().isAllowStateChange()  &&  
        eo.getPercentComplete() >= 100)  {
            return true ;
        }
        else
            return false ;
      
    }
    
        private static  boolean isAutoAndNotRunning(ExecutionObject eo)  throws WTException   {
        if (eo.getPlan().getConfiguration().isAllowStateChange()  &&  
        !eo.getExecutionState().equals(ProjectState.RUNNING))  {
            return true ;
        }
        else
            return false ;
      
    }



    
       /**
        * Manual plans always pass. Plans that allow state changes require the object to be
        * running, or an exception with message key 38 is thrown.
        */
       private void checkManualOrRunning (ExecutionObject eo)  throws WTException  {
        if (!eo.getPlan().getConfiguration().isAllowStateChange())
            return ;       // done
        if (!eo.getExecutionState().equals(ProjectState.RUNNING))  {
            Object[]   objs = new Object[] {eo.getName()};
            throw new ProjectManagementException("wt.projmgmt.monitor.monitorResource", "38", objs);
        }  
    }
    
    
    
       private void checkEnabledNotClosed(ExecutionObject eo) throws WTException  {
        ProjMonitorServerHelper.checkEnabled(eo) ;
        ProjMonitorServerHelper.checkNotClosed(eo) ;
    }
    
    
    /**
     * Throws for plans that allow state changes, after the enabled check.
     */
    private void  checkEnabledManual (ExecutionObject eo)  throws WTException, WTRuntimeException  {
        ProjMonitorServerHelper.checkEnabled(eo) ;
        if (eo.getPlan().getConfiguration().isAllowStateChange())
        throw   new WTRuntimeException("Operation only allowed in manual mode"); 
    }
    
    private void checkEnabledRunning(ExecutionObject eo) throws WTException  {
        ProjMonitorServerHelper.checkEnabled(eo) ;
        ProjMonitorServerHelper.checkRunning(eo) ;
    }

    
    
    
    /**
     * Returns the objects affected by removing eo. Only deliverable links are actually deleted;
     * for plans the requesters are just collected. Any other type throws.
     */
    private QueryResult  deleteHolderLinks(ExecutionObject eo)  throws WTException {
        if  (VERBOSE)  System.out.println("=> ProjMonitor.deleteLinks: " + eo.getName());
        //  delete the deliverable links of this object and collect the holders and parents
        //  that are affected
        Vector links = new Vector() ;
        if (eo instanceof  Deliverable)  {
            Deliverable d = (Deliverable)eo ;
            Enumeration e = PersistenceHelper.manager.navigate(d, "holder", DeliverableLink.class, false) ;           
            while (e.hasMoreElements())  {
                DeliverableLink link = (DeliverableLink)e.nextElement() ;
                DeliverableHolder holder = link.getHolder() ;
                if  (VERBOSE)  System.out.println("   deleting: " + getOid(link)) ;
                PersistenceHelper.manager.delete(link) ;
                // Remaining deliverables are counted after the link is deleted, so the removed
                // deliverable no longer keeps hasDeliverables set. A holder linked more than once
                // is added once per link.
                if  (holder instanceof ExecutionObject  &&  
                     !((Enumeration)ProjResourceHelper.service.getDeliverables((ExecutionObject)holder)).hasMoreElements())  {
                    ((ExecutionObject)holder).getConfiguration().setHasDeliverables(false);
                    holder = (DeliverableHolder)PersistenceHelper.manager.save(holder) ;
                }
                links.add(holder) ;
            }
            if  (d.isProjectDeliverable())  {
                links.add(d.getPlan()) ;
            }
        }
        else   if (eo instanceof ProjectWorkItem)  {
            links.add(((ProjectWorkItem)eo).getSource().getObject());
        }
        else if (eo instanceof ProjectNode)  {
            WfContainer container = (WfContainer)((WfNode)eo).getParentProcessRef().getObject() ;
            // The parent is affected only when it is a summary activity. The plan is added for
            // every node except a summary activity.
            if (container instanceof SummaryActivity)  {
                links.add(container) ;
            }
            if (!(eo instanceof SummaryActivity))  {
                links.add(((ProjectNode)eo).getPlan()) ;
            }
        }
        else if (eo instanceof ProjectPlan)   {
           // collect the plan's requesters
           Enumeration e = ProjExecHelper.service.getRequesters((ProjectPlan)eo);    
           while  (e.hasMoreElements())  {
               WfRequester r = (WfRequester)e.nextElement() ;
               if  (VERBOSE)  System.out.println("   requester = " + getOid(r));
               links.add(r);
           }
        }
        else   {
            throw new WTRuntimeException("...getHolderLinks: class not handled: " +  eo.getClass().getName());
        }
        if  (VERBOSE)  System.out.println("   deleteLinks - OUT: " + showVector(links));
        return  new QueryResult(new ObjectVector(links)) ;   
    }
    
    
    
    
    /**

     * Test whether propagation to parent is needed. Take into account roll up information and whether removal
     * or change set. If false,  no propagation can occur.
     * @return true if propagating the information to its parent is needed
     */
    private boolean isPropagateInfo (ExecutionObject to, ExecutionObject source, MonitorInfo oldInfo,  boolean removal) throws WTException {
        
        if (VERBOSE)  System.out.println("=> isPropagateInfo: " + 
        " roll ups: status = " + to.getConfiguration().isRollUpStatus() +
        ", percent = " + to.getConfiguration().isRollUpPercentComplete() +
        ", finish = " + to.getConfiguration().isRollUpFinishDate() + 
        ", work = " + to.getConfiguration().isRollUpWork() +
        ", cost = " + to.getConfiguration().isRollUpCost() + 
        "\n      to  : " + to.getName() + ", info = " + MonitorInfo.newMonitorInfo(to) +
        "\n      from: " + source.getName() + ", info = "+ MonitorInfo.newMonitorInfo(source) + 
        ", is removal = " + removal +
        "\n      old : " + oldInfo);
        MonitorInfo info = MonitorInfo.newMonitorInfo(source) ;
        
        
        // Status is checked before the addComponentWork gate, so a status change can propagate
        // even when component work is not added. On removal the parent propagates when its health
        // still equals the old health, since that status may have come from the removed source.
        if (to.getConfiguration().isRollUpStatus())  {
        // only if this property enabled should we take action
            ProjectHealthStatus healthStatus = to.getHealthStatus();
            ProjectHealthStatus oldHealth = oldInfo.getExecStatus() ;
            if  (removal  &&  equals(healthStatus, oldHealth))  {
                if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (status)");
                return  true ;
            }       
            else if (!removal  &&  
                     info.getExecStatus() !=  null &&
                     !equals(info.getExecStatus(), oldHealth)  &&
                     (healthStatus.equals(oldHealth)  ||
                      ProjectHealthStatus.betterThan(healthStatus,info.getExecStatus())))
            {
                if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (status)");
                return  true ;
            }
        }
        
        
        // Once this returns false, percent complete, work and cost changes never propagate,
        // whatever their roll up flags say.
        if (!addComponentWork(to, source))  {
            if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: false (don't add component work)");
            return  false ;
        }
        
        if (to.getConfiguration().isRollUpPercentComplete())  {
            // only if this property enabled should we take action
            if (removal)  {
                if (to.getPercentComplete() != oldInfo.getPercentComplete())  {
                    // old info was percent complete from source being removed
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (percent complete)");
                    return   true;
                }
            }
            else  {
                if (info.getPercentComplete() != oldInfo.getPercentComplete())  {
                    // use current computed info from source. old info was what we had before the change
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (percent complete)");
                    return  true ;
                }
                else  if (info.getPerformedWork() !=  oldInfo.getPerformedWork())  {
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (performed work)");
                    return  true ;
                }
        }
        }

        if (to.getConfiguration().isRollUpWork())  {
            // only if this property enabled should we take action
            if (info == null)  {
                if  (!to.getTotalWork().equals(oldInfo.getTotalWork()))  {
                    // work element has changed its total work
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (total work)");
                    return  true ;
                }  
            }
            else  if (!info.getTotalWork().equals(oldInfo.getTotalWork()))   {                   
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (total work)");
                    return  true ;
            }
        }
        if (to.getConfiguration().isRollUpCost())  {
            // only if this property enabled should we take action
            if (removal)  {
                if  (!to.getTotalWorkCost().equals(oldInfo.getTotalWorkCost()))  {
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (total work cost)");
                    return  true ;
                }
            }
            else {
                if  (!info.getTotalWorkCost().equals(oldInfo.getTotalWorkCost()))  {
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (total work cost)");
                    return  true ;
                }
                else  if  (!info.getCurrentWorkCost().equals(oldInfo.getCurrentWorkCost()))  {
                    if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: true (current work cost)");
                    return  true ;
                }
            }
        }
        if (VERBOSE)  System.out.println("   isPropagateInfo - OUT: false");
        return  false ;
    }
    

    
    

}
