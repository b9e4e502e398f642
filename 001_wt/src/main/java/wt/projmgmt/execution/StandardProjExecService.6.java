package wt.projmgmt.execution;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.method.MethodContext;
import wt.notify.CompositeNotificationSubscription;
import wt.notify.NotificationHelper;
import wt.ownership.OwnershipHelper;
import wt.ownership.OwnershipServerHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.definer.ProjDefinerServerHelper;
import wt.projmgmt.definer.ProjectLinkType;
import wt.projmgmt.definer.ProjectNodeTemplate;
import wt.projmgmt.definer.SummaryActivityTemplate;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableHolder;
import wt.projmgmt.resource.DeliverableLink;
import wt.projmgmt.resource.Work;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;

public class StandardProjExecService extends StandardManager implements ProjExecService, ProjExecServiceSvr, Serializable {
	private static final boolean VERBOSE;
	private static final boolean USE_QUEUE;

	/**
	 * This method should not be called outside of this class.
	 **/
	private ProjectNode changePredecessors(ProjectNode node,
			Vector addPreds, Vector linkTypes, boolean remove)
			throws WTException {
		if (VERBOSE) {
			System.out.println("=> ProjExec.changePredecessors: node = "+ node.getName() + ", id = " +
					getOidString(node) + ", preds = " + showObjs(addPreds) +
					"\n      link types = " + showObjs(linkTypes) + ", remove = " + remove);
		}
		ProjectNode workingNode = null;
		Transaction t = new Transaction();
		try {
			t.start();
			workingNode = (ProjectNode) ProjMgmtServerHelper.lock(
					node);

			// Predecessor links attach to the node's in-connector when it has one, otherwise to
			// the node itself; lockNode is that link target.
			WfNode lockNode = (WfNode) workingNode;
			WfConnector inConn = workingNode.getInConnector();
			if (inConn != null) {
				lockNode = (WfNode) inConn;
			}

			ProjectLinkType linkType;
			boolean        dependencyChanged = false;
			boolean        firstLink         = true;
			WfNode         pred;
			Vector         oldPreds;
			oldPreds = getPreds(workingNode).getObjectVectorIfc().
					getVector();
			if (VERBOSE) {
				System.out.println("      current predecessors = " +
						showObjs(oldPreds));
			}

			// add new predecessors
			int      len   = addPreds.size();
			int      olen;
			boolean found;
			for (int i = 0; i < len; i++) {
				pred = (WfNode) addPreds.elementAt(i);
				ObjectIdentifier predId = getOid(pred);
				if (VERBOSE) {
					System.out.println("      node to add: "+ predId);
				}

				found = false;
				olen  = oldPreds.size();
				for (int j = 0; j < olen; j++) {
					Persistable oldPred = (Persistable) oldPreds.elementAt(
							j);
					if (oldPred == null) {
						if (VERBOSE) {
							System.out.println("   j = " + j +
									". null");
						}
					} else {
						ObjectIdentifier oldPredId = getOid(oldPred);
						if (VERBOSE) {
							System.out.println("      predecessor: " +
									oldPredId);
						}
						if (predId.equals(oldPredId) && linkTypes != null) {
							// linkTypes is read at the same index as addPreds, so both vectors
							// must be the same length and in the same order.
							linkType = (ProjectLinkType) linkTypes.
									elementAt(i);
							// update link type
							ProjDefinerServerHelper.service.setLinkType(pred,
									(WfNode) lockNode, linkType);

							// Clearing a matched entry marks it as kept, so after the add loop
							// only predecessors that were not passed in again stay non-null, and
							// only those are removed when remove is true. With a null linkTypes
							// nothing is matched, so remove drops every current predecessor.
							oldPreds.setElementAt(null, j);
							found = true;
							break;
						}
					}

				} // next old predecessor

				if (!found && linkTypes != null) {
					if (VERBOSE) {
						System.out.println("      add predecessor: "+ getOid(pred));
					}
					dependencyChanged = true;

					// check dependency cycle
					checkDependencyCycle(
							(ProjectNode) pred, workingNode);

					// create link
					linkType = (ProjectLinkType) linkTypes.elementAt(i);
					ProjDefinerServerHelper.service.createLink(
							pred, (WfNode) lockNode, linkType);

					// delete final link if exists
					ProjDefinerServerHelper.service.deleteFinalLink(
							pred, (WfNode) lockNode);

					// delete initial link if exists
					// and the predecessor is a sibling
					if (firstLink &&
							pred.getParentProcessRef().equals(((WfNode) lockNode).
							getParentProcessRef())) {
						WfNode connNode =
								ProjDefinerServerHelper.service.deleteInitialLink((WfNode) lockNode);
						firstLink = false;
						if (connNode != null) {
							lockNode = connNode;
						}
					}
				}

			} // next new predecessor

			// remove old predecessors unless specified otherwise
			if (remove) {
				olen = oldPreds.size();
				for (int i = 0; i < olen; i++) {
					pred = (WfNode) oldPreds.elementAt(i);
					if (pred != null && pred instanceof ProjectNode) {
						if (VERBOSE) {
							System.out.println("      remove predecessor: " +
									getOid(pred));
						}
						dependencyChanged = true;
						ProjDefinerServerHelper.service.
								removeDependency(pred, workingNode);
					}
				}

			} // if (remove)

			if (dependencyChanged) {
				// reset start connector

				WfContainer wfContainer = (WfContainer) (((WfNode)workingNode).getParentProcessRef().
																				getObject());

				Vector predVector;
				// Predecessors are read again after the changes so the connector count and start
				// decision reflect the final links.
				predVector = getPreds(workingNode).getObjectVectorIfc().
						getVector();

				if (predVector.size() != 0) {
					//it may still be connected to pre-nodes
					if (inConn != null) {
						// The in-connector's predecessor count must equal the number of incoming
						// links.
						inConn.setNumberPredecessors(predVector.size());
						PersistenceHelper.manager.save(inConn);
					}
				} else {
					// no predecessors, add node template to start connector
					WfConnectorTemplate wfcTemplate =
							(WfConnectorTemplate) (((WfContainerTemplate) wfContainer.
								getTemplate().getObject()).
								getStartConnector());
					// A node left with no predecessors is hung off the container's start
					// connector, so it can still be reached from the start. Its connector count
					// drops back to 1 for that single link.
					WfDefinerHelper.service.addLinkTemplate(wfcTemplate,
							((WfNodeTemplate) lockNode.
							getTemplateReference().getObject()));
					//re-set to 1
					if (inConn != null) {
						inConn.setNumberPredecessors(1);
						PersistenceHelper.manager.save(inConn);
					}
				}

				//adjust predecessor list
				if (linkTypes != null && remove) {
					QueryResult qr = new QueryResult();
					qr.append(new ObjectVector(addPreds));
					workingNode.setPredecessors(qr);
				}

				// The node starts only if the plan allows state changes and shouldStart agrees.
				// Otherwise only its start time is moved to the earliest allowed time, and only
				// when one is known.
				if (workingNode.getPlan().getConfiguration().isAllowStateChange() && (shouldStart((ExecutionObject) wfContainer, workingNode, predVector, null))) {
					workingNode = (ProjectNode)
							ProjMonitorHelper.service.changeExecutionState(
							workingNode, ProjectState.RUNNING);
				} else {
					Timestamp ts = SchedulerHelper.getEarliestTimeToStart(workingNode);
					if (ts != null) {
						SchedulerHelper.changeTimeToStart(workingNode,
								null, ts, 2);
					}
				}

				ProjMgmtHelper.service.emitEvent(
						"DEPENDENCY_CHANGE", workingNode, this);
			}
			t.commit();
			// Clearing t after commit makes the finally block roll back only when an exception
			// escaped before commit.
			t = null;
		} finally {
			if (t != null) {
				t.rollback();
			}
		}
		if (VERBOSE) {
			System.out.println("   changePredecessors - OUT: " +
					getTimeToStart(workingNode));
		}
		// With USE_QUEUE the in-memory node is returned without a refresh from the database.
		return USE_QUEUE? workingNode:
				(ProjectNode) (PersistenceHelper.manager.refresh(
				workingNode));
	}

