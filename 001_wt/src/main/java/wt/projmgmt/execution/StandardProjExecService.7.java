package wt.projmgmt.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamManagedState;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.definer.ProjectNodeTemplate;
import wt.projmgmt.monitor.ProjMonitorServerHelper;
import wt.projmgmt.monitor.ProjectNotification;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.projmgmt.monitor.monitorResource;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.util.ProjectManagementException;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.work.ActivityAssignmentLink;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkItemLink;
import wt.workflow.work.WorkflowHelper;

/**
 * This service provides core methods for instantiating and managing the
 * execution object instances.
 **/
public class StandardProjExecService extends StandardManager implements ProjExecService, ProjExecServiceSvr, Serializable {
  private static final String MONITOR_RESOURCE = monitorResource.class.getName();
  private static final boolean VERBOSE;

  /**
   * Moves old_child into the process template that holds new_child, taking over new_child's step
   * link. new_link holds old_child's link and old_link holds new_child's link. Returns old_child,
   * saved if it moved, or unchanged if both already share a template.
   */
  private WfTemplateObject transferContainment(WfTemplateObject new_child,
      WfTemplateObject old_child) throws WTException {
    if (VERBOSE)
      System.out.println("=> transferContainment: " +
          getOidString(new_child) + " to " + getOidString(old_child));

    // link of old_child to its process
    ProcessStepTemplateLink new_link = (ProcessStepTemplateLink)
        PersistenceHelper.manager.navigate(old_child, "process",
            ProcessStepTemplateLink.class, false).nextElement();
    // link of new_child to its process
    ProcessStepTemplateLink old_link = (ProcessStepTemplateLink)
        PersistenceHelper.manager.navigate(new_child, "process",
            ProcessStepTemplateLink.class, false).nextElement();
    WfContainerTemplate template = old_link.getProcess(); // template object
    if (!getOid(new_link.getProcess()).equals(getOid(template))) {
      // remove new_link from template and replace by old_link
      PersistenceServerHelper.manager.remove(new_link);
      try {
        old_link.setStep(old_child);
      } catch (WTPropertyVetoException e) {
        throw new WTException(e);
      }
      PersistenceHelper.manager.save(old_link); // now points to old_child
      WfDefinerHelper.service.setParentTemplate(old_child, template);

      // change reference to the WfContainerTemplate link
      WfDefinerHelper.setParentLinkRef(old_child, old_link);
      old_child = (WfTemplateObject) PersistenceHelper.manager.save(old_child);
    }

    if (VERBOSE)
      System.out.println("   transferContainment - OUT");

    return old_child;
  }

  /**
  delete :

    -- disable objects that have history
    -- delete objects that don't have any history
    -- delete the Deliverables' resources
    -- for nodes: update number of predecessors for successors, delete the
       in-connector, the template's in-connector and the node template
  */
  private void delete(ExecutionObject obj) throws WTException {
    if (VERBOSE)
      System.out.println("=> delete: " + obj.getName());

    if (obj instanceof ProjectActivity)
      deleteWorkItems((ProjectActivity) obj); // before the resources are deleted

    // check for history
    if (ProjMonitorServerHelper.service.hasHistory(obj)) {
      // nodes that have history
      if (VERBOSE)
        System.out.println("   disabling object...");
      // Nodes with history stay stored but disabled, so their history still resolves.
      // getIntervalNodes skips them through its enabled filter.
      obj.setEnabled(false);
      PersistenceServerHelper.manager.update(obj);
    } else {
      // nodes that don't have history
      if (VERBOSE)
        System.out.println("   deleting object...");
      // remove from persistence
      obj = (ExecutionObject) PersistenceHelper.manager.refresh(obj);
      PersistenceServerHelper.manager.remove(obj);

      // remove resource related to deliverables
      if (obj instanceof Deliverable) {
        // obj is still held in memory after removal, so its resource reference can still be read
        // and the resource removed.
        ObjectReference ref = ((Deliverable) obj).getResourceRef();
        if (ref != null) {
          Persistable resource = ref.getObject();
          if (resource != null)
            PersistenceServerHelper.manager.remove(resource);
        }
      }
    }

    // Connector bookkeeping runs for both disabled and removed nodes, so a disabled node no longer
    // counts as a predecessor.
    if (obj instanceof ProjectNode) {
      ProjectNode node = (ProjectNode) obj;
      QueryResult qrs = getSuccConns(node);
      while (qrs.hasMoreElements()) {
        Object qre = qrs.nextElement();
        // decrement number of predecessors
        if (qre instanceof WfConnector) {
          // Each successor connector counts this node once. Example: a connector expecting 2
          // predecessors drops to 1. A count below zero throws an unchecked exception partway
          // through the delete.
          int number = ((WfConnector) qre).getNumberPredecessors() - 1;
          if (number < 0)
            throw new WTRuntimeException("Invalid number of predecessors (<0) for " + getOid(qre));
          ((WfConnector) qre).setNumberPredecessors(number);
          PersistenceHelper.manager.save((Persistable) qre);
        }
      }

      // remove WfConnector
      if (node.getInConnectorRef() != null) {
        Persistable wfc = node.getInConnectorRef().getObject();
        if (wfc != null) // may have been deleted already
          PersistenceServerHelper.manager.remove(wfc);
      }

      // remove the in-connector of the node template
      ProjectNodeTemplate node_template = (ProjectNodeTemplate) node.getTemplateObject();
      if (node_template.getInConnectorRef() != null) {
        Persistable wfc = node_template.getInConnectorRef().getObject();
        if (wfc != null) {
          // lock before deleting
          wfc = ProjMgmtServerHelper.lock(wfc);
          PersistenceHelper.manager.delete(wfc);
          // Deleting the connector can change the persisted template, so the template is reloaded
          // before it is deleted.
          node_template = (ProjectNodeTemplate) PersistenceHelper.manager.refresh(node_template);
        }
      }

      // remove node template
      PersistenceHelper.manager.delete(node_template);
    }

    if (VERBOSE)
      System.out.println("   delete - OUT");
  }

