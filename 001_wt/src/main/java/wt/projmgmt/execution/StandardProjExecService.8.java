package wt.projmgmt.execution;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectSetVector;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.method.MethodContext;
import wt.notify.NotificationHelper;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.pds.InflateSpec;
import wt.pds.ObjectVectorOidArray;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.definer.MilestoneTemplate;
import wt.projmgmt.definer.ProjDefinerServerHelper;
import wt.projmgmt.definer.ProjectActivityTemplate;
import wt.projmgmt.definer.ProjectProxyTemplate;
import wt.projmgmt.definer.SummaryActivityTemplate;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.ProjMonitorServerHelper;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.projmgmt.monitor.monitorResource;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjectResource;
import wt.projmgmt.resource.ResourceAssignmentLink;
import wt.projmgmt.util.ProjectManagementException;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfConnectorType;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.forum.ForumUtil;

/**
 * Implementation for ProjExecService and ProjExecServiceSvr.
 *
 * @see ProjExecService
 * @see ProjExecServiceSvr
 */
public class StandardProjExecService extends StandardManager
    implements ProjExecService, ProjExecServiceSvr, Serializable {

  /**
   * This is the resource bundle used to look up the message keys of the exceptions thrown below.
   */
  private static final String MONITOR_RESOURCE = monitorResource.class.getName();
  private static final boolean VERBOSE;

  public QueryResult addToSummary( SummaryActivity activity, Vector nodes, boolean reorder )
      throws WTException {
    if (VERBOSE) {
      System.out.println("=> ProjExec.addToSummary: " + activity.getName() +
          ", nodes = " + showObjs(nodes) + ", reorder = " + reorder);
    }

    // The membership snapshot is taken before the activity's contained nodes are set to null.
    // Every test below therefore checks against the list as it was on entry, not against nodes
    // added during this loop.
    Vector containedNodes = getContainedNodes(activity).getObjectVectorIfc().getVector();
    activity.setContainedNodes(null);

    Transaction trx = new Transaction();

    try {
      trx.start();
      Vector ids = new Vector();
      int n = nodes.size();

      for (int i = 0; i < n; i++) {
        ProjectNode node = (ProjectNode) nodes.elementAt(i);

        // Nodes already in the summary are skipped silently. The returned result still lists every
        // node that was passed in.
        if (!isInVector(containedNodes, node)) {
          node = (ProjectNode) ProjMgmtServerHelper.lock(node);

          // A completed or cancelled node cannot be moved. The exception rolls back the whole
          // batch, including nodes already moved in earlier iterations.
          if (node.getExecutionState().equals(ProjectState.COMPLETED) ||
              node.getExecutionState().equals(ProjectState.CANCELLED)) {
            Object params[] = {node.getName()};
            throw new ProjectManagementException(MONITOR_RESOURCE, "37", params);
          }
          else if (activity.getExecutionState().equals(ProjectState.DEFINED) &&
              !node.getExecutionState().equals(ProjectState.DEFINED)) {
            Object params[] = {node.getName(), activity.getName()};
            throw new ProjectManagementException(MONITOR_RESOURCE, "47", params);
          }

          if (VERBOSE) {
            System.out.println("      node: " + node.getName() + ", id = " + node.getId());
          }

          // A summary may not be placed under the activity whenever contains reports the activity
          // inside it, because that would create a containment cycle.
          if (node instanceof SummaryActivity && contains((SummaryActivity) node, activity)) {
            throw new ProjectManagementException("wt.projmgmt.execution.executionResource", "3", null);
          }

          checkForDependency(activity, node);

          if (reorder) {
            moveAfter(node.getPlan(), node, activity, ids);
          }

          // The node is reloaded after locking and the optional reorder, so that removeNode and
          // addNode work on its current persisted state.
          node = (ProjectNode) PersistenceHelper.manager.refresh(node);
          // Order matters here: the removal is propagated from the old position first, then the
          // node is detached and attached under the summary.
          ProjMonitorServerHelper.service.propagateRemoval(node);
          node = ProjDefinerServerHelper.service.removeNode(node);
          node = ProjDefinerServerHelper.service.addNode(node, activity);

          // A node that already has a start time keeps it, and only its finish date is propagated.
          // Otherwise it starts at its own time to start, unless its start is computed or the
          // summary's time is later. For example, a node due at T with a summary due at a later T2
          // starts at T2.
          if (node.getStartTime() != null) {
            SchedulerHelper.propagateFinishDate(node, null);
          }
          else {
            Timestamp time = getTimeToStart(node);
            if (isStartComputed(node) ||
                ProjMonitorHelper.afterTime(activity.getTimeToStart(), time)) {
              time = activity.getTimeToStart();
            }
            SchedulerHelper.changeTimeToStart(node, null, time, 2);
          }

          ProjMonitorServerHelper.service.propagateChange(node, null);

          if (VERBOSE) {
            System.out.println("      summary's state = " + activity.getExecutionState() +
                ", node's state = " + node.getExecutionState());
          }

          // A running node that joins a suspended summary is suspended too, so it matches its new
          // parent.
          if (activity.getExecutionState().equals(ProjectState.SUSPENDED) &&
              node.getExecutionState().equals(ProjectState.RUNNING)) {
            ProjMonitorHelper.service.changeExecutionState(node, ProjectState.SUSPENDED);
          }

          ProjMgmtHelper.service.emitEvent("CONTAINMENT_CHANGE", node, this);
        }
      }
      // Id changes from all reorders are collected and sent as one event, and only when there is
      // at least one.
      if (ids.size() > 0) {
        ProjMgmtHelper.service.emitEvent("NODE_ID_CHANGE", ids, this);
      }
      trx.commit();
      // Clearing trx after the commit stops the finally block from rolling back. Any exception
      // before this point undoes every change in the batch.
      trx = null;
      if (VERBOSE) {
        System.out.println("   addToSummary - OUT");
      }
      return new QueryResult(new ObjectVector(nodes));
    } finally {
      if (trx != null) {
        trx.rollback();
      }
    }
  }

  protected QueryResult removeFromSummary( SummaryActivity parent, Vector nodes, boolean reorder )
      throws WTException {
    if (VERBOSE) {
      System.out.println("=> ProjExec.removeFromSummary: " + parent.getName() + ", nodes = " +
          showObjs(nodes));
    }

    Vector containedNodes = getContainedNodes(parent).getObjectVectorIfc().getVector();

    Transaction trx = new Transaction();

    try {
      trx.start();
      Vector ids = new Vector();
      int n = nodes.size();

      // Nodes are processed from last to first.
      for (int i = n - 1; i >= 0; i--) {
        ProjectNode node = (ProjectNode) nodes.elementAt(i);

        // Nodes that are not in this summary are skipped, with no error.
        if (isInVector(containedNodes, node)) {
          node = (ProjectNode) ProjMgmtServerHelper.lock(node);
          // A node taken out of a summary is placed in the summary's own parent, so it moves up
          // exactly one level.
          WfContainer newParent = (WfContainer) parent.getParentProcessRef().getObject();

          if (node.getExecutionState().equals(ProjectState.COMPLETED) ||
              node.getExecutionState().equals(ProjectState.CANCELLED)) {
            Object params[] = {node.getName()};
            throw new ProjectManagementException(MONITOR_RESOURCE, "37", params);
          }

          if (VERBOSE) {
            System.out.println("   node = " + node.getName() + ", id = " + node.getId());
          }

          if (reorder) {
            moveAfter(node.getPlan(), node, parent, ids);
          }

          node = (ProjectNode) PersistenceHelper.manager.refresh(node);
          ProjMonitorServerHelper.service.propagateRemoval(node);
          node = ProjDefinerServerHelper.service.removeNode(node);
          node = ProjDefinerServerHelper.service.addNode(node, newParent);

          // Unlike addToSummary, the time to start is always reset to the new parent's time to
          // start, even for a node that has already started.
          SchedulerHelper.changeTimeToStart(node, null, newParent.getTimeToStart(), 0);

          ProjMgmtHelper.service.emitEvent("CONTAINMENT_CHANGE", node, this);
        }
      }

      if (ids.size() > 0) {
        ProjMgmtHelper.service.emitEvent("NODE_ID_CHANGE", ids, this);
      }

      trx.commit();
      trx = null;

      if (VERBOSE) {
        System.out.println("   removeFromSummary - OUT");
      }

      return new QueryResult(new ObjectVector(nodes));
    } finally {
      if (trx != null) {
        trx.rollback();
      }
    }
  }

  /**
   * Returns query results representing all predecessors of the specified node.
   * Each element of the query results is a predecessor, which is either a WfConnector,
   * ProjectActivity, Milestone, ProjectProxy, or SummaryActivity.
   *
   * @param node IN node for which to find predecessors
   * @return query result of predecessors
   */
  private QueryResult getPreds( ProjectNode node ) throws WTException {
    // Predecessors are found through the node's in-connector. The search goes from its template,
    // via NodeTemplateLink, to the runtime objects built from the linked templates.
    ObjectIdentifier objid = (ObjectIdentifier) node.getInConnectorRef().getKey();
    CompoundQuerySpec qs = new CompoundQuerySpec();
    try {
      // UNION_ALL keeps duplicate rows. Each component selects only a class name and an id, and
      // these are inflated into full objects below.
      qs.setSetOperator(SetOperator.UNION_ALL);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }

    qs.addComponent(getPredQS(objid, WfConnectorTemplate.class, WfConnector.class));
    qs.addComponent(getPredQS(objid, ProjectActivityTemplate.class, ProjectActivity.class));
    qs.addComponent(getPredQS(objid, MilestoneTemplate.class, Milestone.class));
    qs.addComponent(getPredQS(objid, ProjectProxyTemplate.class, ProjectProxy.class));
    qs.addComponent(getPredQS(objid, SummaryActivityTemplate.class, SummaryActivity.class));

    QueryResult result = PersistenceHelper.manager.find(qs);

    // Inflate the selected oids into full objects
    InflateSpec inf_spec = null;
    try {
      // The union returns bare identifiers, so a second find loads the complete objects.
      inf_spec = new InflateSpec(new ObjectVectorOidArray((ObjectSetVector)result.getObjectVectorIfc(), 1));
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    result = PersistenceHelper.manager.find(inf_spec);

    return result;
  }

  private QuerySpec getPredQS( ObjectIdentifier objid, Class templateClass, Class targetClass )
      throws WTException {

    QuerySpec qs = new QuerySpec();
    int index_conn = qs.appendClassList(WfConnector.class, false);
    int index_conn_temp = qs.appendClassList(WfConnectorTemplate.class, false);
    int index_temp = qs.appendClassList(templateClass, false);
    int index_link = qs.appendClassList(NodeTemplateLink.class, false);
    int index_target = qs.appendClassList(targetClass, false);
    qs.appendSelect(new ClassAttribute(targetClass,
        "thePersistInfo.theObjectIdentifier.classname"), index_target, false);
    qs.appendSelect(new ClassAttribute(targetClass,
        "thePersistInfo.theObjectIdentifier.id"), index_target, false);
    // Join chain: this connector, its connector template (role B of the link), the linked node
    // template (role A), and the runtime object created from that template.
    qs.appendWhere(
        new SearchCondition(WfConnector.class, "thePersistInfo.theObjectIdentifier",
            "=", objid), index_conn);
    qs.appendAnd();
    qs.appendWhere(
        new SearchCondition(WfConnector.class, "template.key.id", WfConnectorTemplate.class,
            "thePersistInfo.theObjectIdentifier.id"), index_conn, index_conn_temp);
    qs.appendAnd();
    qs.appendWhere(
        new SearchCondition(WfConnectorTemplate.class, "thePersistInfo.theObjectIdentifier.id",
            NodeTemplateLink.class, "roleBObjectRef.key.id"), index_conn_temp, index_link);
    qs.appendAnd();
    qs.appendWhere(
        new SearchCondition(templateClass, "thePersistInfo.theObjectIdentifier.id",
            NodeTemplateLink.class, "roleAObjectRef.key.id"), index_temp, index_link);
    qs.appendAnd();
    qs.appendWhere(
        new SearchCondition(templateClass, "thePersistInfo.theObjectIdentifier.id", targetClass,
            "template.key.id"), index_temp, index_target);
    // Only ProjectNode targets have an enabled flag. Connectors are returned without that filter.
    if (ProjectNode.class.isAssignableFrom(targetClass)) {
      qs.appendAnd();
      qs.appendWhere(
          new SearchCondition(targetClass, "enabled", "TRUE"),
          index_target);
    }
    return qs;
  }

  /**
   * Returns query results representing all successors of the specified node.
   * Each element of the query results is a WfConnector, ProjectActivity, Milestone,
   * ProjectProxy, or SummaryActivity.
   *
   * @param node IN node for which to find successors
   * @return query result of successors
   */
  private QueryResult getSuccs( ProjectNode node ) throws WTException {
    CompoundQuerySpec qs = new CompoundQuerySpec();
    try {
      qs.setSetOperator(SetOperator.UNION_ALL);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }

    qs.addComponent(getSuccQS(node, WfConnector.class));
    qs.addComponent(getSuccQS(node, ProjectActivity.class));
    qs.addComponent(getSuccQS(node, Milestone.class));
    qs.addComponent(getSuccQS(node, ProjectProxy.class));
    qs.addComponent(getSuccQS(node, SummaryActivity.class));

    QueryResult result = PersistenceHelper.manager.find(qs);

    // Inflate the selected oids into full objects
    InflateSpec inf_spec = null;
    try {
      inf_spec = new InflateSpec(new ObjectVectorOidArray((ObjectSetVector)result.getObjectVectorIfc(), 1));
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    result = PersistenceHelper.manager.find(inf_spec);

    return result;
  }

  private QuerySpec getSuccQS( ProjectNode node, Class targetClass )
      throws WTException {

    Class templateClass = getTemplateClass(node);
    // Project node targets are reached through a connector, and only nodes whose in-connector is
    // that connector are kept. When the target is WfConnector itself, only END connectors are
    // returned.
    boolean noConnector = ProjectNode.class.isAssignableFrom(targetClass);

    QuerySpec qs = new QuerySpec();
    int index_temp = qs.appendClassList(templateClass, false);
    int index_conn_temp = qs.appendClassList(WfConnectorTemplate.class, false);
    int index_link = qs.appendClassList(NodeTemplateLink.class, false);
    int index_conn = qs.appendClassList(WfConnector.class, false);
    int index_target = 0;

    if (noConnector) {
      index_target = qs.appendClassList(targetClass, false);
      qs.appendSelect(new ClassAttribute(targetClass,
          "thePersistInfo.theObjectIdentifier.classname"), index_target, false);
      qs.appendSelect(new ClassAttribute(targetClass,
          "thePersistInfo.theObjectIdentifier.id"), index_target, false);
    }
    else {
      qs.appendSelect(new ClassAttribute(WfConnector.class,
          "thePersistInfo.theObjectIdentifier.classname"), index_conn, false);
      qs.appendSelect(new ClassAttribute(WfConnector.class,
          "thePersistInfo.theObjectIdentifier.id"), index_conn, false);
    }

    // The node must be a WfExecutionObject, or this cast fails. Its template is role A of the link
    // here, the reverse of getPredQS.
    qs.appendWhere(
        new SearchCondition(templateClass, "thePersistInfo.theObjectIdentifier",
            "=",
            (ObjectIdentifier) ((WfExecutionObject) node).getTemplate().getKey()), index_temp);
    qs.appendAnd();
    qs.appendWhere(
        new SearchCondition(templateClass, "thePersistInfo.theObjectIdentifier.id",
            NodeTemplateLink.class, "roleAObjectRef.key.id"), index_temp, index_link);
    qs.appendAnd();
    qs.appendWhere(
        new SearchCondition(WfConnectorTemplate.class, "thePersistInfo.theObjectIdentifier.id",
            NodeTemplateLink.class, "roleBObjectRef.key.id"), index_conn_temp, index_link);
    qs.appendAnd();
    qs.appendWhere(
        new SearchCondition(WfConnectorTemplate.class, "thePersistInfo.theObjectIdentifier.id",
            WfConnector.class, "template.key.id"), index_conn_temp, index_conn);

    if (noConnector) {
      qs.appendAnd();
      qs.appendWhere(
          new SearchCondition(targetClass, "inConnectorRef.key.id",
              WfConnector.class, "thePersistInfo.theObjectIdentifier.id"), index_target, index_conn);
      qs.appendAnd();
      qs.appendWhere(
          new SearchCondition(targetClass, "enabled", "TRUE"),
          index_target);
    }
    else {
      qs.appendAnd();
      qs.appendWhere(
          new SearchCondition(WfConnector.class, "connectorType",
              "=", WfConnectorType.END), index_conn);
    }
    return qs;
  }

  private void checkEnabledNotClosed( ExecutionObject eo ) throws WTException {
    // Check that the node is enabled and not closed
    ProjMonitorServerHelper.checkEnabled(eo);
    ProjMonitorServerHelper.checkNotClosed(eo);
  }

  private void checkLinkDeliverables( ExecutionObject eo ) throws WTException {
    // Deliverables may be linked only when the plan's configuration allows it.
    if (!eo.getPlan().getConfiguration().isLinkDeliverables()) {
      throw new ProjectManagementException("wt.projmgmt.execution.executionResource", "8", null);
    }
  }

  private boolean isStartComputed( Object eo ) {
    return ((WfExecutionObject) eo).getEventConfiguration().isStartComputed();
  }

  private Timestamp getTimeToStart( Object eo ) {
    return ((WfExecutionObject) eo).getTimeToStart();
  }

  private void getNodeTree( ProjectPlan plan ) throws WTException, WTPropertyVetoException {
    ObjectReference objRef = ObjectReference.newObjectReference(plan);
    HashMap planTree = new HashMap();

    QuerySpec qs = new QuerySpec(ProjectNode.class);
    qs.appendWhere(
        new SearchCondition(ProjectNode.class, "planReference.key", "=", plan.getPersistInfo().getObjectIdentifier()));
    qs.appendAnd();
    qs.appendWhere(
        new SearchCondition(ProjectNode.class, "enabled", "TRUE"));
    QueryResult result = PersistenceHelper.manager.find(qs);

    ObjectVector ov;
    Vector v = result.getObjectVectorIfc().getVector();
    ArrayList al = new ArrayList();
    al.addAll(v);

    // Sorting requires ProjectNode to be Comparable. Children are added to each parent's list in
    // this sorted order.
    Collections.sort(al);

    for (int i=0; i<al.size(); i++) {
      ProjectNode projnode = (ProjectNode)al.get(i);
      if ( objRef != null ) {
        // Every node is given the same plan reference object, which is also stored in the method
        // context below.
        projnode.setPlanReference(objRef);
      }

      QueryKey qk = projnode.getParentProcessRef().getKey();
      ov = new ObjectVector();
      ov.addElement(projnode);
      if (planTree.containsKey(qk)) {
        QueryResult rs = (QueryResult) planTree.get(qk);
        if (rs != null) {
          rs.append(ov);
        }
        else {
          rs= new QueryResult();
          rs.append(ov);
        }
        planTree.put(qk, rs);
      }
      else {
        QueryResult rs= new QueryResult();
        rs.append(ov);
        planTree.put(qk, rs);
      }

      // Each node also gets an empty entry under its own id, so that looking up a leaf's children
      // returns an empty result rather than nothing.
      ObjectIdentifier oid = projnode.getPersistInfo().getObjectIdentifier();
      if (!planTree.containsKey(oid)) {
        QueryResult rs= new QueryResult();
        ov = new ObjectVector();
        rs.append(ov);
        planTree.put(oid, rs);
      }
    }

    // A plan with no enabled nodes still maps its own id to an empty result.
    if (al.size() == 0) {
      ObjectIdentifier oid = plan.getPersistInfo().getObjectIdentifier();
      ov = new ObjectVector();
      QueryResult rs= new QueryResult(ov);
      planTree.put(oid, rs);
    }

    // Readers must use these exact keys. The last key stores the query's unsorted vector, not the
    // sorted list.
    MethodContext.getContext().put("projmgmt.planref", objRef);
    MethodContext.getContext().put("projmgm.plantree", planTree);
    MethodContext.getContext().put("projmgm.plantree.nodes", v);
  }

  /**
   * Returns activities to which a particular resource has been assigned.
   *
   * @param plan IN plan to search for activities associated with the resource
   * @param resource IN resource to search for in the plan
   * @return QueryResult of the holders of the resource's assignments
   */
  public QueryResult getResourceActivities( ProjectPlan plan, ProjectResource resource )
      throws WTException {
    // One holder is added per assignment, so a holder with several assignments appears several
    // times.
    QueryResult result = ProjResourceHelper.service.getResourceAssignments(plan, null, resource);
    Vector v = new Vector();
    while (result.hasMoreElements()) {
      ResourceAssignmentLink link = (ResourceAssignmentLink)result.nextElement();
      v.add(link.getHolder());
    }
    return new QueryResult(new ObjectVector(v));
  }

  private void completeSummaryAfterDeletion( ProjectNode node ) throws WTException {
    WfContainer cont = (WfContainer)node.getParentProcessRef().getObject();
    // Only summary parents are completed automatically. Any other container is left unchanged.
    if (!(cont instanceof SummaryActivity)) {
      return;
    }

    SummaryActivity summary = (SummaryActivity)cont;
    QueryResult qr = getContainedNodes(summary);
    while (qr.hasMoreElements()) {
      ProjectNode child = (ProjectNode) qr.nextElement();
      // The deleted node may still be listed, so it is skipped by id. With no other child left
      // open, including when there are no other children at all, the summary is completed.
      if(!getOid(child).equals(getOid(node))) {
        ProjectState state = child.getExecutionState();
        if (state.equals(ProjectState.DEFINED) ||
            state.equals(ProjectState.RUNNING) ||
            state.equals(ProjectState.SUSPENDED)) {
          return;
        }
      }
    }
    summary.changeState(ProjectState.COMPLETED);
  }

  /**
   * Returns a where clause selecting items of the given class owned by the given principal.
   */
  private SearchCondition getSCAssignedToPrincipal(Boolean param, WTPrincipal principal, Class clazz)
      throws WTException {
    boolean allType = false;

    // The Boolean is unboxed, so a null param throws a NullPointerException.
    if(param){
      allType = true;
    }
    // Returns a where clause for assigned to a particular WTPrincipal
    return OwnershipHelper.getSearchCondition(clazz, principal, allType);

  }

  private SearchCondition getSCForisDiscussed(Boolean param, Class clazz) throws WTException{
    // Let the forum service return the where clause
    return ForumUtil.getSCForIsDiscussed(param, clazz);
  }

  private void reassignOwnerSubscriptions( ProjectPlan plan, WTCollection objs, WTUser oldUser, WTUser newUser )
      throws WTException {
    QueryResult rs = ProjResourceHelper.service.getDeliverables(plan);
    while (rs.hasMoreElements()) {
      // Deliverables are added to the caller's collection, which is changed in place. Each one
      // must be Ownable, or the cast fails.
      objs.add((Ownable)rs.nextElement());
    }

    if (VERBOSE) {
      System.out.println("StandardProjExecService.replaceUser objs: " + objs);
    }

    // The notification manager is called only when there is at least one object.
    if (objs.size() > 0) {
      // reassign subscriptions from the old user to the new user
      NotificationHelper.manager.reassignOwnerSubscriptions(objs, oldUser, newUser);
    }
  }

}