	public WfNode getWfNode(WfTemplateObject nodeTemplate)
			throws WTException {
		if (VERBOSE) {
			System.out.println("=> ProjExec.getWfNode: node template = " +
					getOid(nodeTemplate));
		}
		WfNode ret = null;
		Class execObjClass = nodeTemplate.getExecObjClass();
		if (VERBOSE) {
			System.out.println("   execObjClass = "+ execObjClass);
		}
		// The query class comes from the template, so only execution objects of that class are
		// searched.
		QuerySpec query = new QuerySpec(execObjClass);

		query.appendWhere(new SearchCondition(execObjClass, "template.key", "=",
				getOid(nodeTemplate)), 0);
		QueryResult result = PersistenceHelper.manager.find(query);
		// Exactly one execution object per template is expected. Any other count is logged with a
		// stack dump, but the first match, or null when there is none, is still returned.
		if (result.size() != 1) {
			System.out.println("****** " + result.size() +
					" execution nodes found for " +
					nodeTemplate.getName() + " (" + getOid(nodeTemplate) + ")");
			Thread.dumpStack();
		}
		if (result.hasMoreElements()) {
			ret = (WfNode) result.nextElement();
		}
		if (VERBOSE) {
			System.out.println("   getWfNode - OUT: " + getOid(ret));
		}
		return ret;
	}