  /**
   * Deletes every work item of an assignment before the assignment itself. The activity is left in
   * place. Linked objects of other types fail the casts.
   */
  private static void deleteWorkItems(ProjectActivity activity)
      throws WTException {
    QueryResult qr =
        PersistenceHelper.manager.navigate(activity, "assignment", ActivityAssignmentLink.class);
    while (qr.hasMoreElements()) {
      ProjectAssignment assignment = (ProjectAssignment) qr.nextElement();
      QueryResult wis =
          PersistenceHelper.manager.navigate(assignment, "workItem", WorkItemLink.class);
      while (wis.hasMoreElements()) {
        ProjectWorkItem wi = (ProjectWorkItem) wis.nextElement();
        PersistenceHelper.manager.delete(wi);
      }
      PersistenceHelper.manager.delete(assignment);
    }
  }

//	delete objects of type clz whose role reference id is in the list of ids
	private void deleteObjects(ArrayList ids, Class clz, String roleRef) throws WTException {
		Object[] oids = ids.toArray();
		long[] longoids = new long[ids.size()];
		int count=0;
		for (Object temp: oids) {
				// Each id must be a String holding a decimal long, or Long.valueOf throws.
				longoids[count]= Long.valueOf((String) oids[count]);
				count++;
		}
		QuerySpec qs = new QuerySpec(clz);
		// Builds a path such as "planReference.key.id" from the role name.
		ClassAttribute ca_id = new ClassAttribute(clz, roleRef + "." + "key" + "." + "id");
		qs.appendWhere(new SearchCondition(ca_id, "IN", new ArrayExpression(longoids)));	
		QueryResult qr = PersistenceHelper.manager.find(qs);		

		WTHashSet objs = new WTHashSet();
		// Nodes and their in-connectors are collected separately and removed in two bulk calls,
		// nodes first. The sets drop duplicates.
		WTHashSet wcs = new WTHashSet();
		while (qr.hasMoreElements()) {
			Persistable obj = (Persistable) qr.nextElement();
			if (VERBOSE)
				System.out.println("   delete object: " + getOid(obj));
			if (obj instanceof ProjectNode) {
				WfConnector wc = ((ProjectNode) obj).getInConnector();
				if (wc != null)
					wcs.add(wc);
			}
		  objs.add(obj);
		}
		PersistenceServerHelper.manager.remove(objs);
		PersistenceServerHelper.manager.remove(wcs);
	}
	
  // deletes all objects of type clz related (role) to obj
  private void deleteObjects(ProjectPlan obj, Class clz, String role) throws WTException {
    QuerySpec qs = new QuerySpec(clz);
    // Matches objects whose role value equals the plan's identifier. Here each in-connector is
    // removed before its node, one call per object.
    qs.appendWhere(new SearchCondition(clz, role, "=", getOid(obj)), 0);
    QueryResult qr = PersistenceHelper.manager.find(qs);
    while (qr.hasMoreElements()) {
      Persistable pers = (Persistable) qr.nextElement();
      if (VERBOSE)
        System.out.println("   delete object: " + getOid(pers));
      if (pers instanceof ProjectNode) {
        WfConnector wc = ((ProjectNode) pers).getInConnector();
        if (wc != null)
          PersistenceServerHelper.manager.remove(wc);
      }
      PersistenceServerHelper.manager.remove(pers);
    }
  }

