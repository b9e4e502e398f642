package wt.projmgmt.execution;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.project.RoleHolder;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.definer.ProjDefinerHelper;
import wt.projmgmt.definer.ProjDefinerServerHelper;
import wt.projmgmt.definer.ProjectNodeTemplate;
import wt.projmgmt.definer.ProjectPlanTemplate;
import wt.projmgmt.monitor.MonitorInfo;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.ProjMonitorServerHelper;
import wt.projmgmt.monitor.ProjectEventType;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.projmgmt.monitor.monitorResource;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableHolder;
import wt.projmgmt.util.CalendarHelper;
import wt.projmgmt.util.ProjectManagementException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfTemplateObjectReference;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfRequester;

/**
 * Server-side project execution service. Each changing method runs its steps in one Transaction
 * and clears the local reference after commit, so the finally block rolls back only when an
 * exception left the work unfinished.
 */
public class StandardProjExecService extends StandardManager implements ProjExecService, ProjExecServiceSvr, Serializable 
{
  private static final String MONITOR_RESOURCE = monitorResource.class.getName();
  private static final boolean VERBOSE;
  
  /**
   * Replaces a project node with a SummaryActivity that takes over its name, owner, attributes,
   * id, subscriptions, template data and dependencies. A node that is already a SummaryActivity is
   * returned unchanged; a disabled node is rejected.
   */
  public SummaryActivity changeToSummaryActivity(ProjectNode pNode) throws WTException
  {
    if(VERBOSE) System.out.println("=> ProjExec.changeToSummaryActivity: "+pNode.getName()+", id = "+getOid(pNode));
    
    if(!pNode.isEnabled())
    {
      throw new ProjectManagementException(MONITOR_RESOURCE, "55", new Object[]{pNode.getName()});
    }
    if(pNode instanceof SummaryActivity)
    {
      return (SummaryActivity)pNode;
    }

    Transaction transTemp = new Transaction();
    SummaryActivity newActivity = null;
    try
    {
      transTemp.start();
      
      pNode = (ProjectNode)ProjMgmtServerHelper.lock(pNode);
      ProjectPlan plan = pNode.getPlan();
      // Monitor info and the estimated finish are captured before the node is deleted, so the
      // propagation at the end can still use the old node's values.
      MonitorInfo info = MonitorInfo.newMonitorInfo(pNode);
      Timestamp estEndDate = pNode.getEstimatedFinishDate();
      
      newActivity = SummaryActivity.newSummaryActivity(plan);
      newActivity.setName(pNode.getName());
      // new owner
      OwnershipHelper.setOwner( newActivity, OwnershipHelper.getOwner(pNode) );
      // attribute copying
      newActivity = addSummaryActivity(plan, newActivity);
      copyNodeAttributes(pNode, newActivity);
      resetDynamicAttributes(newActivity);
      if(pNode instanceof WfExecutionObject)
      {
        copyWfAttributes((WfExecutionObject)pNode, newActivity);
      }
      // Keeping the old node's id leaves the plan's node numbering unchanged, so no reorderNodeIds
      // call is needed here.
      newActivity.setId(pNode.getId());
      newActivity = (SummaryActivity)copySubscriptions(pNode, (SummaryActivity)PersistenceHelper.manager.save(newActivity));
      ProjectNodeTemplate summaryOrTaskTemplate = (ProjectNodeTemplate)newActivity.getTemplateObject();
      
      // templates
      ProjectNodeTemplate pNodeTemplate = (ProjectNodeTemplate)pNode.getTemplateObject();
      if( pNodeTemplate instanceof WfTemplateObject)
      {
        copyWfTemplateAttributes((WfTemplateObject)pNodeTemplate, (WfTemplateObject)summaryOrTaskTemplate);
        ((WfTemplateObject)summaryOrTaskTemplate).setDuration(new wt.workflow.definer.TimeToElapse(0L));
        summaryOrTaskTemplate = (ProjectNodeTemplate)PersistenceHelper.manager.save(summaryOrTaskTemplate);
        // containments
        summaryOrTaskTemplate = (ProjectNodeTemplate)transferContainment((WfTemplateObject)pNodeTemplate, (WfTemplateObject)summaryOrTaskTemplate);
      }
      // rewired dependencies
      transferDependencies(pNodeTemplate, summaryOrTaskTemplate);
      
      ProjMgmtHelper.service.emitEvent("CONTAINMENT_CHANGE", newActivity, this);
      
      // The old node is deleted only after its template links and containment have moved to the
      // new activity.
      delete(pNode);
      
      ProjMonitorServerHelper.service.propagateChange(newActivity, info);
      SchedulerHelper.propagateFinishDate(newActivity, estEndDate);
      
                                  transTemp.commit();
                                  transTemp = null;
                                  
    }
    finally
    {
      if(transTemp != null) transTemp.rollback();
    }
    
    
    
    if(VERBOSE) System.out.println("   changeToSummaryActivity - OUT: "+getOid(newActivity));
    return newActivity;
  }

