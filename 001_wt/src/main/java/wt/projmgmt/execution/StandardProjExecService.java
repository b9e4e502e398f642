package wt.projmgmt.execution;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.definer.ProjDefinerServerHelper;
import wt.projmgmt.definer.ProjectNodeTemplate;
import wt.projmgmt.monitor.ProjectEventType;
import wt.projmgmt.monitor.monitorResource;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.util.ProjectManagementException;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;

/**
 * Server-side service that adds project nodes to plans, summary activities and containers, and
 * replaces a node by one of another kind. Each add runs in its own transaction with the parent
 * locked, and is refused while the parent is disabled, completed or cancelled.
 */
public class StandardProjExecService extends StandardManager implements ProjExecService, ProjExecServiceSvr, Serializable
{

    /**
     * Path to the resource bundle
     */
    private static final String RESOURCE = "wt.projmgmt.execution.executionResource";

    private static final String CLASSNAME = StandardProjExecService.class.getName();
    private static final String MONITOR_RESOURCE = monitorResource.class.getName();

    private static final boolean VERBOSE;   // Do verbose logging?
    private static final boolean USE_QUEUE; // Use the queue for our events

    /**
     * Both flags are read once, when the class loads. If the properties are absent, verbose
     * logging stays off and queue use stays on.
     */
    static
    {
        try
        {
            // Set up logging able to be enabled/disabled via properties
            WTProperties prop = WTProperties.getLocalProperties();
            VERBOSE = prop.getProperty("wt.projmgmt.execution.verbose", false);
            USE_QUEUE = prop.getProperty("wt.projmgmt.useQueue", true); //default is true
        }
 		catch (Throwable t)
        {
			System.err.println("Error initializing " + StandardProjExecService.class.getName());
			t.printStackTrace(System.err);
			// Rethrowing makes class loading fail, so the service is never used with its final
			// flags unassigned.
			throw new ExceptionInInitializerError(t);
		}
    }

    // Values for forward/backward traversal
    private static final int FORWARD = 1;
    private static final int BACKWARD = -1;

    // The default name for a new plan
    private static final String DEFAULT_PLAN_NAME = "New Plan";

    private static final String TEMPLATE_ID = "template.key.id";