  // return true if activity is node itself or one of its ancestors
  // below the ProjectPlan
  private boolean contains(SummaryActivity activity, ProjectNode node) throws WTException {
    // Checks node itself first, then each parent. The walk stops at the ProjectPlan, so the plan
    // is never compared.
    Persistable obj = node;

    do {
      // criteria to end the search
      if (getOid(obj).equals(getOid(activity))) {
        // activity is in the ancestral chain of node
        return true;
      }
      // get the parent container
      obj = ((WfNode) obj).getParentProcessRef().getObject();
    } while (!(obj instanceof ProjectPlan)); // keep moving onto the 'ancestor'

    return false;
  }

  // check dependency between node and activity
  // test is being used before adding ProjectNode node inside container
  // SummaryActivity activity
  // Do not allow a dependency either from node to activity
  // or from activity to node
  private void checkForDependency(SummaryActivity activity, ProjectNode node) throws WTException {
    // get ancestors
    Vector ancestors = getAncestors(activity);

    // check from node to activity and its ancestors (successors)
    if (hasDependency(node, ancestors, 1)) {
      // Both directions report the same message, "48".
      Object[] params = { node.getName(), activity.getName() };
      throw new ProjectManagementException(MONITOR_RESOURCE, "48", params);
    }

    // check from activity to node (predecessors)
    if (hasDependency(node, ancestors, -1)) {
      Object[] params = { node.getName(), activity.getName() };
      throw new ProjectManagementException(MONITOR_RESOURCE, "48", params);
    }
  }

  // return the oids of obj and its ancestors, in order, up to
  // (not including) the ProjectPlan
  private Vector getAncestors(ProjectNode obj) throws WTException {
    // The first entry is obj's own identifier, followed by each parent up to but not including the
    // plan.
    Vector ancestors = new Vector();
    Persistable cur_ref = obj;

    do {
      ancestors.add(getOid(cur_ref));
      // get child's parent recursively up to ProjectPlan
      cur_ref = ((WfNode) cur_ref).getParentProcessRef().getObject();
    } while (!(cur_ref instanceof ProjectPlan));

    return ancestors;
  }

  // breadth first search over successors (depToAnc == 1) or predecessors
  // of rootNode; true if any reached node is one of the ancestors
  private boolean hasDependency(ProjectNode rootNode, Vector ancestors, int depToAnc)
      throws WTException {

    // rootNode (root) is an ancestor to obj
    if (ancestors.contains(getOid(rootNode))) {
      return true;
    }

    // basic queue data structure implemented with a vector
    Vector q = new Vector();
    q.add(rootNode); // add obj to the queue
    ProjectNode v; // 'explored' node
    Vector visited = new Vector();

    // traverse all paths in the graph using the queue
    // while queue is not empty
    while (q.size() > 0) {
      // extract the first item
      v = (ProjectNode) q.get(0);
      q.remove(0); // remove the first

      // Any depToAnc other than 1 walks predecessors.
      QueryResult qr = null;
      if (depToAnc == 1)
        qr = getSuccs(v); // successor's refs, get v's neighbors
      else
        qr = getPreds(v); // predecessor's refs, get v's neighbors
      while (qr.hasMoreElements()) {
        Object qre = qr.nextElement(); // next neighbor of v
        if (qre instanceof ProjectNode) {
          if (ancestors.contains(getOid(qre))) {
            return true;
          }
          if (!visited.contains(getOid(qre))) {
            q.add(qre);// add the neighbors of v into the queue
          }
        }
      } // for each neighbor of v
      // A node is marked visited only after it is expanded. A node queued twice before then is
      // expanded twice, which gives the same answer.
      visited.add(getOid(v));
    }

    return false;
  }