  public ProjectPlan createPlan(String title, WTContainerRef ref) throws WTException
  {
    if(VERBOSE) System.out.println("=> ProjExec.createProjectPlan: "+title+", context = "+ref.getName());
    ProjectPlan plan = null;
    Transaction transTemp = new Transaction();
    try
    {
      transTemp.start();
      plan = ProjectPlan.newProjectPlan(ref);
      plan.setName(title);
      ProjectPlanTemplate projPlanTemplate = ProjDefinerHelper.service.createProjectPlanTemplate(plan);
      plan.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference(projPlanTemplate));
      plan.setEventConfiguration(projPlanTemplate.getEventConfiguration());
      plan = (ProjectPlan)PersistenceHelper.manager.save(plan);
      ProjDefinerServerHelper.service.createStartEndConnectors(projPlanTemplate, plan);
      transTemp.commit();
      transTemp = null;
    }
    finally
    {
      if(transTemp != null) transTemp.rollback();
    }
    if(VERBOSE) System.out.println("   createProject - OUT: "+getOid(plan));
    return plan;
  }
  
  public ProjectPlan createProjectPlan(ProjectPlanTemplate planTemplate, RoleHolder planTeam) throws WTException
  {
    // Unlike the other plan creators, this runs without its own transaction and puts the plan in
    // the classic container. A new template is created when none is given.
    ProjectPlan plan = ProjectPlan.newProjectPlan(WTContainerHelper.service.getClassicRef());
    plan.setName("New Plan");
    if(planTemplate == null)
    {
      planTemplate = ProjDefinerHelper.service.createProjectPlanTemplate(plan);
    }
    plan.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference(planTemplate));
    plan = (ProjectPlan)PersistenceHelper.manager.save(plan);
    // Connectors are created only after the plan is saved.
    ProjDefinerServerHelper.service.createStartEndConnectors(planTemplate, plan);
    return plan;
  }
  
  public ProjectPlan createProjectPlan(Project2 project) throws WTException
  {
    if(VERBOSE) System.out.println("=> ProjExec.createProjectPlan: "+project.getName());
    ProjectPlan plan = null;
    
    Transaction transTemp = new Transaction();
    try
    {
      transTemp.start();
      plan = ProjectPlan.newProjectPlan(project);
      plan.setName(project.getName());
      ProjectPlanTemplate projPlanTemplate = ProjDefinerHelper.service.createProjectPlanTemplate(plan);
      plan.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference(projPlanTemplate));
      plan.setEventConfiguration(projPlanTemplate.getEventConfiguration());
      plan = (ProjectPlan)PersistenceHelper.manager.save(plan);
      ProjDefinerServerHelper.service.createStartEndConnectors(projPlanTemplate, plan);
      transTemp.commit();
      transTemp = null;
    }
    
    finally
    {
      if(transTemp != null) transTemp.rollback();
    }
    
    
    if(VERBOSE) System.out.println("   createProject - OUT: "+getOid(plan));
    return plan;
  }
  
   /**
    * Deletes one execution object inside a single transaction. The DELETE access check runs before
    * the transaction starts, so a denial leaves nothing to roll back.
    */
   public void deleteExecutionObject(ExecutionObject obj) throws WTException
   {
     ExecutionObject otherProjNode = null;
     
     if(VERBOSE) System.out.println("=> ProjExecService.deleteExecutionObject: "+obj.getName());
/**
        Check delete access on the object being deleted.
**/
      AccessControlHelper.manager.checkAccess(obj, AccessPermission.DELETE);
      
     // disable caching of contained nodes
                    MethodContext.getContext().put("projmgmt.doNotCacheContainedNodes",Boolean.TRUE);
    Transaction transTemp = new Transaction();
    try
    {
      transTemp.start();
      obj = (ExecutionObject)ProjMgmtServerHelper.lock(obj);
      
      if(obj instanceof SummaryActivity)
      {
        // Children are moved out and connectors removed before the summary itself is deleted.
        reparentNodes((SummaryActivity)obj);
        deleteConnectors((SummaryActivity)obj);
      }
      
      // Deliverables are adopted only when they are not linked to activities.
      if(!obj.getPlan().getConfiguration().isLinkDeliverables() && obj instanceof DeliverableHolder)
      {
        // try to adopt any deliverables
        adoptDeliverables(obj);
      }
      
      // Deletion is propagated while the object still exists; predecessors are rewired and
      // successor connectors adjusted before the delete.
      ProjMonitorServerHelper.service.propagateDeletion(obj);
      
      if(obj instanceof ProjectNode)
      {
        rewirePredecessors((ProjectNode)obj, true);
        adjustSuccessorConnectors((ProjectNode)obj);
        if(obj.getPlan().getConfiguration().isAllowStateChange())
        {
                      completeSummaryAfterDeletion((ProjectNode)obj);
        }
      }
      
      ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OBJECT_DELETION, obj, null);
      delete(obj);
      if(obj instanceof ProjectNode)
      {
        // Renumbering starts from the deleted node's id and runs after the delete.
        reorderNodeIds(obj.getPlan(), ((ProjectNode)obj).getId());
      }
      
      if(otherProjNode != null)
      {
        // delete  the other node
        ProjMonitorServerHelper.service.propagateDeletion(otherProjNode);
        if(otherProjNode instanceof ProjectNode)
        {
          rewirePredecessors((ProjectNode)otherProjNode, true);
          adjustSuccessorConnectors((ProjectNode)otherProjNode);
          if(otherProjNode.getPlan().getConfiguration().isAllowStateChange())
          {
                          completeSummaryAfterDeletion((ProjectNode)otherProjNode);
          }
        }
        ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OBJECT_DELETION, otherProjNode, null);
        delete(otherProjNode);
        if(otherProjNode instanceof ProjectNode)
        {
          reorderNodeIds(otherProjNode.getPlan(), ((ProjectNode)otherProjNode).getId());
        }
      }
      
      transTemp.commit();
      transTemp = null;
    }
    finally
    {
      if(transTemp != null) transTemp.rollback();
    }
    
    if(VERBOSE) System.out.println("   deleteExecutionObject - OUT");
  }
   
   
   
   /**
    * Deletes ProjectNodes and Deliverables of one plan. The plan and the linkDeliverables setting
    * are taken from the first element only. An empty list returns at once, and any other element
    * type throws before the main transaction starts.
    */
   public void deleteObjectList(List objs) throws WTException
  {
    if(VERBOSE) System.out.println("=> deleteObjectList: "+showObjs(objs));
    if(objs.isEmpty()) 
    {
      if(VERBOSE) System.out.println("   deleteObjectList - OUT: empty list");
      return;
    }
    // disable caching of contained nodes
                  MethodContext.getContext().put("projmgmt.doNotCacheContainedNodes",Boolean.TRUE);
    Object obj;
    Deliverable deliv;
    ProjectNode node;
    ProjectPlan plan;
    // get all deliverables to be deleted
    HashSet deliverables = new HashSet();
    // get and sort all nodes to be deleted
    HashSet projectNodeSet = new HashSet();
    // linked deliverables
    boolean linkDeliverables;
    int sz = objs.size();
    plan = ((ExecutionObject)objs.get(0)).getPlan();
    linkDeliverables = plan.getConfiguration().isLinkDeliverables();
    for(int i = 0; i < sz; i++)
    {
      obj = objs.get(i);
      if(obj instanceof ProjectNode)
      {
        projectNodeSet.add(obj);
      }
      else if(obj instanceof Deliverable)
      {
        deliv = (Deliverable)obj;
        deliverables.add(deliv);
        if(linkDeliverables)
        {
          // the linked activity no longer has deliverables
          ProjectActivity activity = deliv.getLinkedActivity();
          if(activity != null)
          {
            // Each linked activity's flag is saved in its own transaction, started and committed
            // before the deletion transaction below.
            Transaction transTemp = new Transaction();
            try
            {
              transTemp.start();
              activity = (ProjectActivity)ProjMgmtServerHelper.lock(activity);
              activity.getConfiguration().setHasDeliverables(false);
              activity = (ProjectActivity)PersistenceHelper.manager.save(activity);
              transTemp.commit();
              transTemp = null;
            }
            finally
            {
              if(transTemp != null) transTemp.rollback();
            }
          }
        }
      }
      else
      {
        throw new WTRuntimeException("Execution class not handled: "+obj.getClass().getName());
      }
    }
                  Transaction transTemp = new Transaction();
    try
    {
      transTemp.start();
      // delete any deliverables first
      for(Iterator deliverableIter = deliverables.iterator(); deliverableIter.hasNext(); )
      {
        Deliverable linkedDeliverable = (Deliverable)deliverableIter.next();
        AccessControlHelper.manager.checkAccess(linkedDeliverable, AccessPermission.DELETE);
        
        linkedDeliverable = (Deliverable)ProjMgmtServerHelper.lock(linkedDeliverable);
        delete(linkedDeliverable);
        ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OBJECT_DELETION, linkedDeliverable, null);
      }

                  // delete the nodes

      List sortedNodes = new ArrayList(projectNodeSet);
      // Nodes are deleted from the end of their natural sort order back to the start.
      Collections.sort(sortedNodes);
      // remove from the end
      int nodeSize = sortedNodes.size();
      for(int i = nodeSize - 1; i >= 0; i--)
      {
        node = (ProjectNode)sortedNodes.get(i);
        if(VERBOSE) System.out.println("   node = "+node.getName());
        // check access
        AccessControlHelper.manager.checkAccess(node, AccessPermission.DELETE);

        node = (ProjectNode)ProjMgmtServerHelper.lock(node);
        if(node instanceof SummaryActivity)
        {
          reparentNodes((SummaryActivity)node);
          deleteConnectors((SummaryActivity)node);
        }
        else if(node instanceof ProjectActivity && !linkDeliverables)
        {
          adoptDeliverables((ProjectActivity)node);
        }

        rewirePredecessors(node, true);
        delete(node);
        ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OBJECT_DELETION, node, null);
      }

      if(!sortedNodes.isEmpty())
      {
        // Renumbering runs once, from the id of the node that sorts first. With nodes sorting as
        // 3, 5 and 7, they are deleted as 7, 5, 3 and renumbering starts at 3.
        reorderNodeIds(plan, ((ProjectNode)sortedNodes.get(0)).getId());
      }
      // Plan values are rolled up after all deletions, and the plan start is then reapplied.
      plan = (ProjectPlan)ProjMonitorHelper.service.rollUpValues(plan);
      SchedulerHelper.changeStart(plan, plan.getTimeToStart());

      transTemp.commit();
      transTemp = null;
    }
    finally
    {
      if(transTemp != null) transTemp.rollback();
    }
    
    if(VERBOSE) System.out.println("   deleteObjectList - OUT");
  }
