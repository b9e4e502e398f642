package wt.projmgmt.execution;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamServerHelper;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pds.PartialResultException;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.monitor.MonitorInfo;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.ProjMonitorServerHelper;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableLink;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjectResource;
import wt.projmgmt.util.CalendarHelper;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfProcess;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkflowHelper;

/**
 * Server-side project execution service: it edits summary membership, durations, deliverable links
 * and predecessors, and queries and deletes plan-contained objects.
 */
public class StandardProjExecService
    extends StandardManager
    implements ProjExecService, ProjExecServiceSvr, Serializable {

  /**
   * Gates all diagnostic output to standard out.
   */
  private static final boolean VERBOSE;

  @Override
  public void setContainedNodes(SummaryActivity summary,
                                Vector nodes) throws WTException {
    if (VERBOSE) {
      System.out.println("=> ProjExec.Exec.setContainedNodes: summary = " +
                         summary.getName() + ", id = " + getOid(summary) +
                         ", nodes = " + showObjs(nodes));
    }

    // Diffs the requested nodes against the summary's current ones by object id. Only additions
    // and removals are applied, both within one transaction.
    Vector new_nodes = new Vector();
    Vector removed_nodes = new Vector();
    Transaction trx = new Transaction();
    try {
      trx.start();

      // account for current nodes
      Vector cur_nodes = getContainedNodes(summary).getObjectVectorIfc()
          .getVector();
      if (VERBOSE) {
        System.out.println("   current nodes = " +
                           showObjs(cur_nodes));
      }

      int nodes_size = nodes.size();
      for (int i = 0; i < nodes_size; i++) {
        ProjectNode node = (ProjectNode) nodes.elementAt(i);
        ObjectIdentifier node_id = getOid(node);
        if (VERBOSE) {
          System.out.println("   node to add id = " + node_id);
        }
        boolean is_node_in_cur_nodes = false;

        int size = cur_nodes.size();
        for (int j = 0; j < size; j++) {
          Persistable old_node = (Persistable) cur_nodes.elementAt(j);
          if (old_node == null) {
            if (VERBOSE) {
              System.out.println("   j = " + j + ". null");
            }
          }
          else {
            ObjectIdentifier cur_id = getOid(old_node);
            if (VERBOSE) {
              System.out.println("   current node id = " + cur_id);
            }
            if (node_id.equals(cur_id)) {
              // Nulling the matched slot stops a second entry with the same id from matching it
              // again. A node listed twice in 'nodes' therefore matches once, and its second copy
              // lands in new_nodes.
              cur_nodes.setElementAt(null, j);
              is_node_in_cur_nodes = true;
              break;
            }
          }
        } // for j

        if (!is_node_in_cur_nodes) {
          new_nodes.add(node);
        }

      } // for i

      // account for remaining nodes in cur_nodes
      int size = cur_nodes.size();
      for (int i = 0; i < size; i++) {
        ProjectNode cur_node = (ProjectNode) cur_nodes.elementAt(i);
        if (VERBOSE) {
          System.out.println("   node to remove id = " + getOid(cur_node));
        }
        // Slots still non-null are current nodes absent from 'nodes'. Those become removals.
        if (cur_node != null) {
          removed_nodes.add(cur_node);
        }
      }

      // update summary activity
      addNodesToSummary(summary, new_nodes);
      removeNodesFromSummary(summary, removed_nodes);

      trx.commit();
      // Clearing trx after commit means the finally block rolls back only when an exception left
      // the transaction open.
      trx = null;
    }
    finally {
      if (trx != null) {
        trx.rollback();
      }
    }

    if (VERBOSE) {
      System.out.println("   setPredecessors - OUT");
    }
  }


  @Override
  public ExecutionObject setDuration(ExecutionObject node,
                                     TimeToElapse duration) throws
      WTException {

    if (VERBOSE) {
      System.out.println("=> setDuration: " + node.getName() + ", finish = " +
                         node.getEstimatedFinishDate() + ", duration = " +
                         (duration == null ? "null" : Integer.toString(duration.
          getDays())));
    }

    // A null duration leaves the node and its template untouched and opens no transaction.
    if (duration == null) {
      if (VERBOSE) {
        System.out.println("   setDuration - OUT: duration = null");
      }
      return node;
    }

    ProjMonitorServerHelper.checkDuration(duration);
    Transaction trx = new Transaction();
    ExecutionObject workflow_node = null;
    try {
      trx.start();

      // The template keeps the same duration as the node, saved inside the same transaction.
      if (node instanceof ProjectNode) {
        WfTemplateObject template = ((ProjectNode) node).getTemplateObject();
        if (template != null) {
          template.setDuration(duration);
          PersistenceHelper.manager.save(template);
        }
      }

      node = (ExecutionObject) ProjMgmtServerHelper.lock(node);
      // Captured before the node changes, so propagateChange receives the state from before this
      // edit.
      MonitorInfo minfo = MonitorInfo.newMonitorInfo(node);
      // Read before setEstimatedFinishDate so the summary propagation gets the previous finish.
      Timestamp old_finish = node.getEstimatedFinishDate();

      // The finish is computed from the node's own start and the new duration. The roll-up flag is
      // then cleared so this explicit finish date is what gets stored.
      Timestamp finish = (Timestamp) node.getFinishDate(duration);
      node.getConfiguration().setRollUpFinishDate(false);
      node.setEstimatedFinishDate(finish);

      workflow_node = (ExecutionObject) PersistenceHelper.manager.save(node);

      ProjMonitorServerHelper.service.propagateChange(workflow_node, minfo);

      // propagate date to summaries
      SchedulerHelper.propagateFinishDate(workflow_node, old_finish);

      trx.commit();
      trx = null;
    }
    finally {
      if (trx != null) {
        trx.rollback();
      }
    }

    if (VERBOSE) {
      System.out.println("   setDuration - OUT: " +
                         workflow_node.getEstimatedFinishDate());
    }
    return workflow_node;
  }


  @Override
  public ProjectProxy setPerformerPlan(ProjectProxy performer,
                                       ProjectPlan anchor) throws WTException {
    // Modify access on the anchor plan is checked before the cycle check. A non-null anchor must
    // not create a cycle with the performer's plan.
    AccessControlHelper.manager.checkAccess(anchor, AccessPermission.MODIFY);
    if (anchor != null) {
      ProjExecHelper.checkProjectCycle(performer.getPlan(), anchor);
    }
    return performer.updateAttributes(anchor);
  }


  @Override
  public ProjectNode setPredecessors(ProjectNode successor, Vector newpreds,
                                     Vector currpreds) throws WTException {
    return changePredecessors(successor, newpreds, currpreds, true);
  }

  @Override
  public ProjectActivity unlinkDeliverable(ProjectActivity activity) throws
      WTException {
    if (VERBOSE) {
      System.out.println(
          "=> ProjMonitorService.unlinkDeliverable: " + activity.getName() +
          ", id = " + getOid(activity));
    }

    Deliverable deliverable = activity.getLinkedDeliverable();
    if (deliverable == null) {
      if (VERBOSE) {
        System.out.println("   unlinkDeliverable - OUT: not linked");
      }
      return activity;
    }

    // These checks and the access check run before the transaction, so a refused request locks
    // nothing.
    checkLinkDeliverables(activity);
    checkEnabledNotClosed(activity);

    AccessControlHelper.manager.checkAccess(activity, AccessPermission.MODIFY);

    Transaction trx = new Transaction();
    ProjectActivity retval = null;
    try {
      trx.start();

      // lock objects
      activity = (ProjectActivity) ProjMgmtServerHelper.lock(activity);
      deliverable = (Deliverable) ProjMgmtServerHelper.lock(deliverable);

      // unlink deliverable
      QuerySpec qs = new QuerySpec(DeliverableLink.class);
      qs.appendWhere(new SearchCondition(DeliverableLink.class, "roleAObjectRef.key", "=", getOid(activity)), 0);
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(DeliverableLink.class, "roleBObjectRef.key", "=", getOid(deliverable)), 0);

      QueryResult qrs = PersistenceHelper.manager.find(qs);
      if (!qrs.hasMoreElements() && VERBOSE) {
        System.out.println("   no link to delete");
      }
      // Every link between this pair is deleted, whether there are zero, one or several.
      while (qrs.hasMoreElements()) {
        DeliverableLink link = (DeliverableLink) qrs.nextElement();
        PersistenceHelper.manager.delete(link);
      }
      // Once unlinked, the deliverable is marked as a project deliverable again and the activity
      // no longer reports deliverables.
      deliverable.setProjectDeliverable(true);

      // update
      deliverable = (Deliverable) PersistenceHelper.manager.save(deliverable);

      activity.getConfiguration().setHasDeliverables(false);
      retval = (ProjectActivity) PersistenceHelper.manager.save(activity);

      trx.commit();
      trx = null;
    }
    finally {
      if (trx != null) {
        trx.rollback();
      }
    }

    if (VERBOSE) {
      System.out.println("   unlinkDeliverable - OUT");
    }
    return retval;
  }

  /**
   * @param plan ProjectPlan or null to get all nodes
   * @param node_class Class specific ProjectNode class to select or null
   * @param participant WTUser or null to get all nodes
   * @param limit Integer
   * @param order String
   * @throws WTException
   * @return QueryResult of zero or more ProjectNodes
   */
  @Override
  public QueryResult getProjectNodes(ProjectPlan plan, Class node_class,
                                     WTUser participant, Integer limit,
                                     String order) throws WTException {
    if (VERBOSE) {
      System.out.println("=> getProjectNodes: " +
                         (plan == null ? "null" : plan.getName()) +
                         ", class = " + node_class);
    }

    QueryResult retval = null;
    QuerySpec qs = null;

    if (node_class == null) {
      qs = new QuerySpec(ProjectNode.class);
    }
    else {
      qs = new QuerySpec(node_class);
    }

    // Only enabled nodes are ever returned.
    qs.appendWhere(new SearchCondition(ProjectNode.class, "enabled",
                                       "TRUE"), 0);

    if (plan != null) {
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(ProjectNode.class,
                                         "planReference.key",
                                         "=",
                                         getOid(plan)), 0);
    }

    if (participant != null) {
      qs.appendAnd();

      qs.appendWhere(OwnershipHelper.getSearchCondition(ProjectNode.class,
          participant, true), 0);
    }

    if (order != null) {
      OrderBy orderby = null;
      boolean descending = false;
      // Modify-stamp ordering is requested newest first. Every other attribute sorts ascending.
      if (order.equals("thePersistInfo.modifyStamp")) {
        descending = true;
      }
      if (node_class != null) {
        orderby = new OrderBy(new ClassAttribute(node_class, order), descending);
      }
      else {
        orderby = new OrderBy(new ClassAttribute(ProjectNode.class, order),
                              descending);
      }
      qs.appendOrderBy(orderby, 0);
    }

    try {
      retval = PersistenceHelper.manager.find(qs);
    }
    catch (PartialResultException partial) {
      retval = partial.getQueryResult();
    }
    Vector vec = (Vector) retval.getObjectVectorIfc().getVector();

    // Natural ordering is applied to every result, so the nodes must be Comparable. This sort
    // discards the database ORDER BY unless the modifyStamp sort below runs again.
    Collections.sort(vec);
    if (limit == null)
      limit = new Integer( -1);
    int size = limit.intValue();

    // A null or non-positive limit keeps the whole sorted result.
    if (size > 0) {
      if ("thePersistInfo.modifyStamp".equals(order)) {
        // Sorts ascending by modify timestamp so the reverse copy below puts the newest node
        // first. This replaces the natural-order sort and the descending database order for this
        // case.
        Collections.sort(vec, new Comparator() {
          @Override
          public int compare(final Object o1, final Object o2) {
            final WTObject ps1 = (WTObject) o1;
            final WTObject ps2 = (WTObject) o2;
            Timestamp t1 = ps1.getModifyTimestamp();
            Timestamp t2 = ps2.getModifyTimestamp();
            return t1.compareTo(t2);
          }
        });
      }

      // keep the last 'size' elements, newest first
      Vector elems = new Vector(size);
      // Keeps the last 'size' entries in reverse order, so index 0 is the last element of the
      // sorted vector. With five nodes v0..v4 and a limit of 3, elems becomes [v4, v3, v2]. With a
      // limit larger than the result, only the existing elements are copied.
      for (int i = 1; i <= size; i++) {
        final int vec_size = vec.size();
        if (vec_size >= i) {
          elems.add(i-1, vec.get(vec_size-i));
        }
      }

      vec = elems;
    }

    if (VERBOSE) {
      System.out.println(
          "   getProjectNodes - OUT: " + showObjs(vec));
    }

    return new QueryResult(new ObjectVector(vec));
  }

  @Override
  public QueryResult getProjectNodesForAssignmentsTable(ProjectPlan plan,
      Class node_class, WTPrincipal principal,
      Boolean openAssignments, Boolean assignedToPrincipal,
      Boolean isOverDue, Boolean isDiscussedInMeeting, Object tmpObject) throws
      WTException {

    if (VERBOSE) {
      System.out.println(
          "=> StandardProjExecService.getProjectNodesForAssignmentsTable: \n plan = " +
          plan +

          "\n node_class = " + node_class +
          "\n principal = " + principal +
          "\n openAssignments = " + openAssignments +
          "\n assignedToPrincipal = " + assignedToPrincipal +
          "\n isOverDue = " + isOverDue +
          "\n tmpObject = " + tmpObject);
    }

    QuerySpec spec = null;
    QueryResult retval = null;

    // build query
    spec = new QuerySpec(node_class);
    spec.setAdvancedQueryEnabled(true);

    SearchCondition enabledSC, planSC;

    enabledSC = new SearchCondition(ProjectNode.class,
                                    "enabled", "TRUE");
    spec.appendWhere(enabledSC, new int[]{0});

    spec.appendAnd();

    // Always restricted to the given plan, so a plan is required here, unlike getProjectNodes.
    planSC = new SearchCondition(ProjectNode.class,
                                 "planReference.key", "=",
                                 getOid(plan));
    spec.appendWhere(planSC, new int[] {0});

    // Each filter is added only when its Boolean is non-null, so null means no filtering on that
    // aspect.
    if (null != assignedToPrincipal) {
      SearchCondition assignPrincSC = getSCAssignedToPrincipal(
          assignedToPrincipal, principal, node_class);

      spec.appendAnd();
      spec.appendWhere(assignPrincSC, new int[] {0});
    }

    if (null != isDiscussedInMeeting) {
      SearchCondition meetingSC = getSCForisDiscussed(
          isDiscussedInMeeting, node_class);
      spec.appendAnd();
      spec.appendWhere(meetingSC, new int[] {0});
    }

    if (VERBOSE)
      System.out.println(
          "=> StandardProjExecService.getProjectNodesForAssignmentsTable: Query is " +
          spec);

    retval = PersistenceHelper.manager.find(spec);

    return retval;
  }

  @Override
  public QueryResult getUserProjectNodesForAssignmentsTable(Class node_class,
      WTPrincipal principal, Boolean openAssignments, Boolean isOverDue,
      boolean isOverviewPage, Integer queryLimit, Boolean isDiscussedInMeeting,
      Object tmpObject) throws WTException {

    if (VERBOSE) {
      System.out.println(
          "=> StandardProjExecService.getUserProjectNodesForAssignmentsTable: \n node_class = " +
          node_class +
          "\n principal = " + principal +
          "\n openAssignments = " + openAssignments +
          "\n isOverDue = " + isOverDue +
          "\n isOverviewPage = " + isOverviewPage +
          "\n queryLimit = " + queryLimit +
          "\n tmpObject = " + tmpObject);
    }

    QuerySpec spec = null;
    QueryResult retval = null;

    // build query
    spec = new QuerySpec(node_class);
    spec.setAdvancedQueryEnabled(true);

    // The query limit is applied only when it is positive. Null or zero means no limit.
    if (queryLimit != null) {
      if (queryLimit.intValue() > 0) {
        spec.setQueryLimit(queryLimit);
      }
    }

    SearchCondition assignPrincSC = getSCAssignedToPrincipal(new Boolean(true), principal,
        node_class);
    spec.appendWhere(assignPrincSC, new int[] {0});

    spec.appendAnd();

    SearchCondition enabledSC = new SearchCondition(ProjectNode.class,
                                                    "enabled",
                                                    "TRUE");
    spec.appendWhere(enabledSC, new int[] {0});

    if (null != isDiscussedInMeeting) {
      SearchCondition meetingSC = getSCForisDiscussed(isDiscussedInMeeting, node_class);
      spec.appendAnd();
      spec.appendWhere(meetingSC, new int[] {0});
    }

    // Only the overview page orders by creation time, oldest first. Otherwise no order is
    // requested.
    if (isOverviewPage) {
      boolean ascending = true;
      ClassAttribute orderAttr = new ClassAttribute(node_class,
          "thePersistInfo.createStamp");
      OrderBy orderBy = new OrderBy(orderAttr, ascending);
      spec.appendOrderBy(orderBy, new int[] {0});
    }

    if (VERBOSE)
      System.out.println(
          "=> StandardProjExecService.getUserProjectNodesForAssignmentsTable: Query is " +
          spec);

    try {
      retval = PersistenceHelper.manager.find(spec);
    }
    catch (PartialResultException pre) {
      retval = pre.getQueryResult();
    }

    if (VERBOSE)
      System.out.println(
          "=> StandardProjExecService.getUserProjectNodesForAssignmentsTable: Query result size " +
          retval.size());

    return retval;
  }

  @Override
  public void deleteContainedObjects(ProjectPlan plan) throws WTException {
    if (VERBOSE) {
      System.out.println("=> ProjExec.deleteContainedObjects: " +
                         plan.getName() + ", id = " + getOid(plan));
    }
    Transaction trx = new Transaction();
    try {
      trx.start();

      // All five object types for the plan are deleted in one transaction, in this order. A
      // failure in any of them rolls back the earlier deletions.
      deleteObjects(plan, ProjectNode.class, "planReference.key");
      deleteObjects(plan, ProjectAssignment.class, "planReference.key");
      deleteObjects(plan, ProjectWorkItem.class, "planReference.key");
      deleteObjects(plan, ProjectResource.class, "planReference.key");
      deleteObjects(plan, Deliverable.class, "planReference.key");

      trx.commit();
      trx = null;
    }
    finally {
      if (trx != null) {
        trx.rollback();
      }
    }

    if (VERBOSE) {
      System.out.println("   deleteContainedObjects - OUT");
    }
  }

  @Override
  public void deleteContainedObjects(ArrayList anchors) throws WTException {
    if (VERBOSE) {
      System.out.println("=> ProjExec.deleteContainedObjects: " + anchors);
    }
    Transaction trx = new Transaction();
    try {
      trx.start();

      // This overload matches on "planReference" against the list of anchors, unlike the
      // single-plan form, which compares "planReference.key" with one oid.
      deleteObjects(anchors, ProjectNode.class, "planReference");
      deleteObjects(anchors, ProjectAssignment.class, "planReference");
      deleteObjects(anchors, ProjectWorkItem.class, "planReference");
      deleteObjects(anchors, ProjectResource.class, "planReference");
      deleteObjects(anchors, Deliverable.class, "planReference");

      trx.commit();
      trx = null;
    }
    finally {
      if (trx != null) {
        trx.rollback();
      }
    }

    if (VERBOSE) {
      System.out.println("   deleteContainedObjects - OUT");
    }
  }

  @Override
  public WfNode getExecutionNode(WfNodeTemplate template) throws WTException {
    if (template instanceof WfTemplateObject) {
      return getWfNode( (WfTemplateObject) template);
    }
    // Anything that is not a WfTemplateObject is cast to WfConnectorTemplate, so any other
    // template type throws ClassCastException.
    return getWfConnector( (WfConnectorTemplate) template);
  }

  @Override
  public ProjectNode getAssociatedNode(WfConnector ex_connector) throws
      WTException {
    QuerySpec qs = new QuerySpec(ProjectNode.class);
    qs.appendWhere(new SearchCondition(ProjectNode.class,
                                       "inConnectorRef.key",
                                       "=",
                                       getOid(ex_connector)), 0);
    Enumeration qr = PersistenceHelper.manager.find(qs);
    // Returns the first node whose incoming connector matches, or null when none does.
    if (!qr.hasMoreElements()) {
      return null;
    }

    return (ProjectNode) qr.nextElement();

  }

  @Override
  public Timestamp computeFinishTime(ProjectNode anchor,
                                     TimeToElapse duration) throws WTException {
    if (VERBOSE) {
      System.out.println("=> computeFinishTime: " + anchor.getName() +
                         ", duration = " + duration.getDays());
    }

    Timestamp start = anchor.getStartTime();
    // Falls back to the computed time to start. With neither available, an unchecked exception is
    // thrown rather than a WTException.
    if (start == null) {
      start = getTimeToStart(anchor);
      if (start == null) {
        throw new WTRuntimeException("No start time for " + anchor.getName());
      }
    }

    if (VERBOSE) {
      System.out.println("   start time = " + start);
    }

    Timestamp finish = start;

    // A zero duration returns the start itself without consulting the calendar.
    if (duration.getTimeToElapse() != 0) {
      finish = CalendarHelper.calculateFinish(anchor, start, duration);
    }

    if (VERBOSE) {
      System.out.println("   computeFinishTime - OUT: " + finish);
    }

    return finish;
  }

  @Override
  public void reassignWorkitems(ContainerTeamManaged pj, WTUser user) throws WTException {
    // Only Project2 containers are handled; any other container returns without change.
    if (! (pj instanceof Project2)) {
      return;
    }
    Enumeration workitems_enum = WorkflowHelper.service.getUncompletedWorkItems(
        user, (Project2) pj);
    if (workitems_enum.hasMoreElements() == false) {
      return;
    }

    // Access checks are suspended so work items can be delegated regardless of the caller's
    // rights. The previous setting is restored in finally, even when a delegation throws.
    boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      WfActivity activity;
      WfProcess process;
      WTUser processOwner;
      while (workitems_enum.hasMoreElements()) {
        WorkItem workitem = (WorkItem) workitems_enum.nextElement();
        activity = (WfActivity) workitem.getSource().getObject();
        process = (WfProcess) activity.getParentProcess();
        processOwner = (WTUser)WfEngineHelper.service.getResponsible(process);
        // Project work items always go to the process owner. Other work items go there only when
        // the owner is a team member, and are otherwise left as they are.
        if (workitem instanceof ProjectWorkItem) {
          ProjResourceHelper.service.delegate( (ProjectWorkItem) workitem,
                                              processOwner);
          continue;
        }

        if (ContainerTeamServerHelper.service.isMember(pj, processOwner) == true) {
          WorkflowHelper.service.delegate(workitem, processOwner);
          continue;
        }
      }
    }
    finally {
      SessionServerHelper.manager.setAccessEnforced(enf);
    }
  }

  @Override
  public TimeToElapse computeDuration(ExecutionObject entry) throws
      WTException {
    if (VERBOSE) {
      System.out.println("=> computeDuration: " + entry.getName().trim() +
                         ", start = " + ProjExecHelper.getStart(entry) +
                         ", finish = " + entry.getEstimatedFinishDate());
    }

    TimeToElapse timeElapsed = new TimeToElapse(0L);
    // Work items report their stored duration instead of one derived from dates.
    if (entry instanceof ProjectWorkItem) {
      ProjectWorkItem wi = (ProjectWorkItem) entry;
      timeElapsed = wi.getDuration();
    }
    else {
      Timestamp finishDate = null;
      // An actual end time takes precedence over the estimated finish for both workflow objects
      // and deliverables.
      if (entry instanceof WfExecutionObject &&
          ( (WfExecutionObject) entry).getEndTime() != null) {
        finishDate = ( (WfExecutionObject) entry).getEndTime();
      }
      else if (entry instanceof Deliverable && ( (Deliverable) entry).getEndTime() != null) {
        finishDate = ( (Deliverable) entry).getEndTime();
      }
      else {
        finishDate = entry.getEstimatedFinishDate();
      }
      Timestamp start = ProjExecHelper.getStart(entry);
      if (start != null && finishDate != null) {
        if (VERBOSE) {
          System.out.println("   start = " + start + ", finish = " +
                             finishDate);
        }
        // A finish before the start leaves the duration at zero rather than computing a negative
        // span.
        if (ProjMonitorHelper.afterTime(start, finishDate)) {
          if (VERBOSE) {
            System.out.println(
                "   >>> WARNING: Finish time precedes start time for '" +
                entry.getName() + "', start = " + start + ", finish = " +
                finishDate);
          }
        }
        else {
          timeElapsed = CalendarHelper.calculateDuration(entry, start,
              finishDate);
        }
      }
      else if (VERBOSE) {
        System.out.println("   start == null || finish == null");
      }
    }

    // update template duration
    WfTemplateObject template = entry.getTemplateObject();
    if (template != null) {
      TimeToElapse oldvalue = template.getDuration();
      // The template is updated only when it already has a duration that differs. It is refreshed
      // first so the update applies to its current persisted state.
      if (oldvalue != null && !timeElapsed.equals(oldvalue)) {
        template = (WfTemplateObject) PersistenceHelper.manager.refresh(
            template);
        template.setDuration(timeElapsed);
        PersistenceServerHelper.manager.update(template);

      }
    }

    if (VERBOSE) {
      System.out.println("   computeDuration - OUT: " +
                         timeElapsed.getDays());
    }

    return timeElapsed;
  }
}