  // throws if a dependency from predNode to succNode would create a cycle,
  // taking ancestors and descendents of both nodes into account
  private void checkDependencyCycle(ProjectNode predNode, ProjectNode succNode) throws WTException {
    if (VERBOSE)
      System.out.println("=> checkDependencyCycle: " +
          getOidString(predNode) + ", " + getOidString(succNode));

    // A dependency of a node on itself is rejected with the same message as a cycle.
    if (getOid(predNode).equals(getOid(succNode))) {
      Object[] params = { predNode.getName(), succNode.getName() };
      throw new ProjectManagementException("wt.projmgmt.execution.executionResource", "5", params);
    }

    HashSet nodes1 = getNodeFamily(predNode);
    // Rejects succNode when it is predNode itself, one of its ancestors, or one of its
    // descendants.
    if (nodes1.contains(getRef(succNode))) {
      Object[] params = { predNode.getName(), succNode.getName() };
      throw new ProjectManagementException("wt.projmgmt.execution.executionResource", "5", params);
    }

    HashSet nodes2 = getNodeFamily(succNode);
    if (VERBOSE)
      System.out.println("   nodes1 = " + nodes1 + "\n   nodes2 = " + nodes2);

    // Nodes in both families, such as a summary activity holding both ends, are dropped from both
    // sets. Otherwise a shared container would seed the search and also count as a target.
    for (Iterator iter = nodes1.iterator(); iter.hasNext();) {
      Object node = iter.next();
      if (VERBOSE)
        System.out.println("   node = " + node);
      if (nodes2.contains(node)) {
        iter.remove();
        nodes2.remove(node); // remove common nodes
      }
    }

    ProjectNode curr = null;
    // Searches breadth first over successors, starting from succNode's family. Reaching any node
    // of predNode's family means the new edge would close a loop. Example: with B -> C -> A
    // already present, adding A -> B reaches A from B and is rejected.
    ArrayList queue = new ArrayList(nodes2);
    HashSet visited = new HashSet();

    // now run through all of the successor nodes to the new node
    // to see if any of them are in the parent list
    while (!queue.isEmpty()) {
      curr = (ProjectNode) ((ObjectReference) queue.get(0)).getObject();
      queue.remove(0);
      // Skips nodes already expanded. The membership tests rely on equality between separately
      // created references to the same object.
      if (visited.contains(getRef(curr)))
        continue;
      QueryResult qr = getSuccs(curr);
      while (qr.hasMoreElements()) {
        Object qre = qr.nextElement(); // next neighbor of curr
        if (qre instanceof ProjectNode) {
          ObjectReference ref = getRef(qre);
          if (nodes1.contains(ref)) { // cycle detected!
            Object[] params = { predNode.getName(), succNode.getName() };
            throw new ProjectManagementException("wt.projmgmt.execution.executionResource",
                "5", params);
          } else {
            if (!visited.contains(ref) && !queue.contains(ref))
              queue.add(ref);
          }
        }
      } // for each neighbor of curr
      visited.add(getRef(curr));
    }

    if (VERBOSE)
      System.out.println("   checkDependencyCycle - OUT");
  }

  /**
   * Collects the node, its ancestors below the plan and, for a summary activity, all nested
   * descendants.
   */
  private HashSet getNodeFamily(ProjectNode node) throws WTException {
    HashSet nodes = new HashSet();
    Persistable obj = node;

    do {
      // add node and its ancestors up to the plan
      nodes.add(getRef(obj));
      obj = ((WfNode) obj).getParentProcessRef().getObject();
    } while (!(obj instanceof ProjectPlan));

    // add descendents for SummaryActivity
    if (node instanceof SummaryActivity)
      addDescendents((SummaryActivity) node, nodes);

    return nodes;
  }

  private void addDescendents(SummaryActivity actv, HashSet nodes) throws WTException {
    QueryResult qr = getContainedNodes(actv);
    while (qr.hasMoreElements()) {
      ProjectNode node = (ProjectNode) qr.nextElement();

      nodes.add(getRef(node));

      // add descendents for SummaryActivity
      if (node instanceof SummaryActivity) {
        addDescendents((SummaryActivity) node, nodes);
      }
    }
  }