/**
@see wt.projmgmt.execution.ProjExecService#disableProjectPlan(ProjectPlan)
**/
  public ProjectPlan disableProjectPlan(ProjectPlan plan) throws WTException
  {
    if(VERBOSE) System.out.println("=> disableProjectPlan: "+plan.getName());
    Transaction transTemp = new Transaction();
    try
    {
      transTemp.start();
      plan = (ProjectPlan)ProjMgmtServerHelper.lock(plan);
      // Nodes, work items and deliverables are disabled before the plan's own enabled flag is
      // cleared, all in one transaction.
      disableNodes(plan);
      deleteWorkItems(plan);
      disableDeliverables(plan);
      plan.setEnabled(false);
      plan = (ProjectPlan)PersistenceHelper.manager.save(plan);
      transTemp.commit();
      transTemp = null;
    }
    finally
    {
      if(transTemp != null) transTemp.rollback();
    }
    
    if(VERBOSE) System.out.println("   disableProjectPlan - OUT");
    return plan;
  }

  /**
   * Returns the enabled nodes of a container, sorted. Inside a list_list call on a plan, the
   * plan's node tree is built first and later lookups are answered from it.
   */
  public QueryResult getContainedNodes(WfContainer container) throws WTException
  {
    if(VERBOSE) System.out.println("=> ProjExec.getContainedNodes: container = "+container.getName());
    if(MethodContext.getContext().get("in list_list") != null && container instanceof ProjectPlan
       && MethodContext.getContext().get("projmgm.plantree") == null)
    {
      try
      {
        // build the cached node tree of the plan
        ProjectPlan plan = (ProjectPlan)container;
        getNodeTree(plan);
      }
      catch(WTPropertyVetoException e)
      {
        throw new WTException(e);
      }
    }

    // The cache is skipped while a deletion has set projmgmt.doNotCacheContainedNodes.
    if(MethodContext.getContext().get("projmgm.plantree") != null && MethodContext.getContext().get("projmgmt.doNotCacheContainedNodes") == null)
    {
      HashMap planTree = (HashMap)MethodContext.getContext().get("projmgm.plantree");
      Object persistableObj = container.getPersistInfo().getObjectIdentifier();
      QueryResult containedNodeCachedValue = (QueryResult)planTree.get(persistableObj);
      if(containedNodeCachedValue != null)
      {
        // A copy of the cached vector is returned, so callers cannot change the cached list.
        QueryResult containedNodesClone = new QueryResult( new wt.fc.ObjectVector(   (Vector)containedNodeCachedValue.getObjectVector().getVector().clone()   )  );
        if(VERBOSE) System.out.println("   getContainedNodes - OUT: "+showObjs(containedNodesClone.getObjectVectorIfc().getVector()));
        return containedNodesClone;
      }
      else
      {
        // When a tree is cached, a container missing from it gets an empty result and no database
        // query.
        QueryResult emptyResult = new QueryResult();
        if(VERBOSE) System.out.println("   getContainedNodes - OUT: "+showObjs(emptyResult.getObjectVectorIfc().getVector()));
        return emptyResult;
      }
    }


    QuerySpec qs = new QuerySpec(ProjectNode.class);
    qs.appendWhere(new SearchCondition(WfNode.class, "parentProcessRef.key", "=", getOid(container)), 0);
    // Only return the enabled nodes attached to a container.
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(ProjectNode.class, "enabled", "TRUE"), 0);
    QueryResult qr = PersistenceHelper.manager.find(qs);
    Vector v = qr.getObjectVectorIfc().getVector();
    Collections.sort( v );
    if(VERBOSE) System.out.println("   getContainedNodes - OUT: "+showObjs(v));
    qr = new QueryResult(new wt.fc.ObjectVector(v));
    if(container instanceof SummaryActivity)
    {
      SummaryActivity sa = (SummaryActivity)container;
      // A SummaryActivity keeps the fresh result on itself.
      sa.setContainedNodes(qr);
    }
    return qr;
  }
    
    /**
     * For a Deliverable linked to an activity (when the plan links deliverables), the activity's
     * duration is returned. Inside list_list, computed durations are cached per oid in the method
     * context.
     */
    public TimeToElapse getDuration(ExecutionObject persistable) throws WTException
    {
      if(persistable instanceof Deliverable)
      {
        if(persistable.getPlan().getConfiguration().isLinkDeliverables())
        {
          ProjectActivity linkedActivity = ((Deliverable)persistable).getLinkedActivity();
          if(linkedActivity != null)
          {
            persistable = linkedActivity;
          }
        }
      }
      HashMap list_list = null;
      if(MethodContext.getContext().get("in list_list") != null)
      {
        // reuse durations cached in the method context

        if(MethodContext.getContext().get("list_list_getDuration") != null)
        {
          list_list = (HashMap)MethodContext.getContext().get("list_list_getDuration");
          // Only non-null cached entries count as hits.
          if(list_list.get(getOid(persistable)) != null) return (TimeToElapse)list_list.get(getOid(persistable));
        }
        if(list_list == null)
        {
          list_list = new HashMap();
          MethodContext.getContext().put("list_list_getDuration", list_list);
        }
      }
      if(persistable instanceof Deliverable)
      {
        // Deliverable durations are always computed and never stored on the object.
        TimeToElapse duration = computeDuration(persistable);
        if(list_list != null) list_list.put(getOid(persistable), duration);
        return duration;
      }
      TimeToElapse duration = persistable.getDuration();
      // A missing duration is computed and set on the object; this method does not save it.
      // Durations already present on the object are not put in the cache.
      if(duration == null)
      {
        duration = computeDuration(persistable);
        persistable.setDuration(duration);
        if(list_list != null) list_list.put(getOid(persistable), persistable.getDuration());
      }
      return duration;
    }

    public QueryResult getParentPlans(ProjectPlan plan) throws WTException
    {
      QuerySpec qs = new QuerySpec(ProjectProxy.class);
      qs.appendWhere(new SearchCondition(ProjectProxy.class, "performerRef.key", "=", getOid(plan)), 0);
      QueryResult planInfo = PersistenceHelper.manager.find(qs);

      Vector plans = new Vector();
      // The contains() check removes duplicate plan references and keeps them in first-seen order.
      while (planInfo.hasMoreElements()) {
	ProjectProxy proxy = (ProjectProxy)planInfo.nextElement();
	if (!plans.contains(proxy.getPlanReference()))
	    plans.add(proxy.getPlanReference());
      }
      return new QueryResult(new wt.fc.ObjectVector(plans));
    }

    /**
        Like getDuration, but does not get the duration from the execution object
    **/
    public TimeToElapse getPlannedDuration(ExecutionObject persistable) throws WTException
    {
      // Work items report their own duration directly.
      if(persistable instanceof ProjectWorkItem)
      {
        return ((ProjectWorkItem)persistable).getDuration();
      }
      Timestamp startDate = ProjExecHelper.getStart(persistable);
      Timestamp endDate = persistable.getEstimatedFinishDate();
      // A missing start or finish, or a start later than the finish, gives a zero duration.
      if(startDate == null || endDate == null || ProjMonitorHelper.afterTime(startDate, endDate))
      {
        return new TimeToElapse(0);
      }
      // return planned duration
      return CalendarHelper.calculateDuration(persistable, startDate, endDate);
    }

  /**
   * The first result is kept on the node, and the same QueryResult object is returned on later
   * calls.
   */
  public QueryResult getPredecessors(ProjectNode node) throws WTException
  {
    if(node.getPredecessors() != null) return node.getPredecessors();
    QueryResult qr = getPreds(node);
    node.setPredecessors(qr);
    return qr;
  }

  /**
   * Returns the first enabled node in the plan with the exact name, or null if there is none.
   */
  public ProjectNode getProjectNode(ProjectPlan plan, String name) throws WTException
  {
    if(VERBOSE) System.out.println("=> ProjExec.getProjectNode: plan = "+plan.getName()+", node name = "+name);
    QuerySpec qs = new QuerySpec(ProjectNode.class);
    // Only execute on the enabled nodes.
    qs.appendWhere(new SearchCondition(ProjectNode.class, "enabled",
					   "TRUE"), 0);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(ProjectNode.class, "planReference.key",
					   "=", getOid(plan)), 0);
    QueryResult qr = PersistenceHelper.manager.find(qs);
    ProjectNode node = null;
    while(qr.hasMoreElements())
    {
      node = (ProjectNode)qr.nextElement();
      if(name.equals(node.getName()))
      {
        break;
      }
      // Cleared on each non-matching pass, so the method returns null when the loop ends without a
      // match.
      node = null;
    }
    if(VERBOSE) System.out.println("   getProjectNode - OUT: "+getOid(node));
    return node;
  }
  
  public ProjectNode getProjectNode(ProjectPlan plan, int id) throws WTException
  {
    if(VERBOSE) System.out.println("=> ProjExec.getProjectNode: plan = "+plan.getName()+", node id = "+id);
    QuerySpec qs = new QuerySpec(ProjectNode.class);
    // Only execute on the enabled nodes.
    qs.appendWhere(new SearchCondition(ProjectNode.class, "enabled",
					   "TRUE"), 0);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(ProjectNode.class, "planReference.key",
					   "=", getOid(plan)), 0);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(ProjectNode.class, "id",
					   "=", id), 0);
    QueryResult qr = PersistenceHelper.manager.find(qs);
    ProjectNode node = null;
    // Only the first match for the id is returned; null if no enabled node has it.
    if(qr.hasMoreElements())
    {
      node = (ProjectNode)qr.nextElement();
    }
    if(VERBOSE) System.out.println("   getProjectNode - OUT: "+getOid(node));
    return node;
  }
	
  public QueryResult getProjectNodes(ProjectPlan plan, Class nodeClass, WTUser owner) throws WTException
  {
    return getProjectNodes(plan, nodeClass, owner, new Integer(-1), null);
  }
	
   public QueryResult getProjectPlans() throws WTException
   {
     QuerySpec qs = new QuerySpec(ProjectPlan.class);
    // Only return the enabled plans.
    qs.appendWhere(new SearchCondition(ProjectPlan.class, "enabled",
					   "TRUE"), 0);
    QueryResult qr = PersistenceHelper.manager.find(qs);

     return qr;
   }
	
  public QueryResult getRequesters(ProjectPlan plan) throws WTException
  {
    QueryResult qr = new QueryResult();
    // Access enforcement is turned off only for this query. The previous setting is restored in
    // finally, even when the query throws.
    boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
    try  
    { 
      QuerySpec qs = new QuerySpec(WfRequester.class);
      qs.appendWhere(new SearchCondition(WfRequester.class, "performerRef.key", "=",getOid(plan)),0);
      qr = PersistenceHelper.manager.find(qs);
    }
    finally 
    { 
      SessionServerHelper.manager.setAccessEnforced(enforce); 
    }
    return qr;
  }
	
    
}