	private WfConnector getWfConnector(WfConnectorTemplate nodeTemplate)
			throws WTException {
		if (VERBOSE) {
			System.out.println("=> ProjExec.getWfConnector: node template = " +
					getOid(nodeTemplate));
		}
		WfConnector ret = null;
		QuerySpec query = new QuerySpec(WfConnector.class);
		query.appendWhere(new SearchCondition(WfConnector.class,
				"template.key", "=", getOid(nodeTemplate)), 0);
		QueryResult result = PersistenceHelper.manager.find(query);
		// Same one-per-template expectation as getWfNode. A null return is allowed, and callers
		// check for it.
		if (result.size() != 1) {
			System.out.println("****** " + result.size() +
					" execution nodes found for " +
					getOidString(nodeTemplate) + ", type = " +
					nodeTemplate.getConnectorType());
			Thread.dumpStack();
		}
		if (result.hasMoreElements()) {
			ret = (WfConnector) result.nextElement();
		}
		if (VERBOSE) {
			System.out.println("   getWfConnector - OUT: " + getOid(ret));
		}
		return ret;
	}


	private void reparentNodes(SummaryActivity summary) throws WTException {
		if (VERBOSE) { System.out.println("=> reparentNodes: "+ summary.getName()); }

		// keep the contained nodes out of the method context cache
		MethodContext.getContext().put("projmgmt.doNotCacheContainedNodes", Boolean.TRUE);
		Vector nodes = getContainedNodes(summary).getObjectVectorIfc().
				getVector();

		WfContainer parent = (WfContainer) summary.getParentProcessRef().
				getObject();
		// Directly under the plan, the contained nodes move up to the plan. Otherwise they are
		// added to the enclosing summary activity.
		if (parent instanceof ProjectPlan) {
			removeFromSummary(summary, nodes, false);
		} else {
			addToSummary((SummaryActivity) parent, nodes, false);
		}
		if (VERBOSE) {
			System.out.println("   reparentNodes - OUT: " + getOid(parent));
		}
	}