  /**
   * A null preds list means the node starts. An empty list also starts it, because no entry
   * blocks. Entries that are not ProjectNode are ignored.
   */
  private boolean shouldStart(ExecutionObject container, ProjectNode node, Vector preds, Vector succs)
      throws WTException {
    if (VERBOSE)
      System.out.println("=> shouldStart: exec_obj = " + container.getExecutionState() +
          ", node = " + node.getExecutionState());

    // only start node if parent is RUNNING
    if (container == null || container.getExecutionState().equals(ProjectState.RUNNING)) {
      // only auto-start nodes that are in the DEFINED state
      if (node.getExecutionState().equals(ProjectState.DEFINED)) {
        // if no preds, auto-start the node
        if (preds == null) {
          if (VERBOSE)
            System.out.println("   shouldStart - OUT: true (no predecessors)");
          return true;
        }

        for (int i = 0, size = preds.size(); i < size; i++) {
          Object obj = preds.get(i);
          if (obj instanceof ProjectNode) { // check all preds
            ProjectNode activity = (ProjectNode) obj;
            if (!activity.getExecutionState().equals(ProjectState.COMPLETED)) {
              if (VERBOSE)
                System.out.println("   shouldStart - OUT: false (one predecessor not COMPLETED)");
              return false;
            }
          }
        }
        if (VERBOSE)
          System.out.println("   shouldStart - OUT: true: all predecessors COMPLETED");
        return true;
      }
      if (VERBOSE)
        System.out.println("   shouldStart - OUT: false (node not DEFINED)");
      return false;
    } else {
      if (VERBOSE)
        System.out.println("   shouldStart - OUT: false (container is not RUNNING)");
      return false;
    }
  }

  private static String showObjs(List v) {
    if (v == null)
      return "null";

    StringBuffer sb = new StringBuffer("{");
    Object obj;
    int len = v.size();
    for (int i = 0; i < len; i++) {
      obj = v.get(i);
      if (obj instanceof ExecutionObject) {
        sb.append(((ExecutionObject) obj).getName());
      } else if (obj instanceof WTPrincipal) {
        sb.append(((WTPrincipal) obj).getName());
      } else if (obj instanceof WTPrincipalReference) {
        sb.append(((WTPrincipalReference) obj).getName());
      } else if (obj instanceof ObjectReference) {
        sb.append(((ObjectReference) obj).getKey().toString());
      } else {
        sb.append(getOidString(obj));
      }
      if (i < len - 1)
        sb.append(", ");
    }
    sb.append("}");

    return sb.toString();
  }

  private static String getOidString(Object obj) {
    if (obj == null)
      return "null";
    Persistable pers = null;
    String oid = null;
    if (obj instanceof ObjectReference) {
      oid = getOid(obj).toString();
    } else if (obj instanceof Persistable) {
      oid = getOid(obj).toString();
    } else {
      oid = obj.toString();
    }

    // Keeps only the text after the last '.', so a package-qualified identifier string shows just
    // its final segment.
    return oid.substring(oid.lastIndexOf('.') + 1);
  }

  private static ObjectIdentifier getOid(Object obj) {
    if (obj == null)
      return null;
    if (obj instanceof ObjectReference) {
      // A reference whose key is not an ObjectIdentifier fails this cast.
      return (ObjectIdentifier) ((ObjectReference) obj).getKey();
    }
    return PersistenceHelper.getObjectIdentifier((Persistable) obj);
  }

  private ObjectReference getRef(Object obj) throws WTException {
    if (obj == null)
      return null;
    return ObjectReference.newObjectReference((Persistable) obj);
  }

  private void reassignWorkitems(Project2 project, WTUser oldUser, WTUser newUser) throws WTException {
    // Access checks are lifted so the delegation works whatever the session user's rights. The
    // previous setting, not simply true, is restored in finally.
    boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      // uncompleted workitems of oldUser in the project
      Enumeration workItems = WorkflowHelper.service.getUncompletedWorkItems(oldUser,
          WTContainerRef.newWTContainerRef(project));

      // This flag is put in the method context and not removed here, so it stays set for the rest
      // of the call.
      MethodContext.getContext().put("ReassignWorkitemsByPass", Boolean.TRUE);
      while (workItems.hasMoreElements()) {
        WorkItem workItem = (WorkItem) workItems.nextElement();
        // Project work items are delegated through the resource service. All others go through the
        // workflow service.
        if (workItem instanceof ProjectWorkItem)
          ProjResourceHelper.service.delegate((ProjectWorkItem) workItem, newUser);
        else
          WorkflowHelper.service.delegate(workItem, newUser);
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(enforce);
    }
  }

