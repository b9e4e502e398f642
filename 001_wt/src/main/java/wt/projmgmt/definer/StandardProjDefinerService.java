package wt.projmgmt.definer;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjExecServerHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfNodeTemplateReference;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfTemplateObjectReference;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfConnectorAction;
import wt.workflow.engine.WfConnectorFunction;
import wt.workflow.engine.WfConnectorState;
import wt.workflow.engine.WfConnectorType;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfRouterType;
import wt.workflow.engine.WfTransition;

/**
 * Standard implementation of the <code>ProjDefinerService</code> methods.
 */
public class StandardProjDefinerService extends StandardManager implements ProjDefinerService, ProjDefinerServiceSvr, Serializable {

    private static final String RESOURCE = "wt.projmgmt.definer.definerResource";
    private static final String CLASSNAME = StandardProjDefinerService.class.getName();
    private static final boolean VERBOSE;

    static {
        try {
            // Verbose tracing is read once at class load. A failure here makes the class unusable
            // rather than silently defaulting.
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.projmgmt.definer.verbose", false);
        } catch (Throwable t) {
            System.err.println("Error initializing " + CLASSNAME);
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    public StandardProjDefinerService() {}

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardProjDefinerService newStandardProjDefinerService() throws WTException {
        StandardProjDefinerService instance = new StandardProjDefinerService();
        instance.initialize();
        return instance;
    }

    /**
     * Creates a template for the given project plan.
     * 
     * @param plan The given project plan.
     * @return The template for the given project plan.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public ProjectPlanTemplate createProjectPlanTemplate(ProjectPlan plan) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjDefiner.createProjectPlanTemplate: " + plan.getName());
        }
        Transaction trans = new Transaction();
        try {
            trans.start();

            ProjectPlanTemplate template = (ProjectPlanTemplate) plan.createTemplateObject();
            template.setDuration(getTimeToElapse(0));
            template = (ProjectPlanTemplate) PersistenceHelper.manager.save(template);

            trans.commit();
            trans = null;

            if (VERBOSE) {
                System.out.println("   createProjectPlanTemplate - OUT: " + getIdString(template));
            }

            return template;
        } finally {
            if (trans != null) {
                trans.rollback();
            }
        }
    }

    /**
     * Gets the link type between a node and its successor.
     * 
     * @param node The source node.
     * @param successor The destination node.
     * @return The type of link.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public ProjectLinkType getLinkType(ProjectNode node, ProjectNode successor) throws WTException {
        if (VERBOSE) {
            System.out.println("=> getLinkType: " + node.getName() + " -> " + successor.getName());
        }

        // look at the link and deduce its type
        WfNodeTemplate t1 = (WfNodeTemplate) node.getTemplateReference().getObject();
        WfNodeTemplate t2 = (WfNodeTemplate) successor.getTemplateReference().getObject();
        ObjectReference t2ref = getRef(t2);

        // if the existing template is ProjectNodeTemplate, then step back
        // to the associated in-connector template, and get the link to it
        if (t2 instanceof ProjectNodeTemplate) {
            t2ref = ((ProjectNodeTemplate) t2).getInConnectorRef();
        }
        NodeTemplateLink link = getLink(getRef(t1), t2ref);

        // compute link type
        ProjectLinkType type = null;
        // COMPLETE takes precedence over START. Null is returned when neither event fires.
        if (WfConnectorAction.FIRE.equals(link.getAction(WfTransition.COMPLETE))) {
            type = ProjectLinkType.FINISH_START;
        } else if (WfConnectorAction.FIRE.equals(link.getAction(WfTransition.START))) {
            type = ProjectLinkType.START_START;
        }

        if (VERBOSE) {
            System.out.println("   getLinkType - OUT: " + type);
        }
        return type;
    }

    /**
     * Creates a template for the given activity, and adds to the given project plan.
     * 
     * @param plan The project plan.
     * @param activity the activity.
     * @return The template.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public ProjectActivity createProjectActivityTemplate(ProjectPlan plan, ProjectActivity activity) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjDefiner.createActivityTemplate: " + activity.getName());
        }

        Transaction trans = new Transaction();
        try {
            trans.start();

            // creates template
            ProjectActivityTemplate t = (ProjectActivityTemplate) activity.createTemplateObject();
            // The in-connector template is created before the node template, because the node
            // template must reference it before it is saved.
            WfConnectorTemplate cTemplate = createInConnectors(plan, activity);
            t.setInConnectorRef(WfNodeTemplateReference.newWfNodeTemplateReference(cTemplate));
            t.setDuration(getTimeToElapse(0));
            t = (ProjectActivityTemplate) PersistenceHelper.manager.save(t);

            // creates link from inconnector to node template
            WfDefinerHelper.service.addLinkTemplate(cTemplate, t);

            activity.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference(t));
            activity = (ProjectActivity) PersistenceHelper.manager.save(activity);

            ProjectPlanTemplate pTemplate = (ProjectPlanTemplate) plan.getTemplateObject();
            // add node template to parent plan template
            WfDefinerHelper.service.addStepTemplate(pTemplate, t);

            // add link from plan's in connector to node's in connector
            WfDefinerHelper.service.addLinkTemplate(pTemplate.getStartConnector(), cTemplate);

            trans.commit();
            trans = null;
            if (VERBOSE) {
                System.out.println("   createActivityTemplate - OUT: " + getIdString(t));
            }

            return activity;
        } finally {
            if (trans != null) {
                trans.rollback();
            }
        }

    }

    /**
     * Creates a template for the given milestone, and adds it to the given project plan.
     * 
     * @param plan The project plan.
     * @param milestone The milestone.
     * @return The new template.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public Milestone createMilestoneTemplate(ProjectPlan plan, Milestone milestone) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjDefiner.createMilestoneTemplate: " + milestone.getName());
        }

        Transaction trans = new Transaction();
        try {
            trans.start();

            // creates template
            MilestoneTemplate t = (MilestoneTemplate) milestone.createTemplateObject();
            WfConnectorTemplate cTemplate = createInConnectors(plan, milestone);
            t.setInConnectorRef(WfNodeTemplateReference.newWfNodeTemplateReference(cTemplate));
            t.setDuration(getTimeToElapse(0));
            t = (MilestoneTemplate) PersistenceHelper.manager.save(t);

            // creates link from inconnector to node template
            WfDefinerHelper.service.addLinkTemplate(cTemplate, t);

            milestone.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference(t));
            milestone = (Milestone) PersistenceHelper.manager.save(milestone);

            ProjectPlanTemplate pTemplate = (ProjectPlanTemplate) plan.getTemplateObject();
            // add node template to parent plan template
            WfDefinerHelper.service.addStepTemplate(pTemplate, t);

            // add link from plan's in connector to node's in connector
            WfDefinerHelper.service.addLinkTemplate(pTemplate.getStartConnector(), cTemplate);

            trans.commit();
            trans = null;
            if (VERBOSE) {
                System.out.println("   createMilestoneTemplate - OUT: " + getIdString(t));
            }

            return milestone;
        } finally {
            if (trans != null) {
                trans.rollback();
            }
        }
    }

    /**
     * Creates a template for the summary activity, and adds it to the giving project plan.
     * 
     * @param plan The project plan.
     * @param activity The summary activity template.
     * @return The summary activity.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public SummaryActivity createSummaryActivityTemplate(ProjectPlan plan, SummaryActivity activity) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjDefiner.createSummaryActivityTemplate: " + activity.getName());
        }

        Transaction trans = new Transaction();
        try {
            trans.start();

            // creates template
            SummaryActivityTemplate t = (SummaryActivityTemplate) activity.createTemplateObject();
            WfConnectorTemplate cTemplate = createInConnectors(plan, activity);
            t.setInConnectorRef(WfNodeTemplateReference.newWfNodeTemplateReference(cTemplate));
            t.setDuration(getTimeToElapse(0));
            t = (SummaryActivityTemplate) PersistenceHelper.manager.save(t);

            activity.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference(t));
            activity = (SummaryActivity) PersistenceHelper.manager.save(activity);

            // the summary activity is its own performer and requester
            activity.setPerformerRef(WfContainerReference.newWfContainerReference(activity));
            activity.setRequesterRef(WfContainerReference.newWfContainerReference(activity));
            activity = (SummaryActivity) PersistenceHelper.manager.save(activity);

            // creates link from inconnector to node template
            WfDefinerHelper.service.addLinkTemplate(cTemplate, t);

            ProjectPlanTemplate pTemplate = (ProjectPlanTemplate) plan.getTemplateObject();
            // add node template to parent plan template
            WfDefinerHelper.service.addStepTemplate(pTemplate, t);
            // add link from plan's in connector to node's in connector
            WfDefinerHelper.service.addLinkTemplate(pTemplate.getStartConnector(), cTemplate);

            // create start and end connector templates for container
            createStartEndConnectors(t, activity);

            trans.commit();
            trans = null;
            if (VERBOSE) {
                System.out.println("   createSummaryActivityTemplate - OUT: " + getIdString(t));
            }

            return activity;
        } finally {
            if (trans != null) {
                trans.rollback();
            }
        }
    }

    /**
     * Creates a proxy template for the given subplan, and adds it to the given project plan.
     * 
     * @param plan The project plan.
     * @param proxy The proxy node for a subplan.
     * @return The node for the subplan proxy.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public ProjectProxy createProjectProxyTemplate(ProjectPlan plan, ProjectProxy proxy) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjDefiner.createProjectProxyTemplate: name = " + proxy.getName());
        }

        Transaction trans = new Transaction();
        try {
            trans.start();

            // creates template
            ProjectProxyTemplate t = (ProjectProxyTemplate) proxy.createTemplateObject();
            WfConnectorTemplate cTemplate = createInConnectors(plan, proxy);
            t.setInConnectorRef(WfNodeTemplateReference.newWfNodeTemplateReference(cTemplate));
            t.setDuration(getTimeToElapse(0));
            t = (ProjectProxyTemplate) PersistenceHelper.manager.save(t);

            // creates link from inconnector to node template
            WfDefinerHelper.service.addLinkTemplate(cTemplate, t);

            proxy.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference(t));
            proxy = (ProjectProxy) PersistenceHelper.manager.save(proxy);

            ProjectPlanTemplate pTemplate = (ProjectPlanTemplate) plan.getTemplateObject();

            if (VERBOSE) {
                System.out.println("   plan template = " + getIdString(pTemplate) + "\n      start connector = " + getIdString(pTemplate.getStartConnector()));
            }

            // add node template to parent plan template
            WfDefinerHelper.service.addStepTemplate(pTemplate, t);

            // add link from plan's in connector to node's in connector
            WfDefinerHelper.service.addLinkTemplate(pTemplate.getStartConnector(), cTemplate);

            trans.commit();
            trans = null;
            if (VERBOSE) {
                System.out.println("   createProjectProxyTemplate - OUT: " + getIdString(t));
            }

            return proxy;
        } finally {
            if (trans != null) {
                trans.rollback();
            }
        }
    }

    /**
     * Creates a static template for a node, and then add it to the given container.
     * 
     * @param container The container where the node will be added.
     * @param node The node to add.
     * @return The node added.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public ProjectNode createNodeTemplate(WfContainer container, ProjectNode node) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjDefiner.createNodeTemplate: " + node.getName());
        }

        Transaction trans = new Transaction();
        try {
            trans.start();

            // creates template
            WfTemplateObject t = createTemplateObject(node);
            WfConnectorTemplate cTemplate = createInConnectors(container, node);
            ((ProjectNodeTemplate) t).setInConnectorRef(WfNodeTemplateReference.newWfNodeTemplateReference(cTemplate));
            t.setDuration(getTimeToElapse(0));
            t = (WfTemplateObject) PersistenceHelper.manager.save(t);

            // creates link from inconnector to node template
            WfDefinerHelper.service.addLinkTemplate(cTemplate, t);

            // save node with template reference
            ((WfExecutionObject) node).setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference(t));
            node = (ProjectNode) PersistenceHelper.manager.save((Persistable) node);

            if (node instanceof SummaryActivity) {
                // the summary activity is its own performer and requester
                ((SummaryActivity) node).setPerformerRef(WfContainerReference.newWfContainerReference((SummaryActivity) node));
                ((SummaryActivity) node).setRequesterRef(WfContainerReference.newWfContainerReference((SummaryActivity) node));
                node = (ProjectNode) PersistenceHelper.manager.save((Persistable) node);
            }

            // add node template to parent container template
            WfContainerTemplate pTemplate = (WfContainerTemplate) ((WfExecutionObject) container).getTemplate().getObject();
            WfDefinerHelper.service.addStepTemplate(pTemplate, t);

            // add link from template's in connector to node's in connector
            WfDefinerHelper.service.addLinkTemplate(pTemplate.getStartConnector(), cTemplate);

            // A summary activity is itself a container and needs its own start and end connectors.
            if (node instanceof SummaryActivity) {
                createStartEndConnectors((WfContainerTemplate) t, (SummaryActivity) node);
            }

            // Inside a summary activity every node also feeds the container's single end
            // connector, so the summary can complete.
            if (container instanceof SummaryActivity) {
                // connects the end connector of summary activity
                WfConnectorTemplate endcTemplate;
                Enumeration enm = pTemplate.getEndConnectors();
                if (enm.hasMoreElements()) {
                    endcTemplate = (WfConnectorTemplate) enm.nextElement();
                } else {
                    throw new WTRuntimeException(container.getName() + " doesn't have end connector");
                }
                if (enm.hasMoreElements()) {
                    throw new WTRuntimeException(container.getName() + " has more than one end connector");
                }
                // add link from node template to template's end connector
                createLinkTemplate(t, endcTemplate);
            }

            trans.commit();
            trans = null;
            if (VERBOSE) {
                System.out.println("   createNodeTemplate - OUT: " + getIdString(t));
            }

            return node;
        } finally {
            if (trans != null) {
                trans.rollback();
            }
        }
    }

    /**
     * Remove relationship between a node and a successor.
     * 
     * @param node The source node.
     * @param successor The destination node.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public void removeDependency(WfNode node, WfNode successor) throws WTException {
        if (VERBOSE) {
            System.out.println("=> removeDependency: " + getOid(node) + ", " + getOid(successor));
        }

        Transaction trans = new Transaction();
        try {
            trans.start();

            if (node instanceof ProjectNode && successor instanceof ProjectNode) {
                // successor might be in another container
                WfContainer succContainer = (WfContainer) successor.getParentProcessRef().getObject();
                WfContainer sourceContainer = (WfContainer) node.getParentProcessRef().getObject();
                // Only when the successor sits in the same summary container as the node: if that
                // successor is the node's only successor in the container, the node gets a link to
                // the container's end connector. Without it, removing the dependency would leave
                // the node with no path to the end connector.
                if (succContainer instanceof SummaryActivity && getOid(succContainer).equals(getOid(sourceContainer))) {
                    // check if there is only one successor in the same container
                    QueryResult qr = ProjExecHelper.service.getSuccessors((ProjectNode) node);
                    int count = 0;
                    WfNode tempNode = null;
                    WfContainer tempContainer = null;
                    ObjectIdentifier oid = getOid(sourceContainer);
                    if (VERBOSE)
                        System.out.println(" sourceContainer is [" + sourceContainer + "]");
                    while (qr.hasMoreElements()) {
                        tempNode = (WfNode) qr.nextElement();
                        tempContainer = (WfContainer) tempNode.getParentProcessRef().getObject();
                        if (VERBOSE)
                            System.out.println("  tempNode is [" + tempNode + "]");
                        if (VERBOSE)
                            System.out.println("  tempContainer is [" + tempContainer + "]");
                        if (getOid(tempContainer).equals(oid))
                            count++;
                    }
                    if (VERBOSE)
                        System.out.println("Count is [" + count + "]");
                    if (count == 1) {
                        // if there is then add link from node to end connector of successor container
                        WfContainerTemplate t = (WfContainerTemplate) succContainer.getTemplate().getObject();
                        Enumeration enm = t.getEndConnectors();
                        WfConnectorTemplate endCTemplate;
                        if (enm.hasMoreElements()) {
                            endCTemplate = (WfConnectorTemplate) enm.nextElement();
                        } else {
                            throw new WTRuntimeException(succContainer.getName() + " doesn't have end connector");
                        }
                        NodeTemplateLink lk = createLinkTemplate((ProjectNodeTemplate) ((ProjectNode) node).getTemplateObject(), endCTemplate);
                        if (VERBOSE) {
                            System.out.println("   added: " + getOid(lk));
                        }
                    }
                }
            }

            // gets node to remove link from
            WfNode n = successor;
            // Dependencies end at the successor's in-connector when it has one, so the link has to
            // be looked up there.
            WfNode inConnector = ((ProjectNode) successor).getInConnector();
            if (inConnector != null) {
                n = inConnector;
            }
            // gets template links
            NodeTemplateLink lk = getLink(node.getTemplateReference(), n.getTemplateReference());
            if (lk != null) {
                // removes template link
                PersistenceHelper.manager.delete((Persistable) lk);
            }

            if (successor instanceof ProjectNode) {
                // Removing a predecessor can move the successor's earliest start, so that start is
                // recomputed.
                SchedulerHelper.setEarliestTimeToStart((ProjectNode) successor);
            }

            trans.commit();
            trans = null;
            if (VERBOSE) {
                System.out.println("   removeDependency - OUT");
            }
        } finally {
            if (trans != null) {
                trans.rollback();
            }
        }
    }

    /**
     * Sets the link type between the template of a node and the template of its successor.
     * 
     * @param node The source node.
     * @param successor The destination node.
     * @param type The type of link.
     * @return The link defined.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public NodeTemplateLink setLinkType(WfNode node, WfNode successor, ProjectLinkType type) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjDefiner.setLinkType: node = " + getIdString(node) + ", succ = " + getIdString(successor) + ", type = " + type);
        }

        // look at the link and deduce its type
        WfNodeTemplate t1 = (WfNodeTemplate) node.getTemplateReference().getObject();
        WfNodeTemplate t2 = (WfNodeTemplate) successor.getTemplateReference().getObject();
        NodeTemplateLink lk = getLink(getRef(t1), getRef(t2));
        // compute link type
        WfTransition event = null;
        WfConnectorAction action = WfConnectorAction.FIRE;

        if (type.equals(ProjectLinkType.FINISH_START)) {
            event = WfTransition.COMPLETE;
        } else if (type.equals(ProjectLinkType.START_START)) {
            event = WfTransition.START;
        } else {
            // Only FINISH_START and START_START are supported. The exception is thrown before the
            // link is modified.
            throw new WTRuntimeException("Link type not supported: " + type);
        }

        Enumeration enm = lk.getMappedEvents();
        if (enm.hasMoreElements()) {
            // link type already set, decides whether to change
            Object elem = enm.nextElement();
            Object currentAction = lk.getAction(elem);
            // When the single existing event already matches, the link is returned unchanged and
            // not saved again. Otherwise every mapped event is cleared first, so the link keeps
            // exactly one event/action pair.
            if (event.equals(elem) && action.equals(currentAction) && !enm.hasMoreElements()) {
                return lk;
            }
            lk.removeEventActionPair(elem);
            while (enm.hasMoreElements()) {
                lk.removeEventActionPair(enm.nextElement());
            }
        }
        if (type.equals(ProjectLinkType.FINISH_START)) {
            lk.addEventActionPair(WfTransition.COMPLETE, WfConnectorAction.FIRE);
        } else if (type.equals(ProjectLinkType.START_START)) {
            lk.addEventActionPair(WfTransition.START, WfConnectorAction.FIRE);
        }

        lk = (NodeTemplateLink) PersistenceHelper.manager.save((Persistable) lk);
        if (VERBOSE) {
            System.out.println("   setLinkType - OUT: " + getIdString(lk));
        }

        return lk;
    }

    /**
     * Sets a link between a node and a successor.
     * 
     * @param node The source node.
     * @param successor The destination node.
     * @param type The type of link to create.
     * @return The link defined.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public NodeTemplateLink createLink(WfNode node, WfNode successor, ProjectLinkType type) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjDefiner.createLink: node = " + getIdString(node) + ", succ = " + getIdString(successor) + ", type = " + type);
        }

        // gets the templates of both nodes
        WfNodeTemplate t1 = (WfNodeTemplate) node.getTemplateReference().getObject();
        WfNodeTemplate t2 = (WfNodeTemplate) successor.getTemplateReference().getObject();
        // creates a template link with default event / action
        NodeTemplateLink lk = WfDefinerHelper.service.addLinkTemplate(t1, t2);

        // the default link is finish-start, any other type needs adjusting
        if (!type.equals(ProjectLinkType.FINISH_START)) {
            if (type.equals(ProjectLinkType.START_START)) {
                lk.removeEventActionPair(WfTransition.COMPLETE);
                lk.addEventActionPair(WfTransition.START, WfConnectorAction.FIRE);
                lk = (NodeTemplateLink) PersistenceHelper.manager.save((Persistable) lk);
            } else {
                throw new WTRuntimeException("Link type not supported: " + type);
            }
        }

        if (VERBOSE) {
            System.out.println("   createLink - OUT: " + getIdString(lk));
        }

        return lk;
    }

    /**
     * Removes a node from its enclosing container.
     * 
     * @param node The node to remove.
     * @return The node removed.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public ProjectNode removeNode(ProjectNode node) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjDefiner.removeNode: " + node.getName() + ", id = " + getIdString(node));
        }

        Transaction trans = new Transaction();
        try {
            trans.start();
            node = (ProjectNode) ProjMgmtServerHelper.lock(node);
            WfNode wfNode = (WfNode) node;

            WfContainer c = (WfContainer) wfNode.getParentProcessRef().getObject();
            WfContainerTemplate cTemplate = (WfContainerTemplate) ((WfExecutionObject) c).getTemplate().getObject();
            WfConnectorTemplate beginCTemplate = cTemplate.getStartConnector();

            ProjectNodeTemplate t = (ProjectNodeTemplate) node.getTemplateObject();
            ObjectReference ref = t.getInConnectorRef();
            // When a node has no in-connector, the link from the start connector points at the
            // node template itself.
            if (ref == null || ref.getKey() == null) {
                ref = getRef(t);
            }
            if (VERBOSE) {
                System.out.println("      container = " + getIdString(c) + "\n      container template = " + getIdString(cTemplate) + "\n      start template = "
                        + getIdString(beginCTemplate) + "\n      node connector template = " + getIdString(ref));
            }

            WfNodeTemplate connectorTemplate = (WfNodeTemplate) ref.getObject();

            NodeTemplateLink lk = getLink(getRef(beginCTemplate), ref);
            if (VERBOSE) {
                System.out.println("   initial link: " + getIdString(lk));
            }
            if (lk != null) {
                // removes template link
                PersistenceHelper.manager.delete((Persistable) lk);

                // readjusts predecessor number
                WfConnector c_node = node.getInConnector();
                if (c_node != null) {
                    if (VERBOSE) {
                        System.out.println("   in connector: " + getIdString(c_node) + ", preds = " + c_node.getNumberPredecessors());
                    }
                    // Removing the link from the container's start connector removes one
                    // predecessor of the in connector. For example, 2 predecessors become 1. A
                    // result below zero means the stored count and the links disagree, so the
                    // transaction is rolled back.
                    int n = c_node.getNumberPredecessors() - 1;
                    if (n < 0) {
                        throw new WTRuntimeException("Invalid number of predecessors (<0) for " + getIdString(c_node));
                    }
                    c_node.setNumberPredecessors(n);
                    PersistenceHelper.manager.save((Persistable) c_node);
                }
            }

            Enumeration enm = cTemplate.getEndConnectors();
            // This assumes the container template has at least one end connector. nextElement on
            // an empty enumeration throws, which rolls back the transaction.
            WfConnectorTemplate endcTemplate = (WfConnectorTemplate) enm.nextElement();

            // gets the connector in the current container
            WfConnector endc_node = (WfConnector) ProjExecServerHelper.service.getExecutionNode(endcTemplate);

            lk = getLink(getRef(t), getRef(endcTemplate));
            if (VERBOSE) {
                System.out.println("   final link: " + getIdString(lk));
            }
            if (lk != null) {
                // removes template link
                PersistenceHelper.manager.delete((Persistable) lk);

                // readjusts predecessor number
                if (endc_node != null) {
                    if (VERBOSE) {
                        System.out.println("   end connector: " + getIdString(endc_node) + ", preds = " + endc_node.getNumberPredecessors());
                    }
                    // The same rule applies to the container's end connector: one fewer incoming
                    // link means one fewer predecessor to wait for.
                    int n = endc_node.getNumberPredecessors() - 1;
                    if (n < 0) {
                        throw new WTRuntimeException("Invalid number of predecessors (0) for " + getIdString(endc_node));
                    }
                    endc_node.setNumberPredecessors(n);
                    PersistenceHelper.manager.save((Persistable) endc_node);
                }
            }

            // The node is detached from its container only after its links are removed, so the
            // lookups above still resolve the old parent.
            wfNode.setParentProcessRef(null);

            node = (ProjectNode) PersistenceHelper.manager.save((Persistable) wfNode);

            if (cTemplate instanceof SummaryActivityTemplate) {
                // The end connector is refreshed because its predecessor count was saved above,
                // and its fired count may have changed since it was read.
                WfConnector s_node = (WfConnector) PersistenceHelper.manager.refresh((Persistable) endc_node);
                if (VERBOSE) {
                    System.out.println("   end connector: " + getIdString(s_node) + ", preds = " + s_node.getNumberPredecessors() + ", fired = "
                            + s_node.getNumberFiredPredecessors());
                }
                // The end connector fires only when at least one predecessor has fired and every
                // remaining predecessor has fired. Removing the last unfired node can leave it in
                // that state, and nothing else would fire it.
                if (s_node.getNumberFiredPredecessors() > 0 && s_node.getNumberPredecessors() == s_node.getNumberFiredPredecessors()) {
                    s_node.fire();
                }
            }

            trans.commit();
            trans = null;
            if (VERBOSE) {
                System.out.println("   removeNode - OUT: parent = " + ((WfNode) node).getParentProcessRef());
            }

            return node;
        } finally {
            if (trans != null) {
                trans.rollback();
            }
        }
    }

    /**
     * Adds the given node to the given container.
     * 
     * @param node The node to add.
     * @param container The container where the node will be added.
     * @return The node added.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public ProjectNode addNode(ProjectNode node, WfContainer container) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjDefiner.addNode: " + node.getName() + " to " + container.getName());
        }

        Transaction trans = new Transaction();
        try {
            trans.start();
            node = (ProjectNode) ProjMgmtServerHelper.lock(node);

            // gets template of parent container
            WfContainerTemplate pTemplate = (WfContainerTemplate) ((WfExecutionObject) container).getTemplate().getObject();

            ProjectNodeTemplate t = (ProjectNodeTemplate) node.getTemplateObject();
            t = (ProjectNodeTemplate) PersistenceHelper.manager.lockAndRefresh((Persistable) t);

            // adjusts parent of the node
            ((WfNode) node).setParentProcessRef(WfContainerReference.newWfContainerReference(container));
            // creates the node in the container
            node = (ProjectNode) PersistenceHelper.manager.save((Persistable) node);

            // adjusts parent of in-connector
            ObjectReference ref = node.getInConnectorRef();
            if (ref != null && ref.getKey() != null) {
                WfConnector conn = (WfConnector) ref.getObject();
                conn.setParentProcessRef(WfContainerReference.newWfContainerReference(container));
                PersistenceHelper.manager.save((Persistable) conn);
            }

            // This takes the first process link of the template and points it at the new parent. A
            // template without one fails here with a runtime exception.
            ProcessStepTemplateLink prTemplateLink = (ProcessStepTemplateLink) PersistenceHelper.manager.navigate(t, "process", ProcessStepTemplateLink.class, false)
                    .nextElement();
            // changes its parent
            prTemplateLink.setProcess(pTemplate);
            prTemplateLink = (ProcessStepTemplateLink) PersistenceHelper.manager.save((Persistable) prTemplateLink);

            WfDefinerHelper.service.setParentTemplate(t, pTemplate);
            t = (ProjectNodeTemplate) PersistenceHelper.manager.save((Persistable) t);

            // connects the in-connector
            ref = t.getInConnectorRef();
            if (ref != null && ref.getKey() != null) {
                WfConnectorTemplate cTemplate = (WfConnectorTemplate) ref.getObject();
                cTemplate = (WfConnectorTemplate) ProjMgmtServerHelper.lock(cTemplate);
                WfDefinerHelper.service.setParentTemplate(cTemplate, pTemplate);
                PersistenceHelper.manager.save((Persistable) cTemplate);

                NodeTemplateLink prLink = getLink(getRef(cTemplate), getRef(t));
                prLink.setParentTemplate(WfContainerTemplateReference.newWfContainerTemplateReference(pTemplate));
                PersistenceHelper.manager.save((Persistable) prLink);
            }

            // find predecessors in the container (template)
            WfNodeTemplate nodeTemplate = t;
            ObjectReference tmpRef = ref;
            if (tmpRef != null && tmpRef.getKey() != null) {
                nodeTemplate = (WfNodeTemplate) tmpRef.getObject();
            }

            // get start connector
            WfConnectorTemplate cTemplate = pTemplate.getStartConnector();
            QueryResult preds = getPredecessorsInContainer(nodeTemplate, pTemplate);
            if (VERBOSE) {
                System.out.println("      predecessors in container: " + showVector(preds));
            }
            // When the moved node has no predecessor inside the new container, it has to be linked
            // from the container's start connector, or it would never be triggered.
            if (preds.size() == 0) {
                NodeTemplateLink prLink = createLinkTemplate(cTemplate, nodeTemplate);
                if (VERBOSE) {
                    System.out.println("      in link from " + getIdString(cTemplate) + " to " + getIdString(nodeTemplate) + " = " + getIdString(prLink));
                }
            }

            // get successors if any
            QueryResult succs = ProjExecHelper.service.getSuccessors(node);
            if (VERBOSE) {
                System.out.println("      successors: " + showVector(succs));
            }

            WfConnector c_node;
            WfConnectorTemplate c_template;
            ProjectNode p_node;
            ObjectIdentifier oid1 = getOid(container);
            while (succs.hasMoreElements()) {
                Object succ = succs.nextElement();
                if (!(succ instanceof ProjectNode)) {
                    continue;
                }
                p_node = (ProjectNode) succ;
                c_node = p_node.getInConnector();
                c_template = (WfConnectorTemplate) c_node.getTemplate().getObject();
                moveLink(t, c_template, pTemplate);
                // A successor in the same container no longer needs its start-connector link,
                // because the moved node now feeds it. A successor in another container instead
                // gets a start link when it is left with no predecessor there, except at plan
                // level.
                if (oid1.equals(p_node.getParentProcessRef().getKey())) {
                    // delete initial link
                    deleteInitialLink(c_node);
                } else {
                    WfContainerTemplate c_pTemplate = (WfContainerTemplate) c_template.getParentTemplate().getObject();

                    // find predecessors in the successor's container
                    QueryResult c_preds = getPredecessorsInContainer(c_template, c_pTemplate);
                    if (c_preds.size() == 0 && !(c_pTemplate instanceof ProjectPlanTemplate)) {
                        NodeTemplateLink c_link = createLinkTemplate(c_pTemplate.getStartConnector(), c_template);
                    }
                }
            }

            // manages end connector if any
            if (!(pTemplate instanceof ProjectPlanTemplate)) {
                // get end connector if any
                Enumeration enm = pTemplate.getEndConnectors();
                WfConnectorTemplate endcTemplate;
                // A summary container must have exactly one end connector. Zero or several end
                // connectors abort the operation.
                if (enm.hasMoreElements()) {
                    endcTemplate = (WfConnectorTemplate) enm.nextElement();
                } else {
                    throw new WTRuntimeException(container.getName() + " doesn't have end connector");
                }
                if (enm.hasMoreElements()) {
                    throw new WTRuntimeException(container.getName() + " has more than one end connector");
                }
                // accesses to all predecessors in the container
                // and remove endc_template from their successor list
                while (preds.hasMoreElements()) {
                    ProjectNodeTemplate pred = (ProjectNodeTemplate) preds.nextElement();
                    deleteLink(pred, endcTemplate);
                }
                NodeTemplateLink lkTemplate = createLinkTemplate(t, endcTemplate);
                if (VERBOSE) {
                    System.out.println("   out link from " + getIdString(t) + " to " + getIdString(endcTemplate) + " = " + getIdString(lkTemplate));
                }
            }

            trans.commit();
            trans = null;
            if (VERBOSE) {
                System.out.println("   addNode - OUT");
            }

            return node;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if (trans != null) {
                trans.rollback();
            }
        }
    }

    /**
     * Creates start and end connector for a container.
     * 
     * @param t The template of the container where connectors will be added.
     * @param c The container where connectors will be added.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public void createStartEndConnectors(WfContainerTemplate t, WfContainer c) throws WTException {
        try {
            // starts connector template
            WfConnectorTemplate beginTemplate = WfConnectorTemplate.newWfConnectorTemplate(t);
            beginTemplate.setConnectorFunction(WfConnectorFunction.OR);
            beginTemplate.setConnectorType(WfConnectorType.START);

            WfConnector wf_c;
            WfConnectorTemplate c_template = (WfConnectorTemplate) PersistenceHelper.manager.save(beginTemplate);
            wf_c = (WfConnector) c_template.createWfNode(c);
            wf_c = (WfConnector) PersistenceHelper.manager.save(wf_c);

            // end connector template
            WfConnectorTemplate endate = WfConnectorTemplate.newWfConnectorTemplate(t);
            endate.setConnectorFunction(WfConnectorFunction.AND);
            endate.setConnectorType(WfConnectorType.END);

            c_template = (WfConnectorTemplate) PersistenceHelper.manager.save(endate);
            wf_c = (WfConnector) c_template.createWfNode(c);
            wf_c = (WfConnector) PersistenceHelper.manager.save(wf_c);

        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    /**
     * Deletes initial link (from container start connector) of a node if needed.
     * 
     * @param node The node to process.
     * @return The node processed or null if no delete required.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public WfNode deleteInitialLink(WfNode node) throws WTException {
        if (VERBOSE) {
            System.out.println("=> deleteInitialLink: " + getOid(node));
        }

        // gets parent container
        WfContainer container = (WfContainer) node.getParentProcessRef().getObject();
        // gets container template
        WfContainerTemplate t = (WfContainerTemplate) container.getTemplate().getObject();
        // gets start connector template
        WfConnectorTemplate cTemplate = t.getStartConnector();

        // gets template link between this connector and current node
        WfNodeTemplate pTemplate;
        NodeTemplateLink lk;
        if (node instanceof WfConnector) {
            pTemplate = (WfNodeTemplate) (((WfConnector) node).getTemplate().getObject());
        } else {
            pTemplate = (WfNodeTemplate) (((WfExecutionObject) node).getTemplate().getObject());
        }
        lk = getLink(getRef(cTemplate), getRef(pTemplate));
        if (lk == null) {
            if (VERBOSE) {
                System.out.println("   deleteInitialLink - OUT: no initial link");
            }
            return null;
        }
        PersistenceHelper.manager.delete((Persistable) lk);

        // readjusts predecessor number if in connector
        if (node instanceof WfConnector) {
            WfConnector connector = (WfConnector) node;
            // Only in-connectors track predecessors, so only they are decremented. Other nodes
            // just lose the link.
            connector.setNumberPredecessors(connector.getNumberPredecessors() - 1);
            node = (WfNode) PersistenceHelper.manager.save(connector);
        }

        if (VERBOSE) {
            System.out.println("   deleteInitialLink - OUT: delete " + getOid(lk));
        }

        return node;
    }

    /**
     * Deletes the link from a node to the end connector of its container if needed.
     * 
     * @param node The source node.
     * @param successor The destination node.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public void deleteFinalLink(WfNode node, WfNode successor) throws WTException {
        if (VERBOSE) {
            System.out.println("=> deleteFinalLink: pred = " + getOid(node) + ", succ = " + getOid(successor));
        }

        // A final link exists only between nodes of the same container. Plan-level containers have
        // no end connector to unlink.
        if (!node.getParentProcessRef().equals(successor.getParentProcessRef())) {
            if (VERBOSE) {
                System.out.println("   deleteFinalLink - OUT: different parents");
            }
            return;
        }

        // gets parent container
        WfContainer container = (WfContainer) node.getParentProcessRef().getObject();
        if (container instanceof ProjectPlan) {
            if (VERBOSE) {
                System.out.println("   deleteFinalLink - OUT: project plan parent");
            }
            return;
        }

        // gets container template
        WfContainerTemplate t = (WfContainerTemplate) container.getTemplate().getObject();

        // gets end connector
        WfConnectorTemplate endcTemplate = (WfConnectorTemplate) t.getEndConnectors().nextElement();

        // deletes template link between current node and the end connector
        WfNodeTemplate pTemplate;
        if (node instanceof WfConnector) {
            pTemplate = (WfNodeTemplate) (((WfConnector) node).getTemplate().getObject());
        } else {
            pTemplate = (WfNodeTemplate) (((WfExecutionObject) node).getTemplate().getObject());
        }
        deleteLink(pTemplate, endcTemplate);

        if (VERBOSE) {
            System.out.println("   deleteFinalLink - OUT");
        }
    }

    private void deleteLink(WfNodeTemplate pred, WfConnectorTemplate endcTemplate) throws WTException {
        NodeTemplateLink lk = getLink(getRef(pred), getRef(endcTemplate));
        if (lk != null) {
            // deletes the template link
            PersistenceHelper.manager.delete((Persistable) lk);

            // get end connector if any
            WfConnector endc = (WfConnector) ProjExecServerHelper.service.getExecutionNode(endcTemplate);
            // A template link to an end connector must have a live connector whose count is
            // decremented. If the connector is missing, this throws a runtime exception.
            if (endc == null) {
                throw new WTRuntimeException(getIdString(endcTemplate) + " has no execution instance");
            } else {
                // readjusts predecessor number
                endc.setNumberPredecessors(endc.getNumberPredecessors() - 1);
                PersistenceHelper.manager.save((Persistable) endc);
            }
        }
    }

    protected QueryResult getPredecessorsInContainer(WfNodeTemplate t, WfContainerTemplate pTemplate) throws WTException {
        if (VERBOSE) {
            System.out.println("=> getPredecessorsInContainer: " + getOid(t) + ", container = " + pTemplate.getName());
        }
        QuerySpec qs = new QuerySpec(WfNodeTemplate.class, NodeTemplateLink.class);
        SearchCondition sc = new SearchCondition(WfNodeTemplate.class, "parentTemplate.key", "=", getOid(pTemplate));
        qs.appendWhere(sc);
        // Source-side template links of t whose templates belong to pTemplate are the predecessors
        // in that container. An empty result means t has no predecessor there.
        QueryResult result = PersistenceHelper.manager.navigate((Persistable) t, "source", qs);

        if (VERBOSE) {
            System.out.println("   getPredecessorsInContainer - OUT: " + showVector(result));
        }
        return result;
    }

    protected QueryResult getSuccessorsInContainer(WfNodeTemplate t, WfContainerTemplate pTemplate) throws WTException {
        if (VERBOSE) {
            System.out.println("=> getSuccessorsInContainer: " + getOid(t) + ", container = " + pTemplate.getName());
        }
        QuerySpec qs = new QuerySpec(WfNodeTemplate.class, NodeTemplateLink.class);
        SearchCondition sc = new SearchCondition(WfNodeTemplate.class, "parentTemplate.key", "=", getOid(pTemplate));
        qs.appendWhere(sc);
        // Destination-side template links whose templates belong to pTemplate are the successors
        // in that container.
        QueryResult result = PersistenceHelper.manager.navigate((Persistable) t, "destination", qs);

        if (VERBOSE) {
            System.out.println("   getSuccessorsInContainer - OUT: " + showVector(result));
        }
        return result;
    }

    protected WfConnectorTemplate createInConnectors(WfContainer container, ProjectNode node) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjDefiner.createInConnectors: " + node.getName());
        }

        WfConnectorTemplate iTemplate = WfConnectorTemplate.newWfConnectorTemplate((WfContainerTemplate) ((WfExecutionObject) container).getTemplate().getObject());
        try {
            // An in-connector uses AND, so a node waits for all of its predecessors. By contrast,
            // the container start connector uses OR and the end connector uses AND.
            iTemplate.setConnectorFunction(WfConnectorFunction.AND);
            iTemplate.setConnectorType(WfConnectorType.DEFAULT);
            iTemplate.setRouterType(WfRouterType.NONE);
        } catch (WTPropertyVetoException pve) {
            throw new WTException(pve);
        }
        iTemplate = (WfConnectorTemplate) PersistenceHelper.manager.save((Persistable) iTemplate);

        WfConnector c = WfConnector.newWfConnector(container, WfConnectorFunction.AND, WfConnectorType.DEFAULT);
        c.setTemplate(WfNodeTemplateReference.newWfNodeTemplateReference(iTemplate));
        // A new in-connector starts with one predecessor: the link from the container's start
        // connector, which callers add right after.
        c.setNumberPredecessors(1);
        c = (WfConnector) PersistenceHelper.manager.save((Persistable) c);
        node.setInConnectorRef(getRef(c));

        if (VERBOSE) {
            System.out.println("   createInConnectors - OUT:\n      in connector = " + getIdString(c) + ", template = " + getIdString(iTemplate));
        }

        return iTemplate;
    }

    /**
     * Looks for link between two templates.
     * 
     * @param ref1 Reference to source template.
     * @param ref2 Reference to destination template.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    private NodeTemplateLink getLink(ObjectReference ref1, ObjectReference ref2) throws WTException {
        if (VERBOSE) {
            System.out.println("=> getLink: " + getIdString(ref1) + ", " + getIdString(ref2));
        }

        QuerySpec qs = new QuerySpec(NodeTemplateLink.class);
        // The source template matches role A and the destination matches role B. Only the first
        // match is returned, and duplicates are only reported, not removed.
        SearchCondition sc = new SearchCondition(NodeTemplateLink.class, "roleAObjectRef.key", "=", (ObjectIdentifier) ref1.getKey());
        qs.appendWhere(sc);
        qs.appendAnd();
        sc = new SearchCondition(NodeTemplateLink.class, "roleBObjectRef.key", "=", (ObjectIdentifier) ref2.getKey());
        qs.appendWhere(sc);

        QueryResult qr = PersistenceHelper.manager.find(qs);

        NodeTemplateLink lk = null;
        if (qr.hasMoreElements()) {
            lk = (NodeTemplateLink) qr.nextElement();
            if (qr.hasMoreElements()) {
                System.out.println("*********Many links joining the same two nodes: " + ref1 + " and " + ref2);
            }
        }

        if (VERBOSE) {
            System.out.println("   getLink - OUT: " + getIdString(lk));
        }

        return lk;
    }

    /**
     * When a node is moved from a container to another one, then this method will move its link to a successor to the new container.
     * 
     * @param t The node's template.
     * @param c_template The connector template of a successor.
     * @param pTemplate The container template where the node is moved to.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public void moveLink(ProjectNodeTemplate t, WfConnectorTemplate c_template, WfContainerTemplate pTemplate) throws WTException {
        if (VERBOSE) {
            System.out.println("=> moveLink: " + getOid(t) + ", " + getOid(c_template));
        }

        WfContainerTemplateReference ref = WfContainerTemplateReference.newWfContainerTemplateReference(pTemplate);
        NodeTemplateLink lk = getLink(ObjectReference.newObjectReference((Persistable) t), ObjectReference.newObjectReference((Persistable) c_template));

        // The link is saved only when its parent template actually changes.
        if (!ref.equals(lk.getParentTemplate())) {
            lk.setParentTemplate(ref);
            PersistenceHelper.manager.save((Persistable) lk);
        }

        if (VERBOSE) {
            System.out.println("   moveLink - OUT: delete " + getOid(lk));
        }
    }

    private WfTemplateObject createTemplateObject(ProjectNode node) throws WTException {
        if (node instanceof Milestone) {
            return ((Milestone) node).createTemplateObject();
        } else if (node instanceof ProjectActivity) {
            return ((ProjectActivity) node).createTemplateObject();
        } else if (node instanceof ProjectProxy) {
            return ((ProjectProxy) node).createTemplateObject();
        } else if (node instanceof SummaryActivity) {
            return ((SummaryActivity) node).createTemplateObject();
        } else {
            // Only the four project node kinds can produce a template.
            throw new WTRuntimeException("Class not handled: " + node.getClass().getName());
        }
    }

    /**
     * Creates a link template between two templates.
     * 
     * @param predecessor The source template.
     * @param successor The destination template.
     * @exception WTException thrown by an implementation if Windchill cannot process the business logic in the
     *                method
     **/
    public NodeTemplateLink createLinkTemplate(WfNodeTemplate predecessor, WfNodeTemplate successor) throws WTException {
        if (VERBOSE) {
            System.out.println("=> createLinkTemplate: " + getIdString(predecessor) + ", " + getIdString(successor));
        }

        NodeTemplateLink lk = WfDefinerHelper.service.addLinkTemplate(predecessor, successor);
        if (successor instanceof WfConnectorTemplate) {
            adjustPredNumber(predecessor, (WfConnectorTemplate) successor);
        }

        if (VERBOSE) {
            System.out.println("   createLinkTemplate - OUT: " + getIdString(lk));
        }

        return lk;
    }

    private WfConnector adjustPredNumber(WfNodeTemplate predecessor, WfConnectorTemplate successor) throws WTException {
        // gets the connector in the current container
        WfConnector c_node = (WfConnector) ProjExecServerHelper.service.getExecutionNode(successor);
        if (c_node != null) {
            // The connector's predecessor count is reset to the number of incoming template links,
            // for example 3 links give 3.
            Enumeration enm = PersistenceHelper.manager.navigate(successor, "source", NodeTemplateLink.class, false);
            int n = 0;
            for (; enm.hasMoreElements(); n++) {
                enm.nextElement();
            }
            c_node.setNumberPredecessors(n);

            // adjusts predecessor counter if the predecessor is already closed
            if (isClosed(ProjExecServerHelper.service.getExecutionNode(predecessor))) {
                // When the predecessor is already closed, the predecessor count becomes the fired
                // count plus one, replacing the link count set just above. For example, with 3
                // links and 2 fired predecessors, the count ends at 3.
                c_node.setNumberPredecessors(c_node.getNumberFiredPredecessors() + 1);
            }

            c_node = (WfConnector) PersistenceHelper.manager.save((Persistable) c_node);
        }

        return c_node;
    }

    private boolean isClosed(WfNode predecessor) {
        // checks to see if the predecessor is already closed
        if (predecessor instanceof WfConnector) {
            // A connector counts as closed only when its state is DISABLED.
            if (((WfConnector) predecessor).getState().equals(WfConnectorState.DISABLED)) {
                return true;
            } else {
                return false;
            }
        }

        ProjectNode n = (ProjectNode) predecessor;
        // When the plan allows state changes, a completed or cancelled node is not treated as
        // closed, so it still counts as a pending predecessor.
        if (n.getPlan().getConfiguration().isAllowStateChange()) {
            return false;
        }

        if (n.getExecutionState().equals(ProjectState.COMPLETED) || n.getExecutionState().equals(ProjectState.CANCELLED)) {
            return true;
        }

        return false;
    }

    private TimeToElapse getTimeToElapse(int ndays) {
        // The value is built empty and then set to the given number of days. Every caller passes
        // 0.
        TimeToElapse t = new TimeToElapse(0L);
        t.setTimeToElapse(ndays);
        return t;
    }

    private List getList(Object obj) {
        if (obj instanceof List) {
            return (List) obj;
        }
        if (obj instanceof QueryResult) {
            // A QueryResult is shown from its underlying vector, and any other object is wrapped
            // as a one-element list.
            return ((QueryResult) obj).getObjectVectorIfc().getVector();
        }
        Vector v = new Vector();
        v.add(obj);
        return v;
    }

    private String showVector(Object obj) {
        List vec = getList(obj);
        StringBuffer buffer = new StringBuffer("{");
        int size = vec.size();
        for (int i = 0; i < size; i++) {
            Object el = vec.get(i);
            if (el instanceof ExecutionObject) {
                buffer.append(((ExecutionObject) el).getName());
            } else if (el instanceof WTPrincipal) {
                buffer.append(((WTPrincipal) el).getName());
            } else if (el instanceof WTPrincipalReference) {
                buffer.append(((WTPrincipalReference) el).getName());
            } else {
                buffer.append(getIdString(el));
            }
            if (i < size - 1) {
                buffer.append(", ");
            }
        }
        buffer.append("}");
        return buffer.toString();
    }

    private String getIdString(Object obj) {
        if (obj == null) {
            return "null";
        }
        String str = null;
        if (obj instanceof ObjectReference) {
            str = ((ObjectReference) obj).getKey().toString();
        } else if (obj instanceof Persistable) {
            str = getOid(obj).toString();
        } else {
            str = obj.toString();
        }
        // The identifier is trimmed to the text after its last dot, which keeps log lines short.
        return str.substring(str.lastIndexOf(".") + 1);
    }

    private ObjectIdentifier getOid(Object obj) {
        return (obj == null) ? null : PersistenceHelper.getObjectIdentifier((Persistable) obj);
    }

    private ObjectReference getRef(Object obj) throws WTException {
        return (obj == null) ? null : ObjectReference.newObjectReference((Persistable) obj);
    }

}