	private void adoptDeliverables(ExecutionObject group)
			throws WTException {
		if (VERBOSE) { System.out.println("=> adoptDeliverables: "+ group.getName()); }
		Deliverable deli;
		QueryResult result;
		Enumeration enum1 =
			PersistenceHelper.manager.navigate(
				(DeliverableHolder) group, "deliverable", DeliverableLink.class);
		while (enum1.hasMoreElements()) {
			deli   = (Deliverable) enum1.nextElement();
			result = PersistenceHelper.manager.navigate(deli,
					"holder",
					DeliverableLink.class);
			if (VERBOSE) {
				System.out.println("   deli = " + deli.getName() + ", # holders = " + result.size());
			}
			// Only a deliverable with exactly one holder is made a project deliverable.
			// Deliverables shared by several holders are left unchanged.
			if (result.size() == 1) {
				// adopt deliverable
				deli.setProjectDeliverable(true);
				deli = (Deliverable) PersistenceHelper.manager.save(deli);
			}
		}
		if (VERBOSE) {
			System.out.println("   adoptDeliverables - OUT");
		}
	}


	/**
	 * Delete connectors and, if any, WfConnectors
	 **/
	private void deleteConnectors(SummaryActivity group)
			throws WTException {
		SummaryActivityTemplate template = (SummaryActivityTemplate) group.
				getTemplate().getObject();
		WfConnectorTemplate conn = template.getStartConnector();
		WfConnector exec = getWfConnector(conn);
		// The executing connector is removed before its template. It may not exist, in which case
		// only the template is removed.
		if (exec != null) {
			PersistenceServerHelper.manager.remove((Persistable) exec);
		}
		PersistenceServerHelper.manager.remove((Persistable) conn);

		Enumeration enum1 = template.getEndConnectors();
		while (enum1.hasMoreElements()) {
			conn = (WfConnectorTemplate) enum1.nextElement();
			exec = getWfConnector(conn);
			if (exec != null) {
				PersistenceServerHelper.manager.remove((Persistable) exec);
			}
			PersistenceServerHelper.manager.remove((Persistable) conn);
		}
	}


	/**
	 * Obtain next applicable node id for a given plan
	 **/
	private int getNextId(ProjectPlan plan) throws WTException {
		QuerySpec query = new QuerySpec(ProjectNode.class);
		query.appendWhere(new SearchCondition(ProjectNode.class,
				"enabled", "TRUE"), 0);
		//enabled nodes only
		query.appendAnd();
		query.appendWhere(new SearchCondition(ProjectNode.class, "planReference.key",
				"=", getOid(plan)), 0);
		QueryResult result = PersistenceHelper.manager.find(query);
		Vector nodes;

		if (result.size() == 0) {
			return 1;
		} else {
			nodes = result.getObjectVectorIfc().getVector();
			// Collections.sort uses the nodes' natural ordering, and the last element is taken as
			// the highest id. Gaps are not reused: ids 1, 2 and 5 give 6. A plan with no enabled
			// nodes starts at 1.
			Collections.sort(nodes);
			return ((ProjectNode) nodes.elementAt(nodes.size() - 1)).getId() + 1;
		}
	}