  // get all enabled nodes of pp having the attribute id within id0 and id1
  protected QueryResult getIntervalNodes(ProjectPlan pp, int id0, int id1) throws WTException {
    // Both bounds are inclusive. If id0 > id1 nothing matches.
    QuerySpec qs = new QuerySpec(ProjectNode.class);

    // enabled nodes plus within the correct interval with nodes in the
    // same plan
    qs.appendWhere(
        new SearchCondition(ProjectNode.class, "enabled", "TRUE"), 0);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(ProjectNode.class,
        "planReference.key", "=", getOid(pp)), 0);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(ProjectNode.class, "id",
        ">=", id0), 0);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(ProjectNode.class, "id",
        "<=", id1), 0);

    return PersistenceHelper.manager.find(qs);
  }

  // sets id, parent container, inherited deadline and start time of node0,
  // then subscribes or starts it as appropriate
  protected ProjectNode setInstanceAttributes(ProjectNode node0, WfContainer container,
      Vector preds, Vector succs) throws WTException {
    if (VERBOSE)
      System.out.println("=> setInstanceAttributes: " + node0.getName() + ", id = " +
          node0.getId() + ", time to start = " + getTimeToStart(node0));

    Vector events = new Vector();

    // contained nodes must not be cached while the node is being added
    MethodContext.getContext().put("projmgmt.doNotCacheContainedNodes", Boolean.TRUE);

    // set id, inherited deadline and parent container
    ProjectNode node;
    ProjectPlan pp = ((ExecutionObject) container).getPlan();

    // An id of 0 means unset. A non-zero id is kept as given.
    if (node0.getId() == 0) {
      // current ID hasn't been set
      if (container instanceof ProjectPlan) {
        // set the ID by the maximum ID incremented by 1
        node0.setId(getNextId(pp));
      } else {
        // place the node locally in the sibling list
        MethodContext.getContext().put("propogate" + getOid(node0).getId(), Boolean.TRUE);
        SummaryActivity activity = (SummaryActivity) container;

        // For an empty activity this returns the activity itself, so the node is placed right
        // after it.
        ProjectNode pn = getLastNode(activity); // last contained node
        // re-arrange ID based on last node in the container
        moveAfter(pp, node0, pn, events);
        // moveAfter updates the stored node, so the in-memory copy is reloaded before further
        // edits.
        node0 = (ProjectNode) PersistenceHelper.manager.refresh(node0);
      }
    }
    // else the id was set explicitly, so keep it as is

    node0.setParentProcessRef(WfContainerReference.newWfContainerReference(container));
    node0.setInheritedDeadline(((ExecutionObject) container).getDeadline());

    if (getTimeToStart(node0) == null) {
      ((WfExecutionObject) node0).setTimeToStart(container.getTimeToStart());
      node0.setEstimatedFinishDate(getTimeToStart(node0));

      // node needs to be saved before propagation
      node = (ProjectNode) PersistenceHelper.manager.save(node0);
    } else {
      // start time is given, so it is not computed
      ((WfExecutionObject) node0).getEventConfiguration().setStartComputed(false);
      node0.setEstimatedFinishDate(getTimeToStart(node0));
      node = (ProjectNode) PersistenceHelper.manager.save(node0);
      // Propagation needs the saved node, so it runs after the save.
      SchedulerHelper.propagateTimeToStart(node, null, null, 2);

    }
    // propagate parent changes to children
    ProjMonitorServerHelper.service.propagateChange(node, null);
    SchedulerHelper.propagateFinishDate(node, null);

    // When state changes are not allowed, the node is never started here. It only gets default
    // subscriptions, and only if the project is running.
    if (!node.getConfiguration().isAllowStateChange()) {
      // state changes are not allowed: only subscribe if the project is running
      Project2 project = pp.getProject();
      if (project != null && project.getCtmState().equals(ContainerTeamManagedState.RUNNING)) {
        node = (ProjectNode) ProjectNotification.createDefaultSubscriptions(node);
      }
    } else if (shouldStart((ExecutionObject) container, node, preds, succs)) {
      // start the node right away
      node = (ProjectNode) node.changeState(ProjectState.RUNNING);
    }

    if (VERBOSE)
      System.out.println("   setInstanceAttributes - OUT");
    // Id changes collected by moveAfter are emitted as one event at the end, and only if there are
    // any.
    if (events.size() > 0)
      ProjMgmtHelper.service.emitEvent("NODE_ID_CHANGE", events, this);
    return node;
  }

  // given SummaryActivity, get last contained node
  // in case the activity is empty, return the activity
  protected ProjectNode getLastNode(SummaryActivity activity) throws WTException {
    // The last node is taken in the order getContainedNodes returns.
    Vector v = getContainedNodes(activity).getObjectVectorIfc().getVector();
    int len = v.size();
    if (len == 0) {
      // there is no contained node, so return the activity itself
      return activity;
    } else {
      ProjectNode pn = (ProjectNode) v.get(len - 1); // last contained node
      return pn;
    }
  }
}
