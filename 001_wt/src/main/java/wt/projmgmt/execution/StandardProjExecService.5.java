package wt.projmgmt.execution;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectSetVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.method.MethodContext;
import wt.pds.InflateSpec;
import wt.pds.ObjectVectorOidArray;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.definer.MilestoneTemplate;
import wt.projmgmt.definer.ProjectActivityTemplate;
import wt.projmgmt.definer.ProjectNodeTemplate;
import wt.projmgmt.definer.ProjectProxyTemplate;
import wt.projmgmt.definer.SummaryActivityTemplate;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfConnectorType;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;

/**
 * StandardProjExecService implements the ProjExecService
 * interface. This class is implemented as a Manager service.
 */

public class StandardProjExecService extends StandardManager
		implements ProjExecService, ProjExecServiceSvr, Serializable
{
	private static final boolean VERBOSE;

	private void rewirePredecessors(ProjectNode existingNode, boolean doSchedulesDateUpdate) throws WTException
	{
		if (VERBOSE)
			System.out.println("=> ProjMonitorService.rewirePredecessors: " + existingNode.getName());

		WfConnector parallelConnector = existingNode.getInConnector();
		WfTemplateObject nodeTemplate = existingNode.getTemplateObject();
		Enumeration predTLinks = PersistenceHelper.manager.navigate(nodeTemplate, "destination", NodeTemplateLink.class,
				false);
		Enumeration succTLinks = null, predPrjtNodes = null;
		// These are the incoming links. When the node has an in-connector, they are read from the
		// connector's template instead of the node's own template.
		if (parallelConnector == null)
			succTLinks = PersistenceHelper.manager.navigate(nodeTemplate, "source", NodeTemplateLink.class, false);
		else
		{
			WfNodeTemplate parallelorigin = (WfNodeTemplate) parallelConnector.getTemplateReference().getObject();
			succTLinks = PersistenceHelper.manager.navigate(parallelorigin, "source", NodeTemplateLink.class, false);
		}

		Vector vTemplate = new Vector();
		NodeTemplateLink nodeTL = null;
		// Despite the names, these are the node's outgoing links and vTemplate holds their
		// destinations. Each link is deleted as it is read, so the predecessor recounts below no
		// longer include the removed node.
		while (predTLinks.hasMoreElements())
		{
			nodeTL = (NodeTemplateLink) predTLinks.nextElement();
			vTemplate.add(nodeTL.getDestination());
			PersistenceHelper.manager.delete(nodeTL);
		}
		WfNodeTemplate predTemplate = null, succTemplate = null;
		NodeTemplateLink newLink = null;

		// For each incoming link, every source is joined to every destination, so the node is
		// bypassed. The incoming link is deleted at 141 only after all its replacement links have
		// been tried.
		while (succTLinks.hasMoreElements())
		{
			nodeTL = (NodeTemplateLink) succTLinks.nextElement();
			predTemplate = nodeTL.getSource();
			if (VERBOSE)
				System.out.println("      predecessor template: " + getOid(predTemplate));
			for (int i = 0, ss = vTemplate.size(); i < ss; i++)
			{
				// Every destination collected at 80 is cast to WfConnectorTemplate here, so an
				// outgoing link that ends on any other kind of template throws ClassCastException.
				succTemplate = (WfConnectorTemplate) vTemplate.get(i);
				if (VERBOSE)
					System.out.println("      successor template: " + getOid(succTemplate));
				if (shouldConnect(predTemplate, succTemplate))
				{
					newLink = NodeTemplateLink.newNodeTemplateLink(predTemplate, succTemplate);
					newLink.setParentTemplate(
							WfContainerTemplateReference.newWfContainerTemplateReference(predTemplate.getParentTemplate()));

					// The new link must be saved before the recount below, or the END connector's
					// predecessor count would miss it.
					newLink = (NodeTemplateLink) PersistenceHelper.manager.save(newLink);
					if (succTemplate instanceof WfConnectorTemplate)
					{
						if (((WfConnectorTemplate) succTemplate).getConnectorType().equals(WfConnectorType.END))
						{
							//recount the predecessors of the merge connector
							predPrjtNodes = PersistenceHelper.manager.navigate(succTemplate, "source", NodeTemplateLink.class, false);

							int numPred = 0;
							while (predPrjtNodes.hasMoreElements())
							{
								predPrjtNodes.nextElement();
								numPred++;
							}
							WfConnector succExecNode = (WfConnector) ProjExecServerHelper.service.getExecutionNode(succTemplate);
							succExecNode.setNumberPredecessors(numPred);
							PersistenceHelper.manager.save(succExecNode);
						}
					}
					if (VERBOSE)
						System.out.println("      new link: " + getOid(newLink));
				}
				else
				{
					//recount the predecessors of the merge connector
					WfConnector succExecNode = (WfConnector) ProjExecServerHelper.service.getExecutionNode(succTemplate);
					predPrjtNodes = PersistenceHelper.manager.navigate(succTemplate, "source", NodeTemplateLink.class, false);
					int numPred = 0;
					while (predPrjtNodes.hasMoreElements())
					{
						predPrjtNodes.nextElement();
						numPred++;
					}
					succExecNode.setNumberPredecessors(numPred);
					PersistenceHelper.manager.save(succExecNode);
				}
			}

			PersistenceHelper.manager.delete(nodeTL);
		}

		if (doSchedulesDateUpdate)
		{
			boolean stateChange = (existingNode.getPlan()).getConfiguration().isAllowStateChange();
			for (int i = 0, s = vTemplate.size(); i < s; i++)
			{
				succTemplate = (WfNodeTemplate) vTemplate.get(i);
				// set the earliest time for all successors
				WfNode node = ProjExecServerHelper.service.getExecutionNode(succTemplate);
				// Only successors behind non-END connectors are rescheduled and possibly started.
				// END connectors are skipped.
				if (node instanceof WfConnector && !((WfConnector) node).getConnectorType().equals(WfConnectorType.END))
				{
					ProjectNode successor = ProjExecServerHelper.service.getAssociatedNode((WfConnector) node);
					if (VERBOSE)
						System.out.println("      successor node: " + getOid(successor));
					//set the time and see if we should start
					successor = SchedulerHelper.setEarliestTimeToStart(successor);
					// try to start
					if (stateChange)
					{
						if (shouldStart(null, successor, getPreds(successor).getObjectVectorIfc().getVector(), null))
						{
							successor = (ProjectNode) ProjMonitorHelper.service.changeExecutionState(successor,
									ProjectState.RUNNING);
						}
					}
				}
			}
		}
		if (VERBOSE)
			System.out.println("   rewirePredecessors - OUT");
	}

	/**
	 * Descends through nested summaries that come last. It returns the summary itself when the
	 * summary has no last node, or when that last node is the summary.
	 */
	protected ProjectNode getLastNodeOfSummary(SummaryActivity summary) throws WTException
	{
		ProjectNode node = getLastNode(summary);
		if (node != null && node instanceof SummaryActivity && !((SummaryActivity) node).equals(summary))
			node = getLastNodeOfSummary((SummaryActivity) node);
		else if (node == null || (node instanceof SummaryActivity && summary.equals((SummaryActivity) node)))
			node = summary;
		return node;

	}

	/**
	 * Determines whether a link from the source template to the target template should be created:
	 * the new connection must keep start and end connectors balanced and must not duplicate an existing link.
	 */
	private boolean shouldConnect(WfNodeTemplate sourceTemplate, WfNodeTemplate targetTemplate) throws WTException
	{
		// A START connector never links straight to an END connector.
		if (sourceTemplate instanceof WfConnectorTemplate)
		{
			if (targetTemplate instanceof WfConnectorTemplate)
			{
				if ((((WfConnectorTemplate) sourceTemplate).getConnectorType()).equals(WfConnectorType.START)
						&& (((WfConnectorTemplate) targetTemplate).getConnectorType()).equals(WfConnectorType.END))
				{
					return false;
				}
			}
		}
		else if (sourceTemplate instanceof ProjectNodeTemplate)
		{
			if (targetTemplate instanceof WfConnectorTemplate)
			{
				ProjectNodeTemplate sourceNodeTemplate = (ProjectNodeTemplate) sourceTemplate;
				WfConnectorTemplate targetConnectorTemplate = (WfConnectorTemplate) targetTemplate;
				// A project node may only feed an END connector that has the same parent template,
				// which keeps it from closing a different summary.
				if (targetConnectorTemplate.getConnectorType().equals(WfConnectorType.END))
				{
					//the connection will be to the end of a summary activity,
					//need to check if the parent template of the source and that of the target connector are the same
					if (!((ProjectNodeTemplate) sourceNodeTemplate.getParentTemplate().getObject()).equals(
							(ProjectNodeTemplate) targetConnectorTemplate.getParentTemplate().getObject()))
						return false;
				}

			}
		}
		// An existing link between the two templates is never duplicated.
		NodeTemplateLink ntl = getLink(getOid(sourceTemplate), getOid(targetTemplate));
		if (ntl != null)
			return false;
		return true;
	}

	/**
	 * Returns the link joining the source and the target template, or null if there is none.
	 */

	private NodeTemplateLink getLink(ObjectIdentifier soi, ObjectIdentifier toi) throws WTException
	{
		if (VERBOSE)
			System.out.println("=> getLink: " + soi + ", " + toi);
		QuerySpec qs = new QuerySpec(NodeTemplateLink.class);
		qs.appendWhere(new SearchCondition(NodeTemplateLink.class, "roleAObjectRef.key", "=", soi));
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(NodeTemplateLink.class, "roleBObjectRef.key", "=", toi));
		QueryResult qr = PersistenceHelper.manager.find(qs);
		NodeTemplateLink link = null;
		if (qr.hasMoreElements())
		{
			link = (NodeTemplateLink) qr.nextElement();
			// Only the first match is returned. Extra matches are always printed, whether or not
			// VERBOSE is set.
			if (qr.hasMoreElements())
				System.out.println("*********Many links joining the same two nodes: " + soi + " and " + toi);
		}
		if (VERBOSE)
			System.out.println("   getLink - OUT: " + getOid(link));
		return link;
	}

	private void adjustSuccessorConnectors(ProjectNode node) throws WTException
	{
		int num;
		WfConnector conn;
		if (VERBOSE)
			System.out.println("=> adjustSuccessorConnectors: " + node.getName());
		QueryResult qr = getSuccConns(node);
		while (qr.hasMoreElements())
		{
			conn = (WfConnector) qr.nextElement();
			num = conn.getNumberPredecessors();
			if (VERBOSE)
				System.out.println("   conn = " + getOid(conn) + ", # = " + num);
			// The count is never decremented below zero.
			if (num > 0)
			{
				conn.setNumberPredecessors(num - 1);
				PersistenceHelper.manager.save(conn);
			}
		}
		if (VERBOSE)
			System.out.println("   adjustSuccessorConnectors - OUT");
	}


	private QueryResult getSuccConns(ProjectNode node) throws WTException
	{
		QuerySpec qs = getSuccConnQS(node);
		QueryResult qr = PersistenceHelper.manager.find(qs);
		InflateSpec spec = null;
		try
		{
			// The first query returns only the connectors' class names and ids, selected in
			// getSuccConnQS. The connector objects are then inflated from those ids in a second
			// query.
			spec = new InflateSpec(new ObjectVectorOidArray((ObjectSetVector) qr.getObjectVectorIfc(), 1));
		}
		catch (WTPropertyVetoException pve)
		{
			throw new WTException(pve);
		}
		qr = PersistenceHelper.manager.find(spec);
		return qr;
	}

	/**
	 * Joins the node's template to its outgoing template links, then to the destination connector
	 * templates, and then to the connector execution objects built from those templates.
	 */
	private QuerySpec getSuccConnQS(ProjectNode node) throws WTException
	{
		Class nodeClass = getTemplateClass(node);
		QuerySpec qs = new QuerySpec();

		int pnIndex = qs.appendClassList(nodeClass, false);
		int ntlIndex = qs.appendClassList(NodeTemplateLink.class, false);
		int conntmpIndex = qs.appendClassList(WfConnectorTemplate.class, false);
		int connIndex = qs.appendClassList(WfConnector.class, false);
		qs.appendSelect(new ClassAttribute(WfConnector.class, "thePersistInfo.theObjectIdentifier.classname"),
				connIndex, false);
		qs.appendSelect(new ClassAttribute(WfConnector.class, "thePersistInfo.theObjectIdentifier.id"), connIndex,
				false);
		qs.appendWhere(new SearchCondition(nodeClass, "thePersistInfo.theObjectIdentifier", "=",
				(ObjectIdentifier) ((WfExecutionObject) node).getTemplate().getKey()), pnIndex);
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(nodeClass, "thePersistInfo.theObjectIdentifier.id",
				NodeTemplateLink.class, "roleAObjectRef.key.id"), pnIndex, ntlIndex);
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(WfConnectorTemplate.class, "thePersistInfo.theObjectIdentifier.id",
				NodeTemplateLink.class, "roleBObjectRef.key.id"), conntmpIndex, ntlIndex);
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(WfConnectorTemplate.class, "thePersistInfo.theObjectIdentifier.id",
				WfConnector.class, "template.key.id"), conntmpIndex, connIndex);


		return qs;
	}


	private Class getTemplateClass(ProjectNode node) throws WTException
	{
		if (node instanceof ProjectActivity)
			return ProjectActivityTemplate.class;
		else if (node instanceof Milestone)
			return MilestoneTemplate.class;
		else if (node instanceof ProjectProxy)
			return ProjectProxyTemplate.class;
		else if (node instanceof SummaryActivity)
			return SummaryActivityTemplate.class;
		// Only the four node types above are supported. Any other type fails at run time.
		throw new WTRuntimeException("Class not handled: " + node.getClass().getName());
	}

	/**
	 * Compares by object identifier, not by equals.
	 */
	private boolean isInVector(Vector vt, Object obj) throws WTException
	{
		ObjectIdentifier oid = getOid(obj);
		int s = vt.size();
		for (int i = 0; i < s; i++)
		{
			if (oid.equals(getOid(vt.elementAt(i))))
				return true;
		}
		return false;
	}

	/**
	 * Gives the container's nodes consecutive ids in depth-first order, starting after the
	 * container's own id, with node1 placed right after node2 and after node2's whole subtree.
	 * Returns the last id used. For example, with A=1, B=2, C=3 in the plan and A moved after B,
	 * the result is B=1, A=2, C=3.
	 */
	private int moveAfter(WfContainer container, ProjectNode node1, ProjectNode node2, List vActivitiesToUpdate) throws WTException
	{
		if (VERBOSE)
			System.out.println(
					"=> moveAfter: " + container.getName() + ", container's id = " + getNodeId(container) + ", node1 = " + node1.getName() + ", node2 = " + (node2 == null ? "null" : node2.getName()));
		int id = getNodeId(container);
		// With no node2 in the plan, node1 takes id 1 and the loop below numbers the other nodes
		// after it.
		if (node2 == null && container instanceof ProjectPlan)
			id = setId(node1, 1, vActivitiesToUpdate);
		else if (container instanceof ProjectPlan && MethodContext.getContext().get("fromCreateAction") != null)//if from create action and in the plan
		{
			if (MethodContext.getContext().get("isCreatingAsChild") != null || MethodContext.getContext().get(
					"isInsertToPlan") != null)// for create-as-child or insert-to-plan actions, need to update the plan accordingly
			{
				// When inserting after a summary, node1 has to follow the summary's deepest last
				// member. Otherwise it would land inside the summary's id range.
				if (MethodContext.getContext().get("isInsertToPlan") != null && node2 instanceof SummaryActivity)
				{
					//last member of the summary should receive it!
					node2 = getLastNodeOfSummary((SummaryActivity) node2);
				}
				WTArrayList activities = new WTArrayList();
				QueryResult qr = getProjectNodes(((ProjectPlan) container), null, null);
				ProjectNode node = null;
				while (qr.hasMoreElements())
				{
					node = (ProjectNode) qr.nextElement();
					if (getOid(node1).equals(getOid(node)))
					{
						node.setId(node2.getId() + 1);
						activities.add(node);
					}
					else
					{
						if (node.getId() > node2.getId())
						{
							node.setId(node.getId() + 1);
							vActivitiesToUpdate.add(node);
							activities.add(node);
						}
					}
				}
				PersistenceHelper.manager.save(activities);
			}
			return 1;
		}
		QueryResult qr = getContainedNodes(container);
		ProjectNode node = null;
		while (qr.hasMoreElements())
		{
			node = (ProjectNode) qr.nextElement();
			// node1 is skipped so it isn't numbered at its old position. It gets its id only once
			// node2 is reached.
			if (getOid(node).equals(getOid(node1)))
				continue;
			id++;
			if (node.getId() != id)//set id which hasn't been set yet
			{
				node = (ProjectNode) ProjMgmtServerHelper.lock(node);
				node.setId(id);
				node = (ProjectNode) PersistenceHelper.manager.save(node);
				vActivitiesToUpdate.add(node);
			}
			// Recursing before the node2 check means node1 follows node2's children, not node2
			// itself.
			if (node instanceof SummaryActivity)
			{
				id = moveAfter((SummaryActivity) node, node1, node2, vActivitiesToUpdate);
			}
			if (getOid(node).equals(getOid(node2)))
			{
				id++;
				id = setId(node1, id, vActivitiesToUpdate);
			}
		}
		if (VERBOSE)
			System.out.println("   moveAfter - OUT: " + id);
		return id;
	}


	/**
	 * Same numbering as moveAfter, but node1 takes the id just before node2. With no node2 in the
	 * plan, node1 goes last.
	 */
	private int moveBefore(WfContainer container, ProjectNode node1, ProjectNode node2, List vActivitiesToUpdate) throws WTException
	{
		if (VERBOSE)
			System.out.println(
					"=> moveBefore: " + container.getName() + ", container's id = " + getNodeId(container) + ", node1 = " + node1.getName() + ", node2 = " + (node2 == null ? "null" : node2.getName()));
		int id = getNodeId(container);
		QueryResult qr = getContainedNodes(container);
		ProjectNode node = null;
		while (qr.hasMoreElements())
		{
			node = (ProjectNode) qr.nextElement();
			if (getOid(node).equals(getOid(node1)))
				continue;
			// This check comes before node2 is numbered, so node1 takes node2's slot and node2
			// shifts up by one.
			if (getOid(node).equals(getOid(node2)))
			{
				id++;
				id = setId(node1, id, vActivitiesToUpdate);
			}
			id++;
			if (node.getId() != id)//set id which hasn't been set yet
			{
				node = (ProjectNode) ProjMgmtServerHelper.lock(node);
				node.setId(id);
				node = (ProjectNode) PersistenceHelper.manager.save(node);
				vActivitiesToUpdate.add(node);
			}
			if (node instanceof SummaryActivity)
			{
				id = moveBefore((SummaryActivity) node, node1, node2, vActivitiesToUpdate);
			}
		}
		if (node2 == null && container instanceof ProjectPlan)
		{
			id++;
			id = setId(node1, id, vActivitiesToUpdate);
		}
		if (VERBOSE)
			System.out.println("   moveBefore - OUT: " + id);

		return id;
	}

	/**
	 * Returns null when node1 is already in the target container. With no node2 the target is the
	 * plan itself.
	 */
	private WfContainer getNewContainer(ProjectNode node1, ProjectNode node2) throws WTException
	{
		if (VERBOSE)
			System.out.println("=> getNewContainer: " + node1.getName() + ", node2 = " + (node2 == null ? "null" : node2.getName()));
		WfContainer container = null;
		WfContainer plan = node1.getPlan();
		ObjectIdentifier containerOid = getOid(node1.getParentProcessRef());
		if (VERBOSE)
			System.out.println("   node1 Parent Oid = " + containerOid);

		if (node2 == null)
		{
			if (!getOid(plan).equals(containerOid))
				container = plan;
		}
		else
		{
			ObjectIdentifier node2ContainerOid = getOid(node2.getParentProcessRef());
			if (VERBOSE)
				System.out.println("   node2 Parent Oid = " + node2ContainerOid);
			if (!node2ContainerOid.equals(containerOid))
				container = (WfContainer) node2.getParentProcessRef().getObject();
		}

		if (VERBOSE)
			System.out.println("   getNewContainer - OUT: " + (container == null ? "null" : container.getName()));
		return container;
	}

	private void addToContainer(WfContainer container, ProjectNode node) throws WTException
	{
		if (VERBOSE)
			System.out.println("=> addToContainer: " + container.getName() + ", node = " + node.getName() + ", id = " + node.getId());
		if (container instanceof SummaryActivity)
		{
			Vector vActivities = new Vector();
			vActivities.add(node);
			SummaryActivity summary = (SummaryActivity) container;
			addNodesToSummary(summary, vActivities);
		}
		else
		{ // remove it from the summary
			Vector vActivities = new Vector();
			vActivities.add(node);
			// The node is removed from each enclosing summary in turn until its parent is no
			// longer a summary. The refresh picks up the parent reference changed by the removal.
			container = (WfContainer) node.getParentProcessRef().getObject();
			while (container instanceof SummaryActivity)
			{
				SummaryActivity summary = (SummaryActivity) container;
				removeNodesFromSummary(summary, vActivities);
				node = (ProjectNode) PersistenceHelper.manager.refresh(node);
				container = (WfContainer) node.getParentProcessRef().getObject();
			}
		}
		if (VERBOSE)
			System.out.println("   addToContainer - OUT" + node.getId());
	}

	/**
	 * Anything that isn't a ProjectNode, such as the plan, counts as 0, so numbering starts its
	 * first child at 1.
	 */
	private int getNodeId(Object container)
	{
		int id = 0;
		if (container instanceof ProjectNode)
		{
			id = ((ProjectNode) container).getId();
		}
		return id;
	}

	/**
	 * Returns the last id used. That is the given id for a plain node, or the last id inside the
	 * subtree for a summary. For example, a summary set to 5 with two plain children returns 7.
	 */
	private int setId(ProjectNode node, int id, List vActivitiesToUpdate) throws WTException
	{
		if (VERBOSE)
			System.out.println("=> setId: " + node.getName() + ", old = " + node.getId() + ", new = " + id);
		int newId = id;
		if (node.getId() != id)
		{
			node = (ProjectNode) ProjMgmtServerHelper.lock(node);
			node.setId(id);
			node = (ProjectNode) PersistenceHelper.manager.save(node);
			vActivitiesToUpdate.add(node);
		}
		if (node instanceof SummaryActivity)
		{
			id = renumber((SummaryActivity) node, vActivitiesToUpdate);
			newId = id;
		}
		if (VERBOSE)
			System.out.println("   setId - OUT: " + newId);
		return newId;
	}


	/**
	 * Children take ids one after another from summary.id + 1, depth first. All of the saves are
	 * committed together, or the transaction is rolled back if any step throws.
	 */
	private int renumber(SummaryActivity summary, List vActivitiesToUpdate) throws WTException
	{
		if (VERBOSE)
			System.out.println("=> renumber: " + summary.getName() + ", id = " + summary.getId());
		QueryResult qr = ProjExecHelper.service.getContainedNodes(summary);
		int s = qr.size();
		if (VERBOSE)
			System.out.println("   nodes retrieved = " + s);
		int id = summary.getId();
		Transaction trx = new Transaction();
		try
		{
			trx.start();
			ProjectNode node = null;
			while (qr.hasMoreElements())
			{
				node = (ProjectNode) qr.nextElement();
				id++;
				if (id != node.getId())//set id which hasn't been set yet
				{
					if (VERBOSE)
						System.out.println("   old id = " + node.getId() + ", new id = " + id);
					node = (ProjectNode) ProjMgmtServerHelper.lock(node);
					node.setId(id);
					node = (ProjectNode) PersistenceHelper.manager.save(node);
					vActivitiesToUpdate.add(node);
				}
				if (node instanceof SummaryActivity)
				{
					id = renumber((SummaryActivity) node, vActivitiesToUpdate);
				}
			}
			trx.commit();
			// Clearing trx stops the finally block from rolling back a committed transaction.
			trx = null;
		}
		finally
		{
			if (trx != null)
				trx.rollback();
		}
		if (VERBOSE)
			System.out.println("   renumber - OUT: " + id);
		return id;
	}

	private void disableNodes(ProjectPlan deletedPlan) throws WTException
	{
		//set all activities and milestones to not enabled
		QueryResult qr = ProjExecHelper.service.getProjectNodes(deletedPlan, null, null);// gets ProjectNodes for the plan
		ProjectNode node = null;
		while (qr.hasMoreElements())
		{
			node = (ProjectNode) qr.nextElement();
			node.setEnabled(false);
			PersistenceServerHelper.manager.update(node);
		}
	}

	private void disableDeliverables(ProjectPlan deletedPlan) throws WTException
	{
		//set all deliverables to not enabled
		QueryResult qr = ProjResourceHelper.service.getDeliverables(deletedPlan);// gets deliverables for the plan
		while (qr.hasMoreElements())
		{
			Deliverable dl = (Deliverable) qr.nextElement();
			dl.setEnabled(false);
			PersistenceServerHelper.manager.update(dl);
		}
	}


	private void deleteWorkItems(ProjectPlan deletedPlan) throws WTException
	{
		//delete workitems and assignments
		QuerySpec qs = new QuerySpec(ProjectAssignment.class);
		qs.appendWhere(new SearchCondition(ProjectAssignment.class, "planReference.key", "=", getOid(deletedPlan)),
				0);
		QueryResult qr = PersistenceHelper.manager.find(qs);
		while (qr.hasMoreElements())
		{
			ProjectAssignment pa = (ProjectAssignment) qr.nextElement();
			PersistenceHelper.manager.delete(pa);
		}
		qs = new QuerySpec(ProjectWorkItem.class);
		qs.appendWhere(new SearchCondition(ProjectWorkItem.class, "planReference.key", "=", getOid(deletedPlan)),
				0);
		qr = PersistenceHelper.manager.find(qs);
		while (qr.hasMoreElements())
		{
			ProjectWorkItem piw = (ProjectWorkItem) qr.nextElement();
			PersistenceHelper.manager.delete(piw);
		}
	}



}