	private void reorderNodeIds(ProjectPlan plan, int deletedId)
			throws WTException {
		if (VERBOSE) {
			System.out.println("=> ProjExec.reorderNodeIds: "+
					plan.getName() + ", removed id = " + deletedId);
		}
		QuerySpec query = new QuerySpec(ProjectNode.class);
		query.appendWhere(new SearchCondition(ProjectNode.class,
				"enabled", "TRUE"), 0);
		//enabled nodes only
		query.appendAnd();
		query.appendWhere(new SearchCondition(ProjectNode.class, "planReference.key",
							"=", getOid(plan)), 0);
		query.appendAnd();
		query.appendWhere(new SearchCondition(ProjectNode.class, "id", ">", deletedId), 0);
		QueryResult result = PersistenceHelper.manager.find(query);
		Vector nodes = result.getObjectVectorIfc().
				getVector();
		Collections.sort(nodes);

		Transaction t = new Transaction();
		try {
			t.start();
			// Closes the gap left by a deleted id. Deleting 3 from 1..5 renumbers 4 to 3 and 5 to
			// 4, in sorted order starting at deletedId.
			int             curId = deletedId;
			int             num   = nodes.size();
			for (int i = 0; i < num; i++) {
				ProjectNode node = (ProjectNode) nodes.get(i);
				// Each node is locked before its id changes. All renumbering and the event share
				// one transaction.
				node = (ProjectNode) ProjMgmtServerHelper.lock(node);
				node.setId(curId++);
				node = (ProjectNode) PersistenceHelper.manager.save(node);
			}
			// The NODE_ID_CHANGE event is emitted only when at least one id actually changed.
			if (nodes.size() > 0) {
				ProjMgmtHelper.service.emitEvent(
						"NODE_ID_CHANGE", nodes, this);
			}
			t.commit();
			t = null;
		} finally {
			if (t != null) {
				t.rollback();
			}
		}
		if (VERBOSE) {
			System.out.println( "   reorderNodeIds - OUT: " + nodes.size());
		}
	}


	private void setDeliverableAttributes(ProjectActivity node, Deliverable deli)
			throws WTException {
		// Name and description are filled from the node only when unset. Every other attribute
		// below is overwritten.
		if (deli.getName() == null) {
			deli.setName(node.getName());
		}
		if (deli.getDescription() == null) {
			deli.setDescription(node.getDescription());
		}
		deli.setExecutionState(node.getExecutionState());
		deli.setDeadline(node.getDeadline());
		deli.setStartTime(node.getStartTime());
		deli.setEndTime(node.getEndTime());
		deli.setExecutionState(node.getExecutionState());
		deli.setEnabled(node.isEnabled());
		deli.setEstimatedFinishDate(node.getEstimatedFinishDate());
		deli.setHealthStatus(node.getHealthStatus());
		deli.setStatusDescription(node.getStatusDescription());
		deli.setPercentComplete(node.getPercentComplete());
		deli.setInheritedDeadline(node.getInheritedDeadline());
		deli.setRiskValue(node.getRiskValue());
		deli.setRiskDescription(node.getRiskDescription());
		deli.setConfiguration(node.getConfiguration());
		// Roll-up is turned off so the deliverable keeps the values taken from the node instead of
		// computing its own.
		deli.getConfiguration().setRollUpStatus(false);
		deli.getConfiguration().setRollUpPercentComplete(false);
		deli.getConfiguration().setRollUpFinishDate(false);
		deli.setAfterDeadline(node.getAfterDeadline());
		deli.setBeforeDeadline(node.getBeforeDeadline());
		deli.setProjectCategory(node.getProjectCategory());
		// Performed work is total work scaled by percent complete: a total of 40 at 25% gives 0.25
		// * 40 = 10.
		double percentComplete = ((double) node.getPercentComplete())/100.;
		deli.setPerformedWork(new Work(deli.getTotalWork().doubleValue() * percentComplete));
		deli.setTotalWorkCost(node.getTotalWorkCost());
		deli.setCurrentWorkCost(node.getCurrentWorkCost());
		deli.setDuration(node.getTemplateObject().getDuration());
		// A saved deliverable has its ownership replaced through the service. An unsaved one just
		// gets the node's owner set on the object.
		if (PersistenceHelper.isPersistent(deli)) {
			OwnershipServerHelper.service.replaceOwnership(
					node, deli, false);
		} else {
  		  OwnershipHelper.setOwner(deli, OwnershipHelper.getOwner(node));
		}
	}