    /**
     * Static, so each map is shared by every instance of this service.
     */
    public static HashMap workItemMap = new HashMap();
    public static HashMap projectPlanMap = new HashMap();

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }


    /**
     * Initialize and return a new service
     */
    public static StandardProjExecService newStandardProjExecService()
        throws WTException
    {
        StandardProjExecService result = new StandardProjExecService();
        // Instances handed out here are always initialized before use.
        result.initialize();
        return result;
    }

    /*********************************************************************************
     * PROJECT NODES
     *********************************************************************************/

    public Milestone addMilestone( ProjectPlan plan, Milestone milestone )
        throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjExec.addMilestone: " + plan.getName() +
                               ", milestone = " + milestone.getName() +
                               ", is allow state change = " +
                               milestone.getConfiguration().isAllowStateChange());

        // Can't add any nodes to a disabled plan
        if (!plan.isEnabled())
        {
            // Key "55" is thrown throughout this class for a disabled plan, container or node. Key
            // "37" is thrown for a completed or cancelled parent.
            Object[] ids = { plan.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

        // If completed or cancelled, no changes can be made
        if (plan.getExecutionState().equals(ProjectState.COMPLETED) ||
            plan.getExecutionState().equals(ProjectState.CANCELLED))
        {
            Object[] ids = { plan.getName() };
            throw new ProjectManagementException(
                            MONITOR_RESOURCE, "37", ids );
        }

        // Check if new milestone is already persistent
        if (PersistenceHelper.isPersistent(milestone))
        {
            // A node that is already saved is refused before the access check and before any lock
            // is taken.
            throw new WTRuntimeException("Milestone is already persistent: " + milestone.getName());
        }

        // Check permissions
        AccessControlHelper.manager.checkAccess(plan, AccessPermission.MODIFY);

        // Save the new milestone in the context of a transaction
        Transaction transaction = new Transaction();
        try
        {
            // Template creation, attribute copy and events commit together or roll back together.
            transaction.start();

            // Lock parent plan for update
            plan = (ProjectPlan)ProjMgmtServerHelper.lock(plan);

            //create the node template
            milestone = ProjDefinerServerHelper.service.createMilestoneTemplate(plan, milestone);

            //copy attributes to execution object instance
            milestone = (Milestone)setInstanceAttributes(milestone, plan, null, null);

            // Notify all listeners that a new node has been created
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.NODE_CREATION, milestone, this);
            // OWNER_CHANGE is sent only when the node's owner differs from the session user. A
            // node owned by its creator gets NODE_CREATION alone.
            if (!SessionHelper.manager.getPrincipal().equals(OwnershipHelper.getOwner(milestone)))
            {
                ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OWNER_CHANGE, milestone, this);
            }

            transaction.commit();
            // Clearing the reference tells the finally block that the commit succeeded. Any
            // exception before this point leaves it set, so all work above is rolled back.
            transaction = null;

            if (VERBOSE)
                System.out.println("   addMilestone - OUT");

            if (VERBOSE)
            {
                System.out.println("      time to start = " + getTimeToStart(milestone) +
                               ", start computed = " + isStartComputed(milestone));
            }

            return milestone;
        }
        finally
        {
            if (transaction != null)
            {
                transaction.rollback();
            }
        }
    }




    /**
     * Add nodes to Summary Activity.
     *
     * @param summary The Summary Activity to add nodes to.
     * @param nodes A Vector of nodes to be added to the container
     **/
    public QueryResult addNodesToSummary(SummaryActivity summary, Vector nodes)
        throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjExec.addNodesToSummary: " + summary.getName() +
                               ", nodes = " + showObjs(nodes));

        // Can't add any nodes to a disabled summary
        if (!summary.isEnabled())
        {
            Object[] ids = { summary.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

        // If completed or cancelled, no changes can be made
        if (summary.getExecutionState().equals(ProjectState.COMPLETED) ||
            summary.getExecutionState().equals(ProjectState.CANCELLED))
        {
            Object[] ids = { summary.getName() };
            throw new ProjectManagementException(
                    MONITOR_RESOURCE, "37", ids );
        }

        // Don't cache the containedNode list.
        MethodContext.getContext().put("projmgmt.doNotCacheContainedNodes", Boolean.TRUE);

        // The flag is placed in the method context before this call so that the call sees it. This
        // method never removes it afterwards.
        QueryResult result = addToSummary((SummaryActivity)summary, nodes, true);

        if (VERBOSE)
            System.out.println("   addNodesToSummary - OUT");
        return result;
    }



    /**
     * Add predecessors to a project node.
     *   @see #changePredecessors
     */
    public ProjectNode addPredecessors(ProjectNode node, Vector dependenciesToAdd, Vector dependencyTypes)
        throws WTException
    {
        // The node cannot be disabled
        if (!node.isEnabled())
        {
            Object[] ids = { node.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

        // Only the disabled check is made here before delegating. No state check, access check or
        // lock happens in this method.
        return changePredecessors(node, dependenciesToAdd, dependencyTypes, false);
    }



    public ProjectActivity addProjectActivity( ProjectPlan plan, ProjectActivity activity )
        throws WTException
    {
        if (VERBOSE)
        {
            System.out.println("=> ProjExecService.addProjectActivity: " + plan.getName() +
                               ", activity = " + activity.getName() +
                               ", time to start = " + plan.getTimeToStart());
        }

        // Can't add any nodes to a disabled plan
        if (!plan.isEnabled())
        {
            Object[] ids = { plan.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

        // If completed or cancelled, no changes can be made
        if (plan.getExecutionState().equals(ProjectState.COMPLETED) ||
            plan.getExecutionState().equals(ProjectState.CANCELLED))
        {
            Object[] ids = { plan.getName() };
            throw new ProjectManagementException(
                    MONITOR_RESOURCE, "37", ids );
        }

        // Check if new activity is already persistent
        if (PersistenceHelper.isPersistent(activity))
        {
            throw new WTRuntimeException("ProjectActivity is already persistent: " + activity.getName());
        }

        // Check permissions
        AccessControlHelper.manager.checkAccess(plan, AccessPermission.MODIFY);

        //save the new node in the context of a transaction
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();

            // Lock parent plan for update
            plan = (ProjectPlan)ProjMgmtServerHelper.lock(plan);

            //create the node template
            activity = ProjDefinerServerHelper.service.createProjectActivityTemplate(plan, activity);

            //copy attributes to execution object instance
            activity = (ProjectActivity)setInstanceAttributes(activity, plan, null, null);


            // Notify all listeners that a new node has been created
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.NODE_CREATION, activity, this);
            if (!SessionHelper.manager.getPrincipal().equals(OwnershipHelper.getOwner(activity)))
            {
                ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OWNER_CHANGE, activity, this);
            }

            transaction.commit();
            transaction = null;

            if (VERBOSE)
                System.out.println("   addProjectActivity - OUT: " + activity.getExecutionState());
            return activity;
        }
        finally
        {
            if (transaction != null)
            {
                transaction.rollback();
            }
        }
    }



    /**
     * Add a ProjectNode to the given container.<br>
     *   @param container The container to add to
     *   @param node The ProjectNode to be added to container
     *   @param dependenciesToAdd The Vector of project node dependencies to add
     *   @param dependencyTypes The Vector of project node dependency types
     *   @return ProjectNode
     */
    public ProjectNode addProjectNode( WfContainer container, ProjectNode node,
                                       Vector dependenciesToAdd, Vector dependencyTypes )
        throws WTException
    {
        // Precondition: the container must also be an ExecutionObject, because it is cast to one
        // for the enabled and state checks below.
        if (VERBOSE)
            System.out.println("=> ProjExec.addProjectNode: " + container.getName() +
                               ", node = " + node.getName() +
                               ", id = " + node.getId() +
                               ", is allow state change = " +
                               node.getConfiguration().isAllowStateChange());

        // Can't add any nodes to a disabled container
        if (!((ExecutionObject)container).isEnabled())
        {
            Object[] ids = { container.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

        // If completed or cancelled, no changes can be made
        if (((ExecutionObject)container).getExecutionState().equals(ProjectState.COMPLETED) ||
            ((ExecutionObject)container).getExecutionState().equals(ProjectState.CANCELLED))
        {
            Object[] ids = { container.getName() };
            throw new ProjectManagementException(
                            MONITOR_RESOURCE, "37", ids );
        }

        // Check if new node is already persistent
        if (PersistenceHelper.isPersistent(node))
        {
            throw new WTRuntimeException("Node is already persistent: " + node.getName());
        }

        // Check permissions
        AccessControlHelper.manager.checkAccess(container, AccessPermission.MODIFY);

        //save the node in the context of a transaction
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();

            // Lock parent container for update
            container = (WfContainer)ProjMgmtServerHelper.lock(container);

            //create the node template
            node = ProjDefinerServerHelper.service.createNodeTemplate(container, node);

            //copy attributes of template to the node instance
            node = setInstanceAttributes(node, container, dependenciesToAdd, dependencyTypes);

            // Add any dependencies (with the appropriate dependency type)
            if (dependenciesToAdd != null)
            {
                // Predecessors are set only after the template attributes are copied. With null
                // dependenciesToAdd the node gets no predecessors, although both vectors were
                // still passed to setInstanceAttributes.
                node = setPredecessors(node, dependenciesToAdd, dependencyTypes);
            }

            // Notify all listeners that a new node has been created
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.NODE_CREATION, node, this);
            if (!SessionHelper.manager.getPrincipal().equals(OwnershipHelper.getOwner(node)))
            {
                ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OWNER_CHANGE, node, this);
            }

            transaction.commit();
            transaction = null;

            if (VERBOSE)
            {
                System.out.println("   addProjectNode - OUT: " + node.getId() +
                               "\n      time to start = " + getTimeToStart(node) +
                               ", start computed = " + isStartComputed(node));
            }
            return node;
        }
        finally
        {
            if (transaction != null)
            {
                transaction.rollback();
            }
        }
    }



    /**
     * Add a ProjectProxy to the given plan, optionally referring to a sub-project.
     */
    public ProjectProxy addProjectProxy( ProjectPlan plan, ProjectProxy proxy, ProjectPlan subProject )
        throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjExecService.addProjectProxy: " + plan.getName() +
                               ", sub_project = " + (subProject == null ? "null" : subProject.getName()));

        // Can't add any nodes to a disabled plan
        if (!plan.isEnabled())
        {
            Object[] ids = { plan.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

        // If completed or cancelled, no changes can be made
        if (plan.getExecutionState().equals(ProjectState.COMPLETED) ||
            plan.getExecutionState().equals(ProjectState.CANCELLED))
        {
            Object[] ids = { plan.getName() };
            throw new ProjectManagementException(
                    MONITOR_RESOURCE, "37", ids );
        }

        // Check if new proxy is already persistent
        if (PersistenceHelper.isPersistent(proxy))
        {
            throw new WTRuntimeException("ProjectProxy is already persistent: " + proxy.getName());
        }

        // Check permissions
        AccessControlHelper.manager.checkAccess(plan, AccessPermission.MODIFY);

        // The sub-project must not lead back to this plan
        if (subProject != null)
        {
            // The cycle check runs before the transaction and the lock, so a cyclic sub-project is
            // rejected without touching the plan. A null sub-project skips the check.
            ProjExecHelper.checkProjectCycle(plan, subProject);
        }

        //save the new node in the context of a transaction
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();

            // Lock parent plan for update
            plan = (ProjectPlan)ProjMgmtServerHelper.lock(plan);

            //create the node template, copy its attributes to the instance and link the sub-project
            proxy = ((ProjectProxy)setInstanceAttributes(
                        ProjDefinerServerHelper.service.createProjectProxyTemplate(plan, proxy),
                        plan, null, null)).updateAttributes(subProject);

            // Notify all listeners that a new node has been created
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.NODE_CREATION, proxy, this);
            if (!SessionHelper.manager.getPrincipal().equals(OwnershipHelper.getOwner(proxy)))
            {
                ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OWNER_CHANGE, proxy, this);
            }

            transaction.commit();
            transaction = null;

            if (VERBOSE)
                System.out.println("   addProjectProxy - OUT");
            return proxy;
        }
        finally
        {
            if (transaction != null)
            {
                transaction.rollback();
            }
        }
    }



    public SummaryActivity addSummaryActivity( ProjectPlan plan, SummaryActivity summary )
        throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjExec.addSummaryActivity: " + plan.getName() +
                               ", summary = " + summary.getName());

        // Can't add any nodes to a disabled plan
        if (!plan.isEnabled())
        {
            Object[] ids = { plan.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

        // If completed or cancelled, no changes can be made
        if (plan.getExecutionState().equals(ProjectState.COMPLETED) ||
            plan.getExecutionState().equals(ProjectState.CANCELLED))
        {
            Object[] ids = { plan.getName() };
            throw new ProjectManagementException(
                    MONITOR_RESOURCE, "37", ids );
        }

        // Check if new summary is already persistent
        if (PersistenceHelper.isPersistent(summary))
        {
            throw new WTRuntimeException("SummaryActivity is already persistent: " + summary.getName());
        }

        // Check permissions
        AccessControlHelper.manager.checkAccess(plan, AccessPermission.MODIFY);

        //save the new node in the context of a transaction
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();

            // Lock parent plan for update
            plan = (ProjectPlan)ProjMgmtServerHelper.lock(plan);

            //create the node template and copy its attributes to the instance
            summary = (SummaryActivity)setInstanceAttributes(
                        ProjDefinerServerHelper.service.createSummaryActivityTemplate(plan, summary),
                        plan, null, null);

            // Notify all listeners that a new node has been created
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.NODE_CREATION, summary, this);
            if (!SessionHelper.manager.getPrincipal().equals(OwnershipHelper.getOwner(summary)))
            {
                ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OWNER_CHANGE, summary, this);
            }

            transaction.commit();
            transaction = null;

            if (VERBOSE)
                System.out.println("   addSummaryActivity - OUT: " + summary.getExecutionState());
            return summary;
        }
        finally
        {
            if (transaction != null)
            {
                transaction.rollback();
            }
        }
    }



    /**
     * Replace the given node by a Milestone that takes over its attributes,
     * subscriptions, containment and dependencies.
     */
    public Milestone changeToMilestone( ProjectNode node )
        throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjExec.changeToMilestone: " + node.getName() + ", id = " + getOid(node));

        // The node cannot be disabled
        if (!node.isEnabled())
        {
            Object[] ids = { node.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

        // A node that is already a Milestone is returned as is: no lock, no transaction, and no
        // plan state or access check. Only the disabled check above applies to it.
        if (node instanceof Milestone)
        {
            return (Milestone)node;
        }

        Transaction transaction = new Transaction();
        try
        {
            transaction.start();

            // The plan is read from the locked copy of the node.
            node = (ProjectNode)ProjMgmtServerHelper.lock(node);
            ProjectPlan plan = node.getPlan();

            // A summary's children move to its parent before it goes away
            if (node instanceof SummaryActivity)
            {
                // Reparenting and connector removal happen before the milestone exists. If any
                // later step throws, the rollback in the finally block undoes them as well.
                reparentNodes((SummaryActivity)node);
                deleteConnectors((SummaryActivity)node);
            }

            Milestone milestone = Milestone.newMilestone(plan);
            milestone.setName(node.getName());
            // The owner is set before addMilestone so that its OWNER_CHANGE check compares the old
            // node's owner with the session user.
            OwnershipHelper.setOwner(milestone, OwnershipHelper.getOwner(node));
            // This method makes no completed/cancelled or access check of its own. addMilestone
            // does those checks on the plan, so a refusal there throws out of this transaction and
            // the reparenting is rolled back.
            milestone = addMilestone(plan, milestone);
            copyNodeAttributes(node, milestone);
            if (node instanceof WfExecutionObject)
            {
                copyWfAttributes((WfExecutionObject)node, milestone);
            }
            // The replacement takes over the old node's id. The id is set after creation and then
            // saved along with the copied attributes.
            milestone.setId(node.getId());
            // Subscriptions are copied onto the saved milestone, not the unsaved one.
            milestone = (Milestone)copySubscriptions(node, (Milestone)PersistenceHelper.manager.save(milestone));

            ProjectNodeTemplate oldTemplate = (ProjectNodeTemplate)node.getTemplateObject();
            ProjectNodeTemplate newTemplate = (ProjectNodeTemplate)milestone.getTemplateObject();
            // Workflow template attributes and containment move only when the old template is a
            // WfTemplateObject. The new template is saved before containment is transferred to it.
            // Dependencies move in every case.
            if (oldTemplate instanceof WfTemplateObject)
            {
                copyWfTemplateAttributes((WfTemplateObject)oldTemplate, (WfTemplateObject)newTemplate);
                ProjectNodeTemplate savedTemplate = (ProjectNodeTemplate)PersistenceHelper.manager.save(newTemplate);
                newTemplate = (ProjectNodeTemplate)transferContainment((WfTemplateObject)oldTemplate,
                                                                       (WfTemplateObject)savedTemplate);
            }
            transferDependencies(oldTemplate, newTemplate);

            // The event is emitted while the old node still exists. Deleting the old node is the
            // last step, after everything it held has moved.
            ProjMgmtHelper.service.emitEvent("CONTAINMENT_CHANGE", milestone, this);
            delete(node);

            transaction.commit();
            transaction = null;

            if (VERBOSE)
                System.out.println("   changeToMilestone - OUT: " + getOid(milestone));
            return milestone;
        }
        finally
        {
            if (transaction != null)
            {
                transaction.rollback();
            }
        }
    }



    /**
     * Replace the given node by a ProjectActivity that takes over its attributes,
     * subscriptions, containment and dependencies. The former owner is assigned
     * to the new activity as a resource.
     */
    public ProjectActivity changeToProjectActivity( ProjectNode node )
        throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjExec.changeToProjectActivity: " + node.getName() + ", id = " + getOid(node));

        // The node cannot be disabled
        if (!node.isEnabled())
        {
            Object[] ids = { node.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

        // A node that is already a ProjectActivity is returned unchanged, without a lock or
        // transaction.
        if (node instanceof ProjectActivity)
        {
            return (ProjectActivity)node;
        }

        Transaction transaction = new Transaction();
        try
        {
            transaction.start();

            node = (ProjectNode)ProjMgmtServerHelper.lock(node);
            ProjectPlan plan = node.getPlan();

            // A summary's children move to its parent before it goes away
            if (node instanceof SummaryActivity)
            {
                reparentNodes((SummaryActivity)node);
                deleteConnectors((SummaryActivity)node);
            }

            ProjectActivity activity = ProjectActivity.newProjectActivity(plan);
            activity.setName(node.getName());
            OwnershipHelper.setOwner(activity, OwnershipHelper.getOwner(node));
            activity = addProjectActivity(plan, activity);
            copyNodeAttributes(node, activity);
            if (node instanceof WfExecutionObject)
            {
                copyWfAttributes((WfExecutionObject)node, activity);
            }
            activity.setId(node.getId());
            activity = (ProjectActivity)copySubscriptions(node, (ProjectActivity)PersistenceHelper.manager.save(activity));

            ProjectNodeTemplate newTemplate = (ProjectNodeTemplate)activity.getTemplateObject();

            // A running milestone becomes a started activity
            if (node instanceof Milestone && node.getExecutionState().equals(ProjectState.RUNNING))
            {
                // The old node's state is read from its locked copy. The transition runs after the
                // activity is saved and before the template and dependencies move.
                activity.doStartTransition();
            }

            ProjectNodeTemplate oldTemplate = (ProjectNodeTemplate)node.getTemplateObject();
            if (oldTemplate instanceof WfTemplateObject)
            {
                copyWfTemplateAttributes((WfTemplateObject)oldTemplate, (WfTemplateObject)newTemplate);
                ProjectNodeTemplate savedTemplate = (ProjectNodeTemplate)PersistenceHelper.manager.save(newTemplate);
                newTemplate = (ProjectNodeTemplate)transferContainment((WfTemplateObject)oldTemplate,
                                                                       (WfTemplateObject)savedTemplate);
            }
            transferDependencies(oldTemplate, newTemplate);

            // Assign the owner as a full-time resource
            WTUser owner = (WTUser)OwnershipHelper.getOwner(node);
            // The old node's owner must be a WTUser. Any other principal fails the cast, and the
            // whole change rolls back.
            PersonResource personResource = ProjResourceHelper.service.getPersonResource(plan, owner);
            Vector resources = new Vector();
            resources.add(personResource);
            Vector units = new Vector();
            // Units pair with resources by position: here, one resource with one entry of 100.
            units.add(new Integer(100));
            ProjResourceHelper.service.addResources(activity, resources, units);

            ProjMgmtHelper.service.emitEvent("CONTAINMENT_CHANGE", activity, this);
            delete(node);

            transaction.commit();
            transaction = null;

            if (VERBOSE)
                System.out.println("   changeToProjectActivity - OUT: " + getOid(activity));
            return activity;
        }
        finally
        {
            if (transaction != null)
            {
                transaction.rollback();
            }
        }
    }



    /**
     * Replace the given node by a ProjectProxy that takes over its attributes,
     * subscriptions, containment and dependencies.
     */
    public ProjectProxy changeToProjectProxy( ProjectNode node )
        throws WTException
    {
        if (VERBOSE)
            System.out.println("=> ProjExec.changeToProjectProxy: " + node.getName() + ", id = " + getOid(node));

        // The node cannot be disabled
        if (!node.isEnabled())
        {
            Object[] ids = { node.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

        // A node that is already a ProjectProxy is returned unchanged, without a lock or
        // transaction.
        if (node instanceof ProjectProxy)
        {
            return (ProjectProxy)node;
        }

        Transaction transaction = new Transaction();
        try
        {
            transaction.start();

            node = (ProjectNode)ProjMgmtServerHelper.lock(node);
            ProjectPlan plan = node.getPlan();

            // A summary's children move to its parent before it goes away
            if (node instanceof SummaryActivity)
            {
                reparentNodes((SummaryActivity)node);
                deleteConnectors((SummaryActivity)node);
            }

            ProjectProxy proxy = ProjectProxy.newProjectProxy(plan);
            proxy.setName(node.getName());
            OwnershipHelper.setOwner(proxy, OwnershipHelper.getOwner(node));
            // Passing no sub-project skips the cycle check in addProjectProxy.
            proxy = addProjectProxy(plan, proxy, null);
            copyNodeAttributes(node, proxy);
            if (node instanceof WfExecutionObject)
            {
                copyWfAttributes((WfExecutionObject)node, proxy);
            }
            proxy.setId(node.getId());
            proxy = (ProjectProxy)copySubscriptions(node, (ProjectProxy)PersistenceHelper.manager.save(proxy));

            ProjectNodeTemplate newTemplate = (ProjectNodeTemplate)proxy.getTemplateObject();
            ProjectNodeTemplate oldTemplate = (ProjectNodeTemplate)node.getTemplateObject();
            if (oldTemplate instanceof WfTemplateObject)
            {
                copyWfTemplateAttributes((WfTemplateObject)oldTemplate, (WfTemplateObject)newTemplate);
                ProjectNodeTemplate savedTemplate = (ProjectNodeTemplate)PersistenceHelper.manager.save(newTemplate);
                newTemplate = (ProjectNodeTemplate)transferContainment((WfTemplateObject)oldTemplate,
                                                                       (WfTemplateObject)savedTemplate);
            }
            transferDependencies(oldTemplate, newTemplate);

            ProjMgmtHelper.service.emitEvent("CONTAINMENT_CHANGE", proxy, this);
            delete(node);

            transaction.commit();
            transaction = null;

            if (VERBOSE)
                System.out.println("   changeToProjectProxy - OUT: " + getOid(proxy));
            return proxy;
        }
        finally
        {
            if (transaction != null)
            {
                transaction.rollback();
            }
        }
    }

}