	private void copyNodeAttributes(ProjectNode oldNode, ProjectNode newNode) {
		newNode.setId(oldNode.getId());
		newNode.setName(oldNode.getName());
		newNode.setDescription(oldNode.getDescription());
		newNode.setExecutionState(oldNode.getExecutionState());
		newNode.setDeadline(oldNode.getDeadline());
		newNode.setStartTime(oldNode.getStartTime());
		newNode.setEndTime(oldNode.getEndTime());
		newNode.setExecutionState(oldNode.getExecutionState());
		newNode.setEnabled(oldNode.isEnabled());
		newNode.setStatusDescription(oldNode.getStatusDescription());
		newNode.setInheritedDeadline(oldNode.getInheritedDeadline());
		newNode.setRiskValue(oldNode.getRiskValue());
		newNode.setRiskDescription(oldNode.getRiskDescription());
		newNode.setTotalWork(oldNode.getTotalWork());
		newNode.setTotalWorkCost(oldNode.getTotalWorkCost());
		newNode.setHealthStatus(oldNode.getHealthStatus());
		newNode.setEstimatedFinishDate(oldNode.getEstimatedFinishDate());
		newNode.setPercentComplete(oldNode.getPercentComplete());
		newNode.setPerformedWork(oldNode.getPerformedWork());
		newNode.setCurrentWorkCost(oldNode.getCurrentWorkCost());
		newNode.setConfiguration(oldNode.getConfiguration());
		// Roll-up flags are set after the configuration is assigned so they depend only on the new
		// node's type.
		if (newNode instanceof ProjectProxy) {
			// proxies roll up all properties
			newNode.getConfiguration().setRollUpStatus(true);
			newNode.getConfiguration().setRollUpPercentComplete(true);
			newNode.getConfiguration().setRollUpFinishDate(true);
			newNode.getConfiguration().setRollUpWork(true);
			newNode.getConfiguration().setRollUpCost(true);
		} else {
			// other nodes roll up none of them
			newNode.getConfiguration().setRollUpStatus(false);
			newNode.getConfiguration().setRollUpPercentComplete(false);
			newNode.getConfiguration().setRollUpFinishDate(false);
			newNode.getConfiguration().setRollUpWork(false);
			newNode.getConfiguration().setRollUpCost(false);
		}
		newNode.setAfterDeadline(oldNode.getAfterDeadline());
		newNode.setBeforeDeadline(oldNode.getBeforeDeadline());
		newNode.setProjectCategory(oldNode.getProjectCategory());
		newNode.setParentProcessRef(oldNode.getParentProcessRef());
	}


	private void resetDynamicAttributes(ProjectNode node) {
		//reset attributes that are dynamically calculated
		node.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
		node.setStatusDescription(null);
		node.setPercentComplete(0);
		node.setRiskValue(null);
		node.setRiskDescription(null);
		node.getConfiguration().setRollUpStatus(true);
		node.getConfiguration().setRollUpPercentComplete(true);
		node.getConfiguration().setRollUpFinishDate(true);
		node.getConfiguration().setRollUpWork(true);
		node.getConfiguration().setRollUpCost(true);
		// temporary set finish date
		java.sql.Timestamp finishDate = node.getStartTime();
		// Without a start time, the time to start serves as the provisional finish date.
		if (finishDate == null) {
			finishDate = getTimeToStart(node);
		}
		node.setEstimatedFinishDate(finishDate);
		node.setPercentComplete(0);
		node.setTotalWork(new Work(0.0));
		node.setPerformedWork(new Work(0.0));
		node.setTotalWorkCost(new Currency(0.0));
		node.setCurrentWorkCost(new Currency(0.0));
	}


	private ExecutionObject copySubscriptions(ExecutionObject oldObject, ExecutionObject newObject)
			throws WTException {
		if (VERBOSE) {
			System.out.println("**** copySubscriptions from: "+ oldObject);
		}
		if (VERBOSE) {
			System.out.println("**** copySubscriptions to: "+ newObject);
		}
		// Every subscription on the old object is copied onto the new one. The new object is
		// refreshed before return so the caller gets its stored state.
		Iterator itr = NotificationHelper.manager.getSubscriptionsForTarget(getRef(oldObject)).iterator();
		WTArrayList list = new WTArrayList();
		list.add(newObject);
		CompositeNotificationSubscription sub;
		while (itr.hasNext()) {
			sub = (CompositeNotificationSubscription) itr.next();
			NotificationHelper.manager.copyObjectSubscription(sub, list);
		}
		return (ExecutionObject) (PersistenceHelper.manager.refresh(newObject));
	}


	private void copyWfAttributes(WfExecutionObject oldNode, WfExecutionObject newNode) {
		newNode.setPriority(oldNode.getPriority());
		newNode.setContext(oldNode.getContext());
		newNode.setTimeToStart(oldNode.getTimeToStart());
		newNode.setTimeToDeadline(oldNode.getTimeToDeadline());
		newNode.setTimePastDeadline(oldNode.getTimePastDeadline());
		newNode.setEventConfiguration(oldNode.getEventConfiguration());
	}


	private void copyWfTemplateAttributes(WfTemplateObject oldTemplate, WfTemplateObject newTemplate) {
		// copy attributes
		newTemplate.setDuration(oldTemplate.getDuration());
		newTemplate.setProcessDuration(oldTemplate.getProcessDuration());
		newTemplate.setStartDelay(oldTemplate.getStartDelay());
		newTemplate.setStartProcessDelay(oldTemplate.getStartProcessDelay());
		newTemplate.setResponsibleRole(oldTemplate.getResponsibleRole());
		newTemplate.setOverdueNotificationList(oldTemplate.getOverdueNotificationList());
		newTemplate.setContextSignature(oldTemplate.getContextSignature());
	}


	private void transferDependencies(ProjectNodeTemplate oldTemplate, ProjectNodeTemplate newTemplate)
			throws WTException {
		if (VERBOSE) {
			System.out.println( "=> transferDependencies: " + getOidString(oldTemplate) + " to " +
					getOidString(newTemplate));
		}
		try {
			Persistable oldFrom = oldTemplate;
			WfNodeTemplate newFrom = newTemplate;
			// Dependencies enter through the in-connector when one exists, so old and new entry
			// points are resolved the same way.
			WfConnectorTemplate conn = oldTemplate.getInConnector();
			if (conn != null) {
				oldFrom = conn;
			}
			conn = newTemplate.getInConnector();
			if (conn != null) {
				newFrom = conn;
			}
			Enumeration enum1;
			NodeTemplateLink link;

			// delete newFrom links
			enum1 = PersistenceHelper.manager.navigate(
					newFrom, "source",
					NodeTemplateLink.class, false);
			while (enum1.hasMoreElements()) {
				link = (NodeTemplateLink) enum1.nextElement();
				PersistenceServerHelper.manager.remove((Persistable) link);
			}

			// ... --> oldFrom becomes ... --> newFrom
			enum1 = PersistenceHelper.manager.navigate(
					oldFrom, "source",
					NodeTemplateLink.class, false);
			while (enum1.hasMoreElements()) {
				link = (NodeTemplateLink) enum1.nextElement();
				link.setDestination(newFrom);
				PersistenceHelper.manager.save(
						(Persistable) link);
			}

			// oldTemplate --> ... becomes newTemplate --> ...
			enum1 = PersistenceHelper.manager.navigate(
					oldTemplate, "destination", NodeTemplateLink.class, false);
			while (enum1.hasMoreElements()) {
				link = (NodeTemplateLink) enum1.nextElement();
				link.setSource(newTemplate);
				PersistenceHelper.manager.save(
						(Persistable) link);
			}
		} catch (WTPropertyVetoException wtve) {
			throw new WTException(wtve);
		}
		if (VERBOSE) { System.out.println("   transferDependencies - OUT"); }
	}

}
