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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.project.RoleHolder;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.definer.ProjDefinerHelper;
import wt.projmgmt.definer.ProjectPlanTemplate;
import wt.projmgmt.monitor.MonitorInfo;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.ProjMonitorServerHelper;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableHolder;
import wt.projmgmt.util.CalendarHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObjectReference;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfRequester;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainer;
import wt.ownership.Ownable;
import wt.ownership.OwnershipServerHelper;
import wt.projmgmt.resource.DeliverableLink;
import wt.projmgmt.resource.ResourceHolder;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.work.ActivityAssignmentLink;
import wt.workflow.work.WorkItemLink;
import java.util.Comparator;
import java.util.Enumeration;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamServerHelper;
import wt.org.WTPrincipal;
import wt.pds.PartialResultException;
import wt.projmgmt.resource.ProjectResource;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkflowHelper;
import wt.fc.ObjectSetVector;
import wt.pds.InflateSpec;
import wt.pds.ObjectVectorOidArray;
import wt.projmgmt.definer.MilestoneTemplate;
import wt.projmgmt.definer.ProjectActivityTemplate;
import wt.projmgmt.definer.ProjectProxyTemplate;
import wt.projmgmt.definer.SummaryActivityTemplate;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfContainerTemplateReference;
import wt.workflow.engine.WfConnectorType;
import wt.notify.CompositeNotificationSubscription;
import wt.notify.NotificationHelper;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.definer.ProjectLinkType;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Work;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.fc.ObjectReference;
import wt.fc.collections.WTHashSet;
import wt.inf.team.ContainerTeamManagedState;
import wt.org.WTPrincipalReference;
import wt.projmgmt.monitor.ProjectNotification;
import wt.query.ArrayExpression;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.fc.QueryKey;
import wt.projmgmt.resource.ResourceAssignmentLink;
import wt.query.CompoundQuerySpec;
import wt.query.SetOperator;
import wt.workflow.forum.ForumUtil;

/**
 * Registered as a StandardManager service. Apart from the static property flags and the two shared
 * static maps the class keeps no state, so each method works from its arguments, the database and
 * the current MethodContext. Public methods serve the service interfaces. Private helpers carry
 * the graph bookkeeping: connector counts, template links, id numbering and the cycle checks run
 * before dependencies or containment change.
 */
public class StandardProjExecService extends StandardManager implements ProjExecService, ProjExecServiceSvr, Serializable
{

    /**
     * Path to the resource bundle
     */
    private static final String RESOURCE = "wt.projmgmt.execution.executionResource";

    /**
     * Returned by getConceptualClassname, so the service reports this concrete class name.
     */
    private static final String CLASSNAME = StandardProjExecService.class.getName();

  /**
   * Bundle for the plan state and structure errors thrown by the add, change, move and summary
   * methods. The deliverable and dependency-cycle errors name the execution bundle literally
   * instead. Each throw supplies only a message key and the object names used as its arguments.
   */
  private static final String MONITOR_RESOURCE = monitorResource.class.getName();

  private static final boolean VERBOSE;   // Do verbose logging?
    /**
     * Read from wt.projmgmt.useQueue, default true. changePredecessors consults it when returning:
     * with true it hands back its working node as is, with false it re-reads that node from the
     * database first.
     */
    private static final boolean USE_QUEUE; // Use the queue for our events

    /**
     * Both flags are read once, when the class loads, from the local WTProperties; VERBOSE
     * defaults to false. Any failure is printed to standard error and rethrown, so the class
     * cannot be loaded without them.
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
			// Rethrowing is also required by the language: both flags are static finals assigned
			// inside the try, so the catch must not complete normally or the compiler would see
			// them possibly unassigned.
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
     * The cached work item map allows the service to return the same query result for repeated calls
     * while the MethodContext carries the "projmgmt.fromNodeRowData" entry.
     * 
     */
    public static HashMap workItemMap = new HashMap<>();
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
        // initialize comes from StandardManager and runs before the instance is handed out, so
        // callers of this factory receive a ready service rather than a bare constructed object.
        result.initialize();
        return result;
    }

    /*********************************************************************************
     * PROJECT NODES
     *********************************************************************************/

    public Milestone addMilestone( ProjectPlan plan, Milestone milestone )
        throws WTException
    {
        // Adds a new, unsaved milestone to the top level of the plan. Order of work: state and
        // persistence checks outside any transaction, then lock the plan, create the milestone
        // template, copy attributes through setInstanceAttributes (which assigns the id, saves and
        // may start the node), fire the creation and possibly the owner-change event, and commit.
        if (VERBOSE)
            System.out.println("=> ProjExec.addMilestone: " + plan.getName() +
                               ", milestone = " + milestone.getName() +
                               ", is allow state change = " +
                               milestone.getConfiguration().isAllowStateChange());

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

        // Check if new milestone is already persistent
        if (PersistenceHelper.isPersistent(milestone))
        {
            // Only transient milestones may be added. A saved one raises an unchecked
            // WTRuntimeException rather than a ProjectManagementException, and this happens before
            // access is checked or anything is locked.
            throw new WTRuntimeException("Milestone is already persistent: " + milestone.getName());
        }

        // Check permissions
        AccessControlHelper.manager.checkAccess(plan, AccessPermission.MODIFY);

        // Save the new milestone in the context of a transaction
        Transaction transaction = new Transaction();
        // The try holds everything that writes. After commit the variable is set to null, which is
        // the signal the finally block uses: any exception thrown before that point leaves it
        // non-null, and the whole addition, template included, is rolled back.
        try
        {
            transaction.start();

            // Lock parent plan for update
            plan = (ProjectPlan)ProjMgmtServerHelper.lock(plan);

            //create the node template
            milestone = ProjDefinerServerHelper.service.createMilestoneTemplate(plan, milestone);

            //copy attributes to execution object instance
            milestone = (Milestone)setInstanceAttributes(milestone, plan, null, null);

            // Notify all listeners that a new node has been created
            ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.NODE_CREATION, milestone, this);
            // The extra OWNER_CHANGE event is sent only when the new milestone's owner differs
            // from the session principal, for example when the caller set someone else as owner
            // before adding it.
            if (!SessionHelper.manager.getPrincipal().equals(OwnershipHelper.getOwner(milestone)))
            {
                ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OWNER_CHANGE, milestone, this);
            }

            transaction.commit();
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
        // Checks the summary itself, then delegates to addToSummary with reorder true. Each new
        // child is renumbered to follow the summary's current last descendant, then re-parented,
        // rescheduled and propagated. Nodes that are already direct children are skipped.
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

        QueryResult result = addToSummary(summary, nodes, true);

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

        // remove is false, so every existing predecessor stays. Nodes already linked only get the
        // link type found at their index in dependencyTypes; the others are linked with that type
        // after a cycle check. With a null dependencyTypes no new link is created at all.
        return changePredecessors(node, dependenciesToAdd, dependencyTypes, false);
    }



    /**
     * Same sequence as addMilestone, for a ProjectActivity: checks outside the transaction, then
     * lock the plan, create the activity template, copy instance attributes (id, parent, start and
     * possible auto-start), fire the creation event and possibly the owner-change event, and
     * commit.
     */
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
            // As in the other add methods, the owner-change event marks an activity created on
            // behalf of someone other than the session principal; both events run inside the
            // transaction, so a failing listener rolls back the new activity.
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
        // General form of the add methods: the container may be the plan or a summary, and a
        // non-null dependenciesToAdd is linked in once the instance attributes are set. The
        // container is cast to ExecutionObject for its state checks, so a container of another
        // kind fails with ClassCastException before anything is written.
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
                // Passing the dependencies to setInstanceAttributes earlier lets shouldStart
                // require them to be COMPLETED before an auto-start. Here setPredecessors pads
                // dependencyTypes with FINISH_START up to one type per dependency, then calls
                // changePredecessors with remove true.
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
        // Same sequence as the other add methods for a ProjectProxy, plus an optional sub-project.
        // The sub-project, when given, is cycle-checked against this plan before the transaction
        // opens, so a rejected sub-project writes nothing.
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
            ProjExecHelper.checkProjectCycle(plan, subProject);
        }

        //save the new node in the context of a transaction
        Transaction transaction = new Transaction();
        try
        {
            // Inside the transaction the steps nest: the proxy template is created, instance
            // attributes are copied and the proxy saved by setInstanceAttributes, then
            // updateAttributes attaches the sub-project, which may be null and then leaves the
            // proxy unlinked.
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



    /**
     * A summary is added at the plan's top level like a milestone, with no children. Children
     * arrive later through addNodesToSummary, setContainedNodes or insertAfter and insertBefore,
     * which move existing nodes into it.
     */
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
            // The template is created first and its result fed straight into
            // setInstanceAttributes, which gives the summary its id as the plan's highest id plus
            // one and its time to start from the plan.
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
        // Replaces a node with a milestone in one transaction: a summary first hands its children
        // to its parent and loses its connectors; then a new milestone is added, receives the old
        // node's attributes, id and subscriptions, its template takes over the old template's
        // settings, containment and links, and the old node is deleted.
        if (VERBOSE)
            System.out.println("=> ProjExec.changeToMilestone: " + node.getName() + ", id = " + getOid(node));

        // The node cannot be disabled
        if (!node.isEnabled())
        {
            Object[] ids = { node.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

        // Converting a node to its own kind is a no-op that returns it unchanged, before any lock
        // or transaction.
        if (node instanceof Milestone)
        {
            return (Milestone)node;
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
                // reparentNodes moves the children one level up, to the plan or the enclosing
                // summary. deleteConnectors then removes the summary template's start and end
                // connector templates together with their execution WfConnectors.
                reparentNodes((SummaryActivity)node);
                deleteConnectors((SummaryActivity)node);
            }

            Milestone milestone = Milestone.newMilestone(plan);
            milestone.setName(node.getName());
            OwnershipHelper.setOwner(milestone, OwnershipHelper.getOwner(node));
            // addMilestone assigns a new id and saves, with the usual disabled and closed checks
            // on the plan. The copies below then overwrite the new milestone's attributes with the
            // old node's.
            milestone = addMilestone(plan, milestone);
            copyNodeAttributes(node, milestone);
            if (node instanceof WfExecutionObject)
            {
                copyWfAttributes((WfExecutionObject)node, milestone);
            }
            // The old node's id is reused. delete does not renumber the plan, so the replacement
            // sits in the old node's place and the numbering is left unchanged.
            milestone.setId(node.getId());
            // copySubscriptions copies each subscription held on the old node to the saved
            // milestone and returns the milestone re-read from the database, so later steps work
            // on the current version.
            milestone = (Milestone)copySubscriptions(node, (Milestone)PersistenceHelper.manager.save(milestone));

            ProjectNodeTemplate oldTemplate = (ProjectNodeTemplate)node.getTemplateObject();
            ProjectNodeTemplate newTemplate = (ProjectNodeTemplate)milestone.getTemplateObject();
            // Durations, delays, responsible role and the other template settings are copied only
            // when the old template is a WfTemplateObject. The saved new template then takes over
            // the old one's link to its process template.
            if (oldTemplate instanceof WfTemplateObject)
            {
                copyWfTemplateAttributes((WfTemplateObject)oldTemplate, (WfTemplateObject)newTemplate);
                ProjectNodeTemplate savedTemplate = (ProjectNodeTemplate)PersistenceHelper.manager.save(newTemplate);
                newTemplate = (ProjectNodeTemplate)transferContainment((WfTemplateObject)oldTemplate,
                                                                       (WfTemplateObject)savedTemplate);
            }
            // Runs for every old template kind: links into the old template or its in-connector
            // are redirected to the new one, after the new one's own incoming links are removed,
            // and links leaving the old template get the new template as their source.
            transferDependencies(oldTemplate, newTemplate);

            ProjMgmtHelper.service.emitEvent("CONTAINMENT_CHANGE", milestone, this);
            // delete disables the old node when it has history and removes it otherwise; its
            // in-connectors and its template are deleted in both cases.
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
        // Same replacement as changeToMilestone, producing a ProjectActivity, with two extras. A
        // RUNNING milestone gets the activity's start transition, and the former owner's person
        // resource is assigned to the new activity.
        if (VERBOSE)
            System.out.println("=> ProjExec.changeToProjectActivity: " + node.getName() + ", id = " + getOid(node));

        // The node cannot be disabled
        if (!node.isEnabled())
        {
            Object[] ids = { node.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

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
                // The start transition is applied only when the old node was a RUNNING milestone.
                // Other kinds keep the execution state that copyNodeAttributes copied, without the
                // transition.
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
            PersonResource personResource = ProjResourceHelper.service.getPersonResource(plan, owner);
            Vector resources = new Vector();
            resources.add(personResource);
            Vector units = new Vector();
            // resources and units are parallel vectors, one entry per resource; here the single
            // person resource is paired with 100.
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
        // Same replacement as changeToMilestone, producing a ProjectProxy. addProjectProxy
        // receives a null sub-project, so the new proxy is not linked to any plan until
        // setPerformerPlan is called.
        if (VERBOSE)
            System.out.println("=> ProjExec.changeToProjectProxy: " + node.getName() + ", id = " + getOid(node));

        // The node cannot be disabled
        if (!node.isEnabled())
        {
            Object[] ids = { node.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "55", ids);
        }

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
            // The proxy is added and saved before the copies, so the template used below is the
            // one createProjectProxyTemplate made for it.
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
  
  /**
   * Converts a node into a summary. Unlike the other conversions it snapshots MonitorInfo and the
   * estimated finish before any change, resets the values a summary rolls up from children, zeroes
   * the template duration, and after deleting the old node propagates the change and the old
   * finish date.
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
      // Snapshot of the old node's monitored values, taken before any change and passed to
      // propagateChange once the summary has replaced it.
      MonitorInfo info = MonitorInfo.newMonitorInfo(pNode);
      // The old estimated finish is kept for propagateFinishDate at the end, since
      // resetDynamicAttributes below moves the summary's finish back to its start.
      Timestamp estEndDate = pNode.getEstimatedFinishDate();
      
      newActivity = SummaryActivity.newSummaryActivity(plan);
      newActivity.setName(pNode.getName());
      // new owner
      OwnershipHelper.setOwner( newActivity, OwnershipHelper.getOwner(pNode) );
      // attribute copying
      newActivity = addSummaryActivity(plan, newActivity);
      copyNodeAttributes(pNode, newActivity);
      // After copyNodeAttributes has switched roll-up off, this turns every roll-up flag on and
      // clears health, status, percent complete, risk, work and cost, so a summary starts with
      // zero work and cost and a finish equal to its start.
      resetDynamicAttributes(newActivity);
      if(pNode instanceof WfExecutionObject)
      {
        copyWfAttributes((WfExecutionObject)pNode, newActivity);
      }
      newActivity.setId(pNode.getId());
      newActivity = (SummaryActivity)copySubscriptions(pNode, (SummaryActivity)PersistenceHelper.manager.save(newActivity));
      ProjectNodeTemplate summaryOrTaskTemplate = (ProjectNodeTemplate)newActivity.getTemplateObject();
      
      // templates
      ProjectNodeTemplate pNodeTemplate = (ProjectNodeTemplate)pNode.getTemplateObject();
      if( pNodeTemplate instanceof WfTemplateObject)
      {
        // The copied duration is overwritten with zero immediately afterwards, so the summary
        // template carries no length of its own.
        copyWfTemplateAttributes((WfTemplateObject)pNodeTemplate, (WfTemplateObject)summaryOrTaskTemplate);
        ((WfTemplateObject)summaryOrTaskTemplate).setDuration(new wt.workflow.definer.TimeToElapse(0L));
        summaryOrTaskTemplate = (ProjectNodeTemplate)PersistenceHelper.manager.save(summaryOrTaskTemplate);
        // containments
        summaryOrTaskTemplate = (ProjectNodeTemplate)transferContainment((WfTemplateObject)pNodeTemplate, (WfTemplateObject)summaryOrTaskTemplate);
      }
      // rewired dependencies
      transferDependencies(pNodeTemplate, summaryOrTaskTemplate);
      
      ProjMgmtHelper.service.emitEvent("CONTAINMENT_CHANGE", newActivity, this);
      
      delete(pNode);
      
      // Propagation runs after the old node is deleted, so it works from the summary now standing
      // in the old node's place.
      ProjMonitorServerHelper.service.propagateChange(newActivity, info);
      SchedulerHelper.propagateFinishDate(newActivity, estEndDate);
      
                                  transTemp.commit();
                                  transTemp = null;
                                  
    }
    finally
    {
      if(transTemp != null) transTemp.rollback();
    }
    
    
    
    // newActivity can be non-null here only when the transaction committed, because any exception
    // leaves the method through the finally block before this line.
    if(VERBOSE) System.out.println("   changeToSummaryActivity - OUT: "+getOid(newActivity));
    return newActivity;
  }

  /**
   * Creates a plan in the given container with its own plan template and copies that template's
   * event configuration onto the plan. The start and end connectors are created from the template
   * and the saved plan, all inside one transaction.
   */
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
      // Called with the saved plan, after the save and before the commit, so a failure here also
      // rolls back the plan and its template.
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
   * Creates a plan in the classic container named New Plan, reusing the given template or creating
   * one when it is null. It opens no transaction of its own and does not copy the template's event
   * configuration.
   */
  public ProjectPlan createProjectPlan(ProjectPlanTemplate planTemplate, RoleHolder planTeam) throws WTException
  {
    ProjectPlan plan = ProjectPlan.newProjectPlan(WTContainerHelper.service.getClassicRef());
    plan.setName("New Plan");
    if(planTemplate == null)
    {
      planTemplate = ProjDefinerHelper.service.createProjectPlanTemplate(plan);
    }
    plan.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference(planTemplate));
    plan = (ProjectPlan)PersistenceHelper.manager.save(plan);
    ProjDefinerServerHelper.service.createStartEndConnectors(planTemplate, plan);
    return plan;
  }
  
  /**
   * Same steps as createPlan, with the project as the plan's context and the project's name as the
   * plan's name.
   */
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
    * Deletes one node or deliverable. Order inside the transaction: lock, re-home a summary's
    * children and remove its connectors, turn held deliverables into project deliverables when
    * linking is off, propagate the deletion, rewire dependencies across a node, lower successor
    * counts, maybe complete the parent summary, fire the event, delete, and close the id gap.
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
    // Access is checked and the no-cache flag set before the transaction starts, so a denied
    // DELETE writes nothing.
    Transaction transTemp = new Transaction();
    try
    {
      transTemp.start();
      obj = (ExecutionObject)ProjMgmtServerHelper.lock(obj);
      
      if(obj instanceof SummaryActivity)
      {
        reparentNodes((SummaryActivity)obj);
        deleteConnectors((SummaryActivity)obj);
      }
      
      // With linking off, adoptDeliverables turns each deliverable held only by this object into a
      // project deliverable before the holder goes away.
      if(!obj.getPlan().getConfiguration().isLinkDeliverables() && obj instanceof DeliverableHolder)
      {
        // try to adopt any deliverables
        adoptDeliverables(obj);
      }
      
      ProjMonitorServerHelper.service.propagateDeletion(obj);
      
      if(obj instanceof ProjectNode)
      {
        // true makes rewirePredecessors link each predecessor straight to each successor target,
        // then reschedule the successors and possibly start them.
        rewirePredecessors((ProjectNode)obj, true);
        // Each connector found after the node lowers its predecessor count by one; a connector
        // already at zero is left alone.
        adjustSuccessorConnectors((ProjectNode)obj);
        if(obj.getPlan().getConfiguration().isAllowStateChange())
        {
                      // Done only when the plan allows state changes. The parent summary completes
                      // when no other child is still DEFINED, RUNNING or SUSPENDED.
                      completeSummaryAfterDeletion((ProjectNode)obj);
        }
      }
      
      // The deletion event is raised while the object is still present, before delete disables or
      // removes it.
      ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OBJECT_DELETION, obj, null);
      delete(obj);
      if(obj instanceof ProjectNode)
      {
        // The id is read from the object in memory after delete. reorderNodeIds renumbers the
        // enabled nodes above it from that id, so deleting id 4 from ids 1 to 6 turns 5 and 6 into
        // 4 and 5.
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
    * Deletes a mixed list of nodes and deliverables from one plan. Deliverables go first, then
    * nodes from the end of their sorted order; afterwards ids are compacted once from the first
    * node's id, plan values are rolled up, and the plan's start is reapplied.
    */
   public void deleteObjectList(List objs) throws WTException
  {
    if(VERBOSE) System.out.println("=> deleteObjectList: "+showObjs(objs));
    // Returning early also keeps objs.get(0) below from being reached, since that call needs at
    // least one element.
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
    // The first element decides the plan and whether deliverables are linked; every element of the
    // list is treated as belonging to that plan.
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
          // With linking on, each deleted deliverable's activity gets hasDeliverables cleared in a
          // transaction of its own, opened and committed per activity before the main deletion
          // starts.
          if(activity != null)
          {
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
        // Anything other than a ProjectNode or a Deliverable aborts the call during this first
        // pass, after only the activity flag updates above may have been written.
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
        // Access is checked per deliverable inside the transaction, so a denied one rolls back
        // every deletion already made in this pass.
        AccessControlHelper.manager.checkAccess(linkedDeliverable, AccessPermission.DELETE);
        
        linkedDeliverable = (Deliverable)ProjMgmtServerHelper.lock(linkedDeliverable);
        delete(linkedDeliverable);
        ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OBJECT_DELETION, linkedDeliverable, null);
      }

                  // delete the nodes

      List sortedNodes = new ArrayList(projectNodeSet);
      // Sorted by ProjectNode's natural order, the same order getNextId uses to find the highest
      // id. Walking from the end deletes the later entries first.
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
        // Children of a deleted summary move up before it goes. When linking is off an activity's
        // deliverables are adopted by the plan; linked deliverables were handled in the first
        // pass.
        if(node instanceof SummaryActivity)
        {
          reparentNodes((SummaryActivity)node);
          deleteConnectors((SummaryActivity)node);
        }
        else if(node instanceof ProjectActivity && !linkDeliverables)
        {
          adoptDeliverables((ProjectActivity)node);
        }

        // Each deleted node is bypassed in the dependency graph, its predecessors linked to its
        // successor targets, before delete runs.
        rewirePredecessors(node, true);
        delete(node);
        ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.OBJECT_DELETION, node, null);
      }

      if(!sortedNodes.isEmpty())
      {
        // Compacts once from the first sorted node's id. Example: deleting ids 2 and 4 from ids 1
        // to 5 leaves enabled 3 and 5, which become 2 and 3.
        reorderNodeIds(plan, ((ProjectNode)sortedNodes.get(0)).getId());
      }
      // Roll-up and start propagation run once for the whole batch, on the plan, instead of once
      // per deleted node.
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
    // Soft-deletes a plan: each enabled node and each deliverable returned for the plan gets
    // enabled false through a direct update, assignments and work items are deleted outright, and
    // finally the plan itself is disabled and saved.
    if(VERBOSE) System.out.println("=> disableProjectPlan: "+plan.getName());
    Transaction transTemp = new Transaction();
    try
    {
      transTemp.start();
      plan = (ProjectPlan)ProjMgmtServerHelper.lock(plan);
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
   * Returns the enabled direct children of a plan or summary, sorted. In a list_list pass on a
   * plan with no tree yet, the whole plan tree is built into the MethodContext first; while a tree
   * exists and caching is not off, answers come from it.
   */
  public QueryResult getContainedNodes(WfContainer container) throws WTException
  {
    if(VERBOSE) System.out.println("=> ProjExec.getContainedNodes: container = "+container.getName());
    // The tree is built only when the call is made for a plan; a summary queried first in the pass
    // goes to the database.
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

    if(MethodContext.getContext().get("projmgm.plantree") != null && MethodContext.getContext().get("projmgmt.doNotCacheContainedNodes") == null)
    {
      HashMap planTree = (HashMap)MethodContext.getContext().get("projmgm.plantree");
      // The tree is keyed by the parentProcessRef keys and node oids stored by getNodeTree, so the
      // container's ObjectIdentifier finds its entry.
      Object persistableObj = container.getPersistInfo().getObjectIdentifier();
      QueryResult containedNodeCachedValue = (QueryResult)planTree.get(persistableObj);
      if(containedNodeCachedValue != null)
      {
        // The caller gets a new QueryResult over a cloned vector, so enumerating or changing the
        // result leaves the cached list as it was.
        QueryResult containedNodesClone = new QueryResult( new wt.fc.ObjectVector(   (Vector)containedNodeCachedValue.getObjectVector().getVector().clone()   )  );
        if(VERBOSE) System.out.println("   getContainedNodes - OUT: "+showObjs(containedNodesClone.getObjectVectorIfc().getVector()));
        return containedNodesClone;
      }
      else
      {
        // A container with no entry in the tree gets an empty result without a database query.
        QueryResult emptyResult = new QueryResult();
        if(VERBOSE) System.out.println("   getContainedNodes - OUT: "+showObjs(emptyResult.getObjectVectorIfc().getVector()));
        return emptyResult;
      }
    }


    QuerySpec qs = new QuerySpec(ProjectNode.class);
    // Matching on parentProcessRef returns only direct children; nodes inside child summaries are
    // not included.
    qs.appendWhere(new SearchCondition(WfNode.class, "parentProcessRef.key", "=", getOid(container)), 0);
    // Only return the enabled nodes attached to a container.
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(ProjectNode.class, "enabled", "TRUE"), 0);
    QueryResult qr = PersistenceHelper.manager.find(qs);
    Vector v = qr.getObjectVectorIfc().getVector();
    // Natural-order sorting fixes the sibling order that moveAfter, moveBefore, renumber and
    // getLastNode walk.
    Collections.sort( v );
    if(VERBOSE) System.out.println("   getContainedNodes - OUT: "+showObjs(v));
    qr = new QueryResult(new wt.fc.ObjectVector(v));
    if(container instanceof SummaryActivity)
    {
      SummaryActivity sa = (SummaryActivity)container;
      // A summary also keeps the result on itself; addToSummary clears that copy with
      // setContainedNodes(null) before it changes membership.
      sa.setContainedNodes(qr);
    }
    return qr;
  }
    
    /**
     * A deliverable linked to an activity takes the activity's duration. Inside a list_list pass
     * computed durations are cached per oid in the list_list_getDuration map of the MethodContext.
     * A deliverable is computed on each uncached call; other objects use their stored duration and
     * compute one only when it is null.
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
          // A cached entry returns straight away, skipping both the deliverable computation and
          // the stored-duration path below.
          if(list_list.get(getOid(persistable)) != null) return (TimeToElapse)list_list.get(getOid(persistable));
        }
        if(list_list == null)
        {
          list_list = new HashMap();
          MethodContext.getContext().put("list_list_getDuration", list_list);
        }
      }
      // Reached by an unlinked deliverable, or a linked one with no activity, since a linked
      // deliverable was replaced by its activity above.
      if(persistable instanceof Deliverable)
      {
        TimeToElapse duration = computeDuration(persistable);
        if(list_list != null) list_list.put(getOid(persistable), duration);
        return duration;
      }
      TimeToElapse duration = persistable.getDuration();
      if(duration == null)
      {
        duration = computeDuration(persistable);
        persistable.setDuration(duration);
        // Only computed durations enter the cache; a stored, non-null duration is returned without
        // being cached.
        if(list_list != null) list_list.put(getOid(persistable), persistable.getDuration());
      }
      return duration;
    }

    /**
     * Finds proxies whose performer is this plan and returns the distinct plan references of the
     * plans holding them, that is, the plans that contain this one through a proxy.
     */
    public QueryResult getParentPlans(ProjectPlan plan) throws WTException
    {
      QuerySpec qs = new QuerySpec(ProjectProxy.class);
      qs.appendWhere(new SearchCondition(ProjectProxy.class, "performerRef.key", "=", getOid(plan)), 0);
      QueryResult planInfo = PersistenceHelper.manager.find(qs);

      Vector plans = new Vector();
      while (planInfo.hasMoreElements()) {
	ProjectProxy proxy = (ProjectProxy)planInfo.nextElement();
	// Uses equals on the references, so a parent plan holding several proxies to this plan is
	// listed once.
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
      // A work item keeps its own duration. Any other object gets the calendar time from its start
      // to its estimated finish, and zero when either date is missing or the start lies after the
      // finish.
      if(persistable instanceof ProjectWorkItem)
      {
        return ((ProjectWorkItem)persistable).getDuration();
      }
      Timestamp startDate = ProjExecHelper.getStart(persistable);
      Timestamp endDate = persistable.getEstimatedFinishDate();
      if(startDate == null || endDate == null || ProjMonitorHelper.afterTime(startDate, endDate))
      {
        return new TimeToElapse(0);
      }
      // return planned duration
      return CalendarHelper.calculateDuration(persistable, startDate, endDate);
    }

  /**
   * Predecessors are cached on the node instance itself: the first call queries and stores them,
   * so another copy of the same node queries again.
   */
  public QueryResult getPredecessors(ProjectNode node) throws WTException
  {
    if(node.getPredecessors() != null) return node.getPredecessors();
    QueryResult qr = getPreds(node);
    node.setPredecessors(qr);
    return qr;
  }

  /**
   * Linear scan of the plan's enabled nodes comparing names. The first match is returned, and null
   * when none matches; a null name throws NullPointerException as soon as the plan has an enabled
   * node.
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
      // Resetting node on each mismatch makes the loop end with null when no name matched.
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
    // If several enabled nodes of the plan share the id, the first row returned is taken.
    if(qr.hasMoreElements())
    {
      node = (ProjectNode)qr.nextElement();
    }
    if(VERBOSE) System.out.println("   getProjectNode - OUT: "+getOid(node));
    return node;
  }
	
  public QueryResult getProjectNodes(ProjectPlan plan, Class nodeClass, WTUser owner) throws WTException
  {
    // A limit of -1 disables trimming in the five-argument form, and a null order adds no ORDER
    // BY, so the result is every matching node in natural order.
    return getProjectNodes(plan, nodeClass, owner, new Integer(-1), null);
  }
	
   /**
    * Returns every enabled plan; the query places no restriction on context.
    */
   public QueryResult getProjectPlans() throws WTException
   {
     QuerySpec qs = new QuerySpec(ProjectPlan.class);
    // Only return the enabled plans.
    qs.appendWhere(new SearchCondition(ProjectPlan.class, "enabled",
					   "TRUE"), 0);
    return PersistenceHelper.manager.find(qs);
   }
	
  public QueryResult getRequesters(ProjectPlan plan) throws WTException
  {
    QueryResult qr = new QueryResult();
    // Enforcement is switched off for the query and restored to its earlier value in finally, so
    // requesters the caller cannot read are still returned.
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

    /**
     * Retrieves a query result of all containers associated with the activities
     * for the specified plan.
     * 
     * @param plan The indicated project plan object.
     * @exception WTException the exception.
     * @return A query result of all containers associated with the activities
     *         for the specified plan.
     */
    public QueryResult getSubPlans(ProjectPlan plan) throws WTException {
        if (VERBOSE) {
            System.out.println("=> getSubPlans: plan = " + plan.getName());
        }

        // Get all activities that have subplans:
        QuerySpec qs = new QuerySpec(ProjectProxy.class);
        SearchCondition sc = new SearchCondition(ProjectProxy.class, "planReference.key", "=", getOid(plan));
        qs.appendWhere(sc, 0);
        QueryResult proxies = PersistenceHelper.manager.find(qs);

        // Get all subplans and load up in a vector:
        Vector vect = new Vector();
        while (proxies.hasMoreElements()) {
            ProjectProxy ptp = (ProjectProxy) proxies.nextElement();
            WfContainerReference ref = ptp.getPerformerRef();
            if (VERBOSE) {
                System.out.println("   ref = " + ref);
            }
            // Several proxies may point at the same plan; contains keeps each performer reference
            // once, and proxies without a performer are skipped.
            if (ref != null && !vect.contains(ref)) {
                vect.add(ref);
            }
        }

        if (VERBOSE) {
            System.out.println("   getSubPlans - OUT: " + vect.size());
        }
        return new QueryResult(new ObjectVector(vect));
    }

    /**
     * Get a query result containing all successors to the specified project
     * node.
     * 
     * @param node The indicated node.
     * @exception WTException the exception.
     * @return A query result containing all successors to the specified project
     *         node.
     */
    public QueryResult getSuccessors(ProjectNode node) throws WTException {
        // Same per-instance caching as getPredecessors, applied to the successor list.
        if (node.getSuccessors() != null) {
            return node.getSuccessors();
        } else {
            QueryResult qr = getSuccs(node);
            node.setSuccessors(qr);
            return qr;
        }
    }

    /**
     * Retrieves the duration of the specified node to-date. If the end time is null
     * the current time is used to calculate duration from its
     * actual start to current time, within calendar and work schedules.
     * 
     */
    public TimeToElapse getToDateDuration(ExecutionObject neo) throws WTException {
        // An object with an end time reports its whole duration through getDuration; otherwise the
        // calendar time from its start to now is measured.
        if (neo.getEndTime() != null) {
            return getDuration(neo);
        }
        Timestamp parmEnd = new Timestamp(System.currentTimeMillis());
        Timestamp parmStart = ProjExecHelper.getStart(neo);

        // If we don't have any actual start or it lies in the future, just return zero...
        if (parmStart == null || parmEnd.before(parmStart)) {
            return new TimeToElapse(0L);
        }

        return CalendarHelper.calculateDuration(neo, parmStart, parmEnd);
    }

    /**
     * Get query result of work items associated with the specified project
     * activity.
     * 
     * 
     * @param activity The Indicated activity.
     * @param user The indicated user.
     * @exception WTException the exception.
     * @return A QueryResult object of work items.
     */
    public QueryResult getWorkItems(ProjectActivity activity, WTUser user) throws WTException {
        // The key concatenates the string forms of activity and user, so a null user yields the
        // text null, and lookups depend on those strings identifying the objects.
        String workItemMapKey = "" + activity + user;
        QueryResult results = null;

        QueryResult cached;
        synchronized (workItemMap) {
            cached = (QueryResult) workItemMap.get(workItemMapKey);
        }
        // The cache is read only when the caller set projmgmt.fromNodeRowData. Other calls query
        // the database, and each query result replaces the entry for its key.
        if (cached != null && MethodContext.getContext().get("projmgmt.fromNodeRowData") != null) {
            // obtain a copy of the values from cache
            results = new QueryResult(new ObjectVector((Vector) cached.getObjectVectorIfc().getVector().clone()));
        } else {
            // execute database call
            QuerySpec qs = new QuerySpec();
            // Five-class join over work item, assignment, activity, activity-assignment link and
            // work-item link. Only the work item is selected; the other classes serve to join.
            int index_0 = qs.appendClassList(ProjectWorkItem.class, true);
            int index_1 = qs.appendClassList(ProjectAssignment.class, false);
            int index_2 = qs.appendClassList(ProjectActivity.class, false);
            int index_3 = qs.appendClassList(ActivityAssignmentLink.class, false);
            int index_4 = qs.appendClassList(WorkItemLink.class, false);

            // Where project activity = activity...
            SearchCondition sc = new SearchCondition(ProjectActivity.class, "thePersistInfo.theObjectIdentifier", "=", getOid(activity));
            qs.appendWhere(sc, index_2);

            // Where work item owner = specified user...
            if (user != null) {
                qs.appendAnd();
                sc = new SearchCondition(ProjectWorkItem.class, "ownership.owner.key", "=", getOid(user));
                qs.appendWhere(sc, index_0);
            }

            // Join chain: the activity is role A of an ActivityAssignmentLink whose role B is the
            // assignment; the assignment is role A of a WorkItemLink whose role B is the work
            // item.
            SearchCondition con = new SearchCondition(ProjectActivity.class, "thePersistInfo.theObjectIdentifier.id", ActivityAssignmentLink.class, "roleAObjectRef.key.id");
            qs.appendAnd();
            qs.appendWhere(con, index_2, index_3);
            con = new SearchCondition(ProjectAssignment.class, "thePersistInfo.theObjectIdentifier.id", ActivityAssignmentLink.class, "roleBObjectRef.key.id");
            qs.appendAnd();
            qs.appendWhere(con, index_1, index_3);
            con = new SearchCondition(ProjectAssignment.class, "thePersistInfo.theObjectIdentifier.id", WorkItemLink.class, "roleAObjectRef.key.id");
            qs.appendAnd();
            qs.appendWhere(con, index_1, index_4);
            con = new SearchCondition(ProjectWorkItem.class, "thePersistInfo.theObjectIdentifier.id", WorkItemLink.class, "roleBObjectRef.key.id");
            qs.appendAnd();
            qs.appendWhere(con, index_0, index_4);

            try {
                qs.setQuerySet(false);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            results = PersistenceHelper.manager.find(qs);

            // add to work item map cache
            synchronized (workItemMap) {
                workItemMap.put(workItemMapKey, results);
            }
        }

        return results;
    }

    /**
     * Get query result of work items associated with the child nodes of the specified
     * summary activity, including those of nested summary activities.
     * 
     * @param activity The Indicated activity.
     * @param user The indicated user, or null for all users.
     * @exception WTException the exception.
     * @return A QueryResult object of work items.
     */
    public QueryResult getWorkItems(SummaryActivity activity, WTUser user) throws WTException {
        // Same join as the activity version, but it selects activities whose parent process is
        // this summary. Each child summary is then queried and its items appended recursively, so
        // work items of activities at any depth below the summary are returned.
        if (VERBOSE) {
            System.out.println("=> getWorkItems: " + activity.getName() + ", user = " + (user == null ? "null" : user.getName()));
        }

        // First get all project work items for subordinate activities:
        QuerySpec qs = new QuerySpec();
        int index_0 = qs.appendClassList(ProjectWorkItem.class, true);
        int index_1 = qs.appendClassList(ProjectAssignment.class, false);
        int index_2 = qs.appendClassList(ProjectActivity.class, false);
        int index_3 = qs.appendClassList(ActivityAssignmentLink.class, false);
        int index_4 = qs.appendClassList(WorkItemLink.class, false);

        // Where parent process = activity...
        SearchCondition sc = new SearchCondition(ProjectActivity.class, "parentProcessRef.key", "=", getOid(activity));
        qs.appendWhere(sc, index_2);

        // Where work item owner = specified user...
        if (user != null) {
            qs.appendAnd();
            sc = new SearchCondition(ProjectWorkItem.class, "ownership.owner.key", "=", getOid(user));
            qs.appendWhere(sc, index_0);
        }

        SearchCondition con = new SearchCondition(ProjectActivity.class, "thePersistInfo.theObjectIdentifier.id", ActivityAssignmentLink.class, "roleAObjectRef.key.id");
        qs.appendAnd();
        qs.appendWhere(con, index_2, index_3);
        con = new SearchCondition(ProjectAssignment.class, "thePersistInfo.theObjectIdentifier.id", ActivityAssignmentLink.class, "roleBObjectRef.key.id");
        qs.appendAnd();
        qs.appendWhere(con, index_1, index_3);
        con = new SearchCondition(ProjectAssignment.class, "thePersistInfo.theObjectIdentifier.id", WorkItemLink.class, "roleAObjectRef.key.id");
        qs.appendAnd();
        qs.appendWhere(con, index_1, index_4);
        con = new SearchCondition(ProjectWorkItem.class, "thePersistInfo.theObjectIdentifier.id", WorkItemLink.class, "roleBObjectRef.key.id");
        qs.appendAnd();
        qs.appendWhere(con, index_0, index_4);

        try {
            qs.setQuerySet(false);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        QueryResult qr = PersistenceHelper.manager.find(qs);

        // Now do this same thing for any summary activity subordinates:
        qs = new QuerySpec(SummaryActivity.class);
        sc = new SearchCondition(SummaryActivity.class, "parentProcessRef.key", "=", getOid(activity));
        qs.appendWhere(sc, 0);
        QueryResult summaries = PersistenceHelper.manager.find(qs);
        // Recursion stops at summaries without child summaries; only SummaryActivity children are
        // queried here, because the join above already covered the activities.
        while (summaries.hasMoreElements()) {
            QueryResult nestedItems = getWorkItems((SummaryActivity) summaries.nextElement(), user);
            qr.append(nestedItems.getObjectVectorIfc());
        }

        if (VERBOSE) {
            System.out.println("   getWorkItems - OUT: " + showObjs(qr.getObjectVectorIfc().getVector()));
        }
        return qr;
    }

    /**
     * Get work items owned by a user associated with any activity in a plan.
     * 
     * @param plan The indicated plan object.
     * @param user The indicated user.
     * @return A QueryResult object of work items.
     */
    public QueryResult getWorkItems(ProjectPlan plan, WTUser user) throws WTException {
        // Uses the work item's own plan reference, so no join is needed; a null user returns each
        // work item of the plan.
        QuerySpec qs = new QuerySpec(ProjectWorkItem.class);
        SearchCondition sc = new SearchCondition(ProjectWorkItem.class, "planReference.key", "=", getOid(plan));
        qs.appendWhere(sc, 0);
        if (user != null) {
            qs.appendAnd();
            sc = new SearchCondition(ProjectWorkItem.class, "ownership.owner.key", "=", getOid(user));
            qs.appendWhere(sc, 0);
        }
        return PersistenceHelper.manager.find(qs);
    }

    /**
     * Inserts one activity after another activity.
     * 
     * @param node1 The activity to move.
     * @param node2 The activity to move after.
     * @exception WTException the exception.
     * @return The refreshed moved activity.
     */
    public ProjectNode insertAfter(ProjectNode node1, ProjectNode node2) throws WTException {
        // Moves node1 to follow node2 in the plan numbering. Both nodes are refreshed and
        // validated, node1 moves into node2's container if they differ, moveAfter renumbers, and
        // each renumbered node is announced in one NODE_ID_CHANGE event. With node2 null, node1
        // leaves any summary and takes id 1.
        if (VERBOSE) {
            System.out.println("=> insertAfter: " + node1.getName() + ", node1's id = " + node1.getId() + ", node2 = " + (node2 == null ? "null" : node2.getName()) + ", node2's id = " + (node2 == null ? "null" : "" + node2.getId()));
        }

        // Refresh both so we're using the latest:
        node1 = (ProjectNode) PersistenceHelper.manager.refresh(node1);
        if (node2 != null) {
            node2 = (ProjectNode) PersistenceHelper.manager.refresh(node2);
            // Identity is compared by object identifier, because the refreshed copies are distinct
            // Java objects.
            if (getOid(node1).equals(getOid(node2))) {
                Object[] args = { node1.getName() };
                throw new ProjectManagementException(MONITOR_RESOURCE, "56", args);
            }

            // Validate that if the two have same ID, its an error:
            if (node1.getId() == node2.getId()) {
                throw new WTRuntimeException(node1.getName() + " and " + node2.getName() + " have the same id: " + node1.getId());
            }

            // A summary activity can't be moved next to one of its own children:
            if (node1 instanceof SummaryActivity && contains((SummaryActivity) node1, node2)) {
                Object[] args = { node1.getName(), node2.getName() };
                throw new ProjectManagementException(MONITOR_RESOURCE, "58", args);
            }

            // Skip when the context flags a propagation for this node:
            if (node1.getId() > node2.getId() && MethodContext.getContext().get("propogate" + getOid(node1).getId()) != null) {
                return node1;
            }
        }

        // Create the transaction and move it:
        ProjectPlan plan = node1.getPlan();
        Transaction trx = new Transaction();
        try {
            trx.start();

            // Move the node into a new container first, if it needs one:
            WfContainer wfc = getNewContainer(node1, node2);
            // A non-null container means node1 must change parent first. The refreshes then pick
            // up the parent and ids that addToContainer rewrote.
            if (wfc != null) {
                if (VERBOSE) {
                    System.out.println("   new container = " + wfc.getName());
                }
                addToContainer(wfc, node1);
                node1 = (ProjectNode) PersistenceHelper.manager.refresh(node1);
                if (node2 != null) {
                    node2 = (ProjectNode) PersistenceHelper.manager.refresh(node2);
                }
            }

            // Now move the node:
            Vector vect = new Vector();
            // moveAfter starts at the plan and walks the whole tree; vect collects each node whose
            // id it changed.
            moveAfter(plan, node1, node2, vect);

            // Refresh node:
            node1 = (ProjectNode) PersistenceHelper.manager.refresh(node1);
            if (vect.size() > 0) {
                ProjMgmtHelper.service.emitEvent("NODE_ID_CHANGE", vect, this);
            }

            trx.commit();
            trx = null;
            if (VERBOSE) {
                System.out.println("   insertAfter - OUT: " + node1.getId());
            }
            return node1;

        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * Inserts one activity before another activity.
     * 
     * @param node1 The activity to move.
     * @param node2 The activity to move before.
     * @exception WTException the exception.
     * @return The refreshed moved activity.
     */
    public ProjectNode insertBefore(ProjectNode node1, ProjectNode node2) throws WTException {
        // Mirror of insertAfter built on moveBefore. With node2 null, node1 leaves any summary and
        // is numbered after every other node of the plan.
        if (VERBOSE) {
            System.out.println("=> insertBefore: " + node1.getName() + ", node1's id = " + node1.getId() + ", node2 = " + (node2 == null ? "null" : node2.getName()) + ", node2's id = " + (node2 == null ? "null" : "" + node2.getId()));
        }

        // Refresh both so we're using the latest:
        node1 = (ProjectNode) PersistenceHelper.manager.refresh(node1);
        if (node2 != null) {
            node2 = (ProjectNode) PersistenceHelper.manager.refresh(node2);

            // Validate that if the two are the same object, its an error:
            if (getOid(node1).equals(getOid(node2))) {
                Object[] args = { node1.getName() };
                throw new ProjectManagementException(MONITOR_RESOURCE, "57", args);
            }

            // Validate that if the two have same ID, its an error:
            if (node1.getId() == node2.getId()) {
                throw new WTRuntimeException(node1.getName() + " and " + node2.getName() + " have the same id: " + node1.getId());
            }

            // A summary activity can't be moved next to one of its own children:
            if (node1 instanceof SummaryActivity && contains((SummaryActivity) node1, node2)) {
                Object[] args = { node1.getName(), node2.getName() };
                throw new ProjectManagementException(MONITOR_RESOURCE, "59", args);
            }
        }

        // Create the transaction and move it:
        ProjectPlan plan = node1.getPlan();
        Transaction trx = new Transaction();
        try {
            trx.start();

            // Move the node into a new container first, if it needs one:
            WfContainer wfc = getNewContainer(node1, node2);
            if (wfc != null) {
                if (VERBOSE) {
                    System.out.println("   new container = " + wfc.getName());
                }
                addToContainer(wfc, node1);
                node1 = (ProjectNode) PersistenceHelper.manager.refresh(node1);
                if (node2 != null) {
                    node2 = (ProjectNode) PersistenceHelper.manager.refresh(node2);
                }
            }

            // Now move the node:
            Vector vect = new Vector();
            // Same walk as in insertAfter; node1 receives the id just before node2's, and node2
            // and the later nodes shift up.
            moveBefore(plan, node1, node2, vect);

            if (vect.size() > 0) {
                ProjMgmtHelper.service.emitEvent("NODE_ID_CHANGE", vect, this);
            }
            // Refresh node:
            node1 = (ProjectNode) PersistenceHelper.manager.refresh(node1);
            trx.commit();
            trx = null;
            if (VERBOSE) {
                System.out.println("   insertBefore - OUT: " + node1.getId());
            }
            return node1;

        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * Creates a new deliverable for the activity through the two-argument form, then points it at
     * the given target object. The same checks run again inside that call, and the target is set
     * only after the link exists.
     */
    public ProjectActivity linkDeliverable(ProjectActivity activity, Persistable deliverableObject, boolean copyPerformer) throws WTException {
        checkLinkDeliverables(activity);
        checkEnabledNotClosed(activity);
        AccessControlHelper.manager.checkAccess(activity, AccessPermission.MODIFY);
        ProjectActivity pa = linkDeliverable(activity, Deliverable.newDeliverable(activity.getPlan()));
        // Read from the returned activity, which holds the new link.
        Deliverable d = pa.getLinkedDeliverable();
        ProjResourceHelper.service.setTarget(d, deliverableObject, copyPerformer);
        return pa;
    }

    /**
     * Attaches an existing or new deliverable to the specified activity.
     * The deliverable attributes are set from the activity.
     * 
     * @param activity The indicated activity.
     * @param deliv The deliverable to link to the activity. It may either be
     *            persisted or need to be persisted.
     * @return The activity linked to the deliverable.
     * @exception WTException thrown if there's an error.
     */
    public ProjectActivity linkDeliverable(ProjectActivity activity, Deliverable deliv) throws WTException {
        // Links one deliverable to an activity in a plan that links deliverables. A persistent
        // deliverable already held by this activity returns at once; one held by another activity
        // is refused. Otherwise the activity is flagged as having a deliverable and rolling up its
        // finish date, the deliverable copies the activity's values, and a DeliverableLink joins
        // them.
        if (VERBOSE) {
            System.out.println("=> linkDeliverable: " + activity.getName() + ", info = " + MonitorInfo.newMonitorInfo(activity));
        }

        checkLinkDeliverables(activity);
        checkEnabledNotClosed(activity);
        AccessControlHelper.manager.checkAccess(activity, AccessPermission.MODIFY);

        activity.getPlan();

        // Can't have more than one deliverable linked to an activity:
        if (activity.getConfiguration().isHasDeliverables()) {
            Object[] args = { activity.getName() };
            throw new ProjectManagementException("wt.projmgmt.execution.executionResource", "6", args);
        }

        // If the deliverable passed in is persisted, then the activity holding
        // it, if any has to be the same one.
        if (PersistenceHelper.isPersistent(deliv)) {
            ProjectActivity activityHolder = ProjResourceHelper.service.getActivityHolder(deliv);
            if (activityHolder != null) {
                if (getOid(activityHolder).equals(getOid(activity))) {
                    if (VERBOSE) {
                        System.out.println("   linkDeliverable - OUT: same activity.");
                    }
                    return activity;
                } else {
                    Object[] args = { deliv.getName(), activityHolder.getName() };
                    throw new ProjectManagementException("wt.projmgmt.execution.executionResource", "7", args);
                }
            }
        }

        AccessControlHelper.manager.checkAccess(activity, AccessPermission.MODIFY);
        Transaction trx = new Transaction();
        try {
            trx.start();
            // Obtain all necessary locks for the persistables participating in this method:
            ProjectActivity lockedActivity = (ProjectActivity) ProjMgmtServerHelper.lock(activity);
            // A transient deliverable is not locked; it is saved for the first time below.
            if (PersistenceHelper.isPersistent(deliv)) deliv = (Deliverable) ProjMgmtServerHelper.lock(deliv);
            lockedActivity.getConfiguration().setHasDeliverables(true);
            lockedActivity.getConfiguration().setRollUpFinishDate(true);

            // Save the activity:
            ProjectActivity newActivity = (ProjectActivity) PersistenceHelper.manager.save(lockedActivity);

            // Marked as not a project deliverable while linked; unlinkDeliverable and
            // adoptDeliverables set this back to true.
            deliv.setProjectDeliverable(false);
            // Name and description are filled only when missing; state, dates, status,
            // configuration, costs, duration and owner come from the activity.
            setDeliverableAttributes(newActivity, deliv);

            // Now save the deliv:
            Deliverable newDeliverable = (Deliverable) PersistenceHelper.manager.save(deliv);

            // And create the link:
            DeliverableLink link = DeliverableLink.newDeliverableLink(newActivity, newDeliverable);
            link = (DeliverableLink) PersistenceHelper.manager.save(link);

            trx.commit();
            trx = null;
            if (VERBOSE) {
                System.out.println("   linkDeliverable - OUT: deliverable = " + newDeliverable.getName() + ", id = " + getOidString(newDeliverable) + ", info = " + MonitorInfo.newMonitorInfo(newDeliverable));
            }
            return newActivity;

        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * Moves the given nodes out of the summary into the summary's own parent, renumbering each one
     * after the summary's subtree. Nodes that are not direct children are ignored.
     */
    public QueryResult removeNodesFromSummary(SummaryActivity node, Vector vect) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjExec.removeNodesFromSummary: " + node.getName() + ", nodes = " + showObjs(vect));
        }

        // Completed or cancelled activities cannot have their contents changed:
        if (node.getExecutionState().equals(ProjectState.COMPLETED) || node.getExecutionState().equals(ProjectState.CANCELLED)) {
            Object[] args = { node.getName() };
            throw new ProjectManagementException(MONITOR_RESOURCE, "37", args);
        }
        QueryResult qr = removeFromSummary(node, vect, true);
        if (VERBOSE) {
            System.out.println("   removeNodesFromSummary - OUT");
        }
        return qr;
    }

    /**
     * Builds the list of predecessors to keep, the ProjectNodes not named in vect, and passes it
     * with null link types and remove true: kept links stay as they are and every other
     * ProjectNode predecessor is removed. Connector predecessors are never put in keep, and the
     * removal loop ignores them as well.
     */
    public ProjectNode removePredecessors(ProjectNode node, Vector vect) throws WTException {
        Vector keep = new Vector();
        Vector current = getPreds(node).getObjectVectorIfc().getVector();
        for (int i = 0; i < current.size(); i++) {
            Object pred = current.elementAt(i);
            if (pred instanceof ProjectNode && !isInVector(vect, pred)) {
                keep.add(pred);
            }
        }
        return changePredecessors(node, keep, null, true);
    }

    /**
     * Hands a user's part of a project to another user: open work items are delegated, nodes owned
     * by the old user change owner, owner subscriptions on those nodes and on the plan's
     * deliverables move, and activities still DEFINED switch from the old person resource to the
     * new one. Non-project containers and projects without a plan are ignored.
     */
    public void replaceUser(WTContainer container, WTUser user, WTUser newUser) throws WTException {
        if (VERBOSE) {
            System.out.println("StandardProjExecService.replaceUser IN with newUser: " + newUser);
        }

        if (!(container instanceof Project2)) {
            return;
        }

        // obtain the plan
        Project2 project = (Project2) container;
        ProjectPlan plan = project.getProjectPlan();
        if (plan == null) {
            return;
        }

        // owner object reference attribute
        String ownerAttrib = "ownership.owner.key";
        getOid(user);

        // start object persistence transaction
        Transaction trx = new Transaction();
        try {
            trx.start();

            // first reassign Workitems to the new user
            reassignWorkitems(project, user, newUser);

            // obtain resources for the old user and new user
            PersonResource oldRes = ProjResourceHelper.service.getPersonResource(plan, user);
            PersonResource newRes = ProjResourceHelper.service.getPersonResource(plan, newUser);

            // change owner for all the nodes owned by this user
            QueryResult qr = getProjectNodes(plan, null, user);
            // used for the owner subscription reassignment below
            WTCollection nodeCollection = new WTArrayList();
            while (qr.hasMoreElements()) {
                Ownable ownable = (Ownable) qr.nextElement();
                OwnershipServerHelper.service.changeOwner(ownable, newUser, true);
                nodeCollection.add(ownable);
            }

            reassignOwnerSubscriptions(plan, nodeCollection, user, newUser);

            // change the resource for defined activities from old res to new res
            qr = getResourceActivities(plan, oldRes);
            while (qr.hasMoreElements()) {
                ResourceHolder rh = (ResourceHolder) qr.nextElement();
                if (rh instanceof ProjectActivity) {
                    ProjectActivity activity = (ProjectActivity) rh;
                    // Only DEFINED activities change resource; activities in any other state keep
                    // the old user's resource, and nothing changes when the old user has no
                    // resource in the plan.
                    if (oldRes != null && activity.getExecutionState().equals(ProjectState.DEFINED)) {
                        ProjResourceHelper.service.changeResource(activity, oldRes, newRes);
                    }
                }
            }

            trx.commit();
            trx = null;

        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

    }

    /**
     * Applies the three configuration flags to the plan and then to each enabled node, each locked
     * and saved. It returns without a transaction when all three already match the plan's values;
     * the nodes are not compared individually.
     */
    public ProjectPlan setConfigFlags(ProjectPlan plan, boolean allowState, boolean createTask, boolean updateWork) throws WTException {
        if (VERBOSE) {
            System.out.println("=> setConfigFlags: " + plan.getName() + ", allow = " + allowState + ", create = " + createTask + ", compute work = " + updateWork);
        }

        // if no change nothing to do:
        if (plan.getConfiguration().isAllowStateChange() == allowState && plan.getConfiguration().isCreateTask() == createTask && plan.getConfiguration().isUpdateWorkComputePerComp() == updateWork) {
            if (VERBOSE) {
                System.out.println("   setConfigFlags - OUT: nothing to do");
            }
            return plan;
        }

        // Lock the plan and apply the changes:
        Transaction trx = new Transaction();
        try {
            trx.start();
            ProjectPlan mod = (ProjectPlan) ProjMgmtServerHelper.lock(plan);
            mod.getConfiguration().setAllowStateChange(allowState);
            mod.getConfiguration().setCreateTask(createTask);
            mod.getConfiguration().setUpdateWorkComputePerComp(updateWork);
            mod = (ProjectPlan) PersistenceHelper.manager.save(mod);

            // Now do the same for the nodes:
            QueryResult qr = getProjectNodes(mod, null, null);
            while (qr.hasMoreElements()) {
                ProjectNode node = (ProjectNode) qr.nextElement();
                node = (ProjectNode) ProjMgmtServerHelper.lock(node);
                node.getConfiguration().setAllowStateChange(allowState);
                node.getConfiguration().setCreateTask(createTask);
                node.getConfiguration().setUpdateWorkComputePerComp(updateWork);
                node = (ProjectNode) PersistenceHelper.manager.save(node);
            }
            trx.commit();
            trx = null;
            if (VERBOSE) {
                System.out.println("   setConfigFlags - OUT");
            }
            return mod;

        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

  /**
   * Makes the summary's direct children equal to the given list. Each wanted node is matched
   * against the current children by oid and a matched slot is nulled; unmatched wanted nodes are
   * added and the remaining children removed. Example: current A, B, C and wanted B, D leave A,
   * null, C, so D is added and A and C removed.
   */
  @Override
  public void setContainedNodes(SummaryActivity summary,
                                Vector nodes) throws WTException {
    if (VERBOSE) {
      System.out.println("=> ProjExec.Exec.setContainedNodes: summary = " +
                         summary.getName() + ", id = " + getOid(summary) +
                         ", nodes = " + showObjs(nodes));
    }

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
        if (cur_node != null) {
          removed_nodes.add(cur_node);
        }
      }

      // update summary activity
      addNodesToSummary(summary, new_nodes);
      removeNodesFromSummary(summary, removed_nodes);

      trx.commit();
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


  /**
   * Writes the duration to the node's template, moves the estimated finish to the date the
   * duration gives, and propagates the change. A null duration returns the node untouched;
   * checkDuration validates the rest before the transaction.
   */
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

      if (node instanceof ProjectNode) {
        WfTemplateObject template = ((ProjectNode) node).getTemplateObject();
        if (template != null) {
          template.setDuration(duration);
          PersistenceHelper.manager.save(template);
        }
      }

      node = (ExecutionObject) ProjMgmtServerHelper.lock(node);
      MonitorInfo minfo = MonitorInfo.newMonitorInfo(node);
      Timestamp old_finish = node.getEstimatedFinishDate();

      Timestamp finish = node.getFinishDate(duration);
      // The finish date is now set from the duration, and the node's finish-date roll-up flag is
      // switched off with it.
      node.getConfiguration().setRollUpFinishDate(false);
      node.setEstimatedFinishDate(finish);

      workflow_node = (ExecutionObject) PersistenceHelper.manager.save(node);

      // The MonitorInfo snapshot taken before the change is passed along, and old_finish follows
      // for the summaries above.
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
    // Modify access on a non-null anchor plan is checked before the cycle check. A non-null anchor
    // must not create a cycle with the performer's plan.
    if (anchor != null) {
      AccessControlHelper.manager.checkAccess(anchor, AccessPermission.MODIFY);
      ProjExecHelper.checkProjectCycle(performer.getPlan(), anchor);
    }
    // A null anchor skips both checks and is passed on to updateAttributes, as addProjectProxy
    // does for a proxy without a sub-project.
    return performer.updateAttributes(anchor);
  }


  @Override
  public ProjectNode setPredecessors(ProjectNode successor, Vector newpreds,
                                     Vector currpreds) throws WTException {
    // The link types stand at the index of their predecessors; a predecessor given without one
    // finishes before the successor starts.
    Vector linkTypes = currpreds;
    if (linkTypes == null || linkTypes.size() < newpreds.size()) {
      // Padding works on a copy, so the caller's vector is left unchanged. Example: three new
      // predecessors with types {T} become {T, FINISH_START, FINISH_START}.
      linkTypes = currpreds == null ? new Vector() : new Vector(currpreds);
      while (linkTypes.size() < newpreds.size())
        linkTypes.add(ProjectLinkType.FINISH_START);
    }
    // remove true makes this a replacement: predecessors that are not in newpreds are removed.
    return changePredecessors(successor, newpreds, linkTypes, true);
  }

  /**
   * Undoes linkDeliverable: every DeliverableLink between the activity and its linked deliverable
   * is deleted, the deliverable becomes a project deliverable again, and the activity's
   * hasDeliverables flag is cleared. An activity without a linked deliverable is returned before
   * any check.
   */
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
      // Each matching link is deleted, so several links joining the same pair are all removed.
      while (qrs.hasMoreElements()) {
        DeliverableLink link = (DeliverableLink) qrs.nextElement();
        PersistenceHelper.manager.delete(link);
      }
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
      // Only the modify-stamp order is descending; any other order attribute sorts ascending in
      // the query.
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
      // A partial result is accepted as the answer instead of failing the call.
      retval = partial.getQueryResult();
    }
    Vector vec = retval.getObjectVectorIfc().getVector();

    // This natural-order sort replaces the database ordering; only the modify-stamp branch below
    // re-sorts by another key.
    Collections.sort(vec);
    if (limit == null)
      limit = new Integer( -1);
    int size = limit.intValue();

    if (size > 0) {
      if ("thePersistInfo.modifyStamp".equals(order)) {
        Collections.sort(vec, new Comparator() {
          @Override
          public int compare(final Object o1, final Object o2) {
            final WTObject ps1 = (WTObject) o1;
            final WTObject ps2 = (WTObject) o2;
            Timestamp t1 = ps1.getModifyTimestamp();
            Timestamp t2 = ps2.getModifyTimestamp();
            // Ascending by modify time, so the newest nodes end up at the end of the vector.
            return t1.compareTo(t2);
          }
        });
      }

      // keep the last 'size' elements, newest first
      Vector elems = new Vector(size);
      // Elements are taken from the end. With size 2 and a vector [a, b, c], elems becomes [c, b];
      // a limit larger than the vector keeps every element, reversed.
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

  /**
   * Queries enabled nodes of node_class in the plan. An ownership condition is added when
   * assignedToPrincipal is non-null, and a meeting-discussion condition when isDiscussedInMeeting
   * is non-null.
   */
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

    planSC = new SearchCondition(ProjectNode.class,
                                 "planReference.key", "=",
                                 getOid(plan));
    spec.appendWhere(planSC, new int[] {0});

    // The Boolean's value is passed as the third argument of OwnershipHelper.getSearchCondition; a
    // null value leaves ownership out of the query.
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

  /**
   * Finds enabled nodes of node_class owned by the principal across plans, optionally capped in
   * count, filtered by meeting discussion, and ordered by creation time for the overview page.
   */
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

    // A null or non-positive limit leaves the query uncapped.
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

  /**
   * Hard-removes everything that references the plan through planReference: nodes with their
   * in-connectors, then assignments, work items, resources and deliverables. Nothing is disabled
   * and history is not checked.
   */
  @Override
  public void deleteContainedObjects(ProjectPlan plan) throws WTException {
    if (VERBOSE) {
      System.out.println("=> ProjExec.deleteContainedObjects: " +
                         plan.getName() + ", id = " + getOid(plan));
    }
    Transaction trx = new Transaction();
    try {
      trx.start();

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

  /**
   * Bulk form for many plans: anchors holds plan ids as decimal strings, and each class is cleared
   * with one IN query and two bulk removals.
   */
  @Override
  public void deleteContainedObjects(ArrayList anchors) throws WTException {
    if (VERBOSE) {
      System.out.println("=> ProjExec.deleteContainedObjects: " + anchors);
    }
    Transaction trx = new Transaction();
    try {
      trx.start();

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

  /**
   * Dispatches on template kind: a WfTemplateObject maps to its execution node, anything else is
   * cast to WfConnectorTemplate and mapped to its connector.
   */
  @Override
  public WfNode getExecutionNode(WfNodeTemplate template) throws WTException {
    if (template instanceof WfTemplateObject) {
      return getWfNode( (WfTemplateObject) template);
    }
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
    // Returns null when no node has this in-connector, and the first row when several do.
    Enumeration qr = PersistenceHelper.manager.find(qs);
    if (!qr.hasMoreElements()) {
      return null;
    }

    return (ProjectNode) qr.nextElement();

  }

  /**
   * Finish is start plus duration on the node's calendar. The start is the actual start, or
   * failing that the planned time to start; a zero duration returns the start unchanged.
   */
  @Override
  public Timestamp computeFinishTime(ProjectNode anchor,
                                     TimeToElapse duration) throws WTException {
    if (VERBOSE) {
      System.out.println("=> computeFinishTime: " + anchor.getName() +
                         ", duration = " + duration.getDays());
    }

    Timestamp start = anchor.getStartTime();
    if (start == null) {
      start = getTimeToStart(anchor);
      if (start == null) {
        // With neither an actual nor a planned start there is nothing to count from, so the call
        // fails with a runtime exception.
        throw new WTRuntimeException("No start time for " + anchor.getName());
      }
    }

    if (VERBOSE) {
      System.out.println("   start time = " + start);
    }

    Timestamp finish = start;

    if (duration.getTimeToElapse() != 0) {
      finish = CalendarHelper.calculateFinish(anchor, start, duration);
    }

    if (VERBOSE) {
      System.out.println("   computeFinishTime - OUT: " + finish);
    }

    return finish;
  }

  /**
   * Hands a user's open work items in a project to the responsible of each item's process. Project
   * work items are always delegated; other work items only when that responsible is a team member
   * of the project, and the rest are left as they were.
   */
  @Override
  public void reassignWorkitems(ContainerTeamManaged pj, WTUser user) throws WTException {
    if (! (pj instanceof Project2)) {
      return;
    }
    Enumeration workitems_enum = WorkflowHelper.service.getUncompletedWorkItems(
        user, (Project2) pj);
    if (workitems_enum.hasMoreElements() == false) {
      return;
    }

    // Access is off so items the caller cannot read are still handled; the earlier setting comes
    // back in finally.
    boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      WfActivity activity;
      WfProcess process;
      WTUser processOwner;
      while (workitems_enum.hasMoreElements()) {
        WorkItem workitem = (WorkItem) workitems_enum.nextElement();
        activity = (WfActivity) workitem.getSource().getObject();
        process = activity.getParentProcess();
        // The responsible of the parent process is cast to WTUser, so that principal must be a
        // user.
        processOwner = (WTUser)WfEngineHelper.service.getResponsible(process);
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

  /**
   * A work item reports its own duration. Other objects use calendar time from their start to
   * their end time when set, else to their estimated finish, and zero when a date is missing or
   * the finish precedes the start. A changed value is written to the template.
   */
  @Override
  public TimeToElapse computeDuration(ExecutionObject entry) throws
      WTException {
    if (VERBOSE) {
      System.out.println("=> computeDuration: " + entry.getName().trim() +
                         ", start = " + ProjExecHelper.getStart(entry) +
                         ", finish = " + entry.getEstimatedFinishDate());
    }

    TimeToElapse timeElapsed = new TimeToElapse(0L);
    if (entry instanceof ProjectWorkItem) {
      ProjectWorkItem wi = (ProjectWorkItem) entry;
      timeElapsed = wi.getDuration();
    }
    else {
      Timestamp finishDate = null;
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
      // Only a template that already has a duration differing from the result is updated; a null
      // template duration stays null.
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

	/**
	 * Removes a node from the dependency graph while keeping the flow through it. Each source of a
	 * link into the node is paired with each target of a link leaving it, and shouldConnect
	 * decides whether they get a direct link. The node's old links are deleted, connector counts
	 * recounted, and with doSchedulesDateUpdate each target's node is rescheduled and may start.
	 */
	private void rewirePredecessors(ProjectNode existingNode, boolean doSchedulesDateUpdate) throws WTException
	{
		if (VERBOSE)
			System.out.println("=> ProjMonitorService.rewirePredecessors: " + existingNode.getName());

		WfConnector parallelConnector = existingNode.getInConnector();
		WfTemplateObject nodeTemplate = existingNode.getTemplateObject();
		// predTLinks holds the links whose source is the node's template; their destinations, the
		// targets the node leads to, are collected into vTemplate and the links deleted.
		Enumeration predTLinks = PersistenceHelper.manager.navigate(nodeTemplate, "destination", NodeTemplateLink.class,
				false);
		Enumeration succTLinks = null, predPrjtNodes = null;
		// Incoming links attach to the in-connector's template when the node has an in-connector,
		// otherwise to the node template; succTLinks holds them, and their sources are the
		// predecessors.
		if (parallelConnector == null)
			succTLinks = PersistenceHelper.manager.navigate(nodeTemplate, "source", NodeTemplateLink.class, false);
		else
		{
			WfNodeTemplate parallelorigin = (WfNodeTemplate) parallelConnector.getTemplateReference().getObject();
			succTLinks = PersistenceHelper.manager.navigate(parallelorigin, "source", NodeTemplateLink.class, false);
		}

		Vector vTemplate = new Vector();
		NodeTemplateLink nodeTL = null;
		while (predTLinks.hasMoreElements())
		{
			nodeTL = (NodeTemplateLink) predTLinks.nextElement();
			vTemplate.add(nodeTL.getDestination());
			PersistenceHelper.manager.delete(nodeTL);
		}
		WfNodeTemplate predTemplate = null, succTemplate = null;
		NodeTemplateLink newLink = null;

		while (succTLinks.hasMoreElements())
		{
			nodeTL = (NodeTemplateLink) succTLinks.nextElement();
			predTemplate = nodeTL.getSource();
			if (VERBOSE)
				System.out.println("      predecessor template: " + getOid(predTemplate));
			// Cross product: with predecessors P1, P2 and targets C1, C2, up to four links P1-C1,
			// P1-C2, P2-C1 and P2-C2 are created, each only if shouldConnect allows it.
			for (int i = 0, ss = vTemplate.size(); i < ss; i++)
			{
				// Each target is cast to WfConnectorTemplate, so the node's outgoing links must
				// end at connector templates.
				succTemplate = (WfConnectorTemplate) vTemplate.get(i);
				if (VERBOSE)
					System.out.println("      successor template: " + getOid(succTemplate));
				if (shouldConnect(predTemplate, succTemplate))
				{
					newLink = NodeTemplateLink.newNodeTemplateLink(predTemplate, succTemplate);
					// The new link belongs to the predecessor's parent template.
					newLink.setParentTemplate(
							WfContainerTemplateReference.newWfContainerTemplateReference(predTemplate.getParentTemplate()));

					newLink = (NodeTemplateLink) PersistenceHelper.manager.save(newLink);
					// For an END connector the predecessor count is recounted from its incoming
					// links after the new link is saved, rather than incremented.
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
					// When no link is made, the target's count is still recomputed from the links
					// that remain.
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

			// Each incoming link is deleted once all of its pairings have been handled.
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
				// END connector targets are skipped; each other target connector is mapped to the
				// node it leads into, which gets its earliest start recomputed.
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
						// shouldStart gets a null container, so the parent's state is not checked;
						// the successor starts when it is DEFINED and each ProjectNode predecessor
						// is COMPLETED.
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
	 * Descends through trailing summaries: when a summary's last child is itself a summary the
	 * search continues inside it, and an empty summary returns itself.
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
		if (sourceTemplate instanceof WfConnectorTemplate)
		{
			if (targetTemplate instanceof WfConnectorTemplate)
			{
				// A START connector is never linked straight to an END connector.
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
				// A node may link to an END connector only when both share the same parent
				// template, so a node is not wired to the end of a summary that does not hold it.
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
		// Finally duplicates are refused: an existing link between the same two templates blocks a
		// second one.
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
		// Source is matched on role A and target on role B. When several links join the pair, the
		// first is returned and a warning printed whatever VERBOSE says.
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
			// Counts never go below zero; a connector already at zero is not saved.
			if (num > 0)
			{
				conn.setNumberPredecessors(num - 1);
				PersistenceHelper.manager.save(conn);
			}
		}
		if (VERBOSE)
			System.out.println("   adjustSuccessorConnectors - OUT");
	}


	/**
	 * Two steps: the join selects only the class name and id of each successor connector, and an
	 * InflateSpec then loads the full WfConnector objects for those oids.
	 */
	private QueryResult getSuccConns(ProjectNode node) throws WTException
	{
		QuerySpec qs = getSuccConnQS(node);
		QueryResult qr = PersistenceHelper.manager.find(qs);
		InflateSpec spec = null;
		try
		{
			spec = new InflateSpec(new ObjectVectorOidArray((ObjectSetVector) qr.getObjectVectorIfc(), 1));
		}
		catch (WTPropertyVetoException pve)
		{
			throw new WTException(pve);
		}
		qr = PersistenceHelper.manager.find(spec);
		return qr;
	}

	private QuerySpec getSuccConnQS(ProjectNode node) throws WTException
	{
		// The query is built on the node's concrete template class, and getTemplateClass throws
		// for any node outside the four known kinds.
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
		// The chain runs from the node's template, as role A of a NodeTemplateLink, to the
		// connector template at role B, and on to the WfConnector built from that template.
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
		// Maps each of the four node kinds to its template class; any other class throws
		// WTRuntimeException.
		if (node instanceof ProjectActivity)
			return ProjectActivityTemplate.class;
		else if (node instanceof Milestone)
			return MilestoneTemplate.class;
		else if (node instanceof ProjectProxy)
			return ProjectProxyTemplate.class;
		else if (node instanceof SummaryActivity)
			return SummaryActivityTemplate.class;
		throw new WTRuntimeException("Class not handled: " + node.getClass().getName());
	}

	private boolean isInVector(Vector vt, Object obj) throws WTException
	{
		// Membership is decided by object identifier rather than equals, so different copies of
		// the same stored object match; each element must be a Persistable or an ObjectReference.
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
	 * Renumbers in pre-order from the container's id, 0 for the plan, and slots node1 right after
	 * node2, after node2's whole subtree when node2 is a summary. Ids that already match are not
	 * saved. It returns the last id used so recursion into summaries can continue from there, and
	 * collects changed nodes in vActivitiesToUpdate.
	 */
	private int moveAfter(WfContainer container, ProjectNode node1, ProjectNode node2, List vActivitiesToUpdate) throws WTException
	{
		if (VERBOSE)
			System.out.println(
					"=> moveAfter: " + container.getName() + ", container's id = " + getNodeId(container) + ", node1 = " + node1.getName() + ", node2 = " + (node2 == null ? "null" : node2.getName()));
		int id = getNodeId(container);
		// Plan with a null node2: node1 takes id 1, plus its contents if it is a summary; no other
		// node is renumbered in this branch.
		if (node2 == null && container instanceof ProjectPlan)
			id = setId(node1, 1, vActivitiesToUpdate);
		else if (container instanceof ProjectPlan && MethodContext.getContext().get("fromCreateAction") != null)//if from create action and in the plan
		{
			// In a create action the tree walk is replaced. node1 gets node2's id plus one and
			// each enabled node above node2 moves up one, all saved in one batch; for example,
			// with node2 at 3, nodes 4 and 5 become 5 and 6 and node1 gets 4. Other create actions
			// change nothing and return 1.
			if (MethodContext.getContext().get("isCreatingAsChild") != null || MethodContext.getContext().get(
					"isInsertToPlan") != null)// for create-as-child or insert-to-plan actions, need to update the plan accordingly
			{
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
		// Walks the container's children in order, skipping node1 wherever it currently sits so
		// that it does not take up a number.
		QueryResult qr = getContainedNodes(container);
		ProjectNode node = null;
		while (qr.hasMoreElements())
		{
			node = (ProjectNode) qr.nextElement();
			if (getOid(node).equals(getOid(node1)))
				continue;
			// Example: container id 2, children A, B, C with node1 = B and node2 = C. A gets 3, C
			// gets 4, then B gets 5.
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
				// Recursing before the node2 check places node1 after a summary node2's whole
				// subtree.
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
	 * Same pre-order renumbering as moveAfter, but node1 takes its number just before node2.
	 * Example: container 2, children A, B, C with node1 = C and node2 = B gives A 3, C 4, B 5.
	 * With node2 null in the plan, node1 goes after everything.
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
			// A summary's contents follow it, so numbering continues after its subtree.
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
	 * Decides whether node1 must change parent before moving: with no node2 it belongs directly in
	 * the plan, otherwise in node2's parent. Null means it is already there.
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
		// Into a summary, the node goes through addNodesToSummary. Into the plan, it is lifted out
		// one summary level at a time until its parent is no longer a summary.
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
			container = (WfContainer) node.getParentProcessRef().getObject();
			while (container instanceof SummaryActivity)
			{
				SummaryActivity summary = (SummaryActivity) container;
				// Each pass moves the node to the summary's parent, so a node nested two deep
				// needs two passes; the refresh reads its new parent.
				removeNodesFromSummary(summary, vActivities);
				node = (ProjectNode) PersistenceHelper.manager.refresh(node);
				container = (WfContainer) node.getParentProcessRef().getObject();
			}
		}
		if (VERBOSE)
			System.out.println("   addToContainer - OUT" + node.getId());
	}

	private int getNodeId(Object container)
	{
		// A plan is not a ProjectNode and counts as 0, so its first child gets id 1.
		int id = 0;
		if (container instanceof ProjectNode)
		{
			id = ((ProjectNode) container).getId();
		}
		return id;
	}

	/**
	 * Gives the node the id when it differs, and for a summary renumbers its contents right after
	 * it. It returns the last id used; for example, a summary set to 5 with two leaf children
	 * numbers them 6 and 7 and returns 7.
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
	 * Numbers a summary's direct children consecutively from the summary's id plus one, descending
	 * into child summaries so their contents follow them, and returns the last id used.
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
		// Only enabled nodes are returned, so nodes already disabled are not updated again.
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
		// All assignments of the plan are deleted first, then all of its project work items, one
		// delete call per object.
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

	/**
	 * This method should not be called outside of this class.
	 **/
	private ProjectNode changePredecessors(ProjectNode node,
			Vector addPreds, Vector linkTypes, boolean remove)
			throws WTException {
		// Adds or updates predecessors and, with remove, drops the rest. New entries are matched
		// to current predecessors by oid, the link type at the same index is applied, and new
		// links are cycle-checked. Any change resets the in-connector count or start link, then
		// starts or reschedules the node and emits DEPENDENCY_CHANGE.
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

			// Links attach to the node's in-connector when it has one, otherwise to the node
			// itself; lockNode may later switch to the connector returned by deleteInitialLink.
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
						if (predId.equals(oldPredId)) {
							if (linkTypes != null) {
								// linkTypes is indexed by position in addPreds, so it must be at
								// least as long; setPredecessors pads it.
								linkType = (ProjectLinkType) linkTypes.
										elementAt(i);
								// update link type
								ProjDefinerServerHelper.service.setLinkType(pred,
										lockNode, linkType);
							}

							// Clearing a matched entry marks it as kept, so after the add loop
							// only predecessors that were not passed in again stay non-null, and
							// only those are removed when remove is true. With a null linkTypes
							// matched entries are kept without changing their link type.
							oldPreds.setElementAt(null, j);
							// Nulling the slot marks the old predecessor as kept, so after this
							// loop only predecessors absent from addPreds remain non-null for the
							// removal step.
							found = true;
							break;
						}
					}

				} // next old predecessor

				// A new predecessor with a null linkTypes is skipped; removePredecessors depends
				// on this to keep links without adding any.
				if (!found && linkTypes != null) {
					if (VERBOSE) {
						System.out.println("      add predecessor: "+ getOid(pred));
					}
					// checkDependencyCycle throws before this predecessor's link is written, and
					// the transaction rolls back links made earlier in the loop.
					dependencyChanged = true;

					// check dependency cycle
					checkDependencyCycle(
							(ProjectNode) pred, workingNode);

					// create link
					linkType = (ProjectLinkType) linkTypes.elementAt(i);
					ProjDefinerServerHelper.service.createLink(
							pred, lockNode, linkType);

					// delete final link if exists
					ProjDefinerServerHelper.service.deleteFinalLink(
							pred, lockNode);

					// delete initial link if exists
					// and the predecessor is a sibling
					if (firstLink &&
							pred.getParentProcessRef().equals(lockNode.
							getParentProcessRef())) {
						// Only the first new predecessor sharing the node's parent triggers this,
						// guarded by firstLink; predecessors in other containers never do.
						WfNode connNode =
								ProjDefinerServerHelper.service.deleteInitialLink(lockNode);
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
				predVector = getPreds(workingNode).getObjectVectorIfc().
						getVector();

				// The in-connector count is set to the number of predecessors now found, for
				// example 3 after a third is added.
				if (predVector.size() != 0) {
					//it may still be connected to pre-nodes
					if (inConn != null) {
						inConn.setNumberPredecessors(predVector.size());
						PersistenceHelper.manager.save(inConn);
					}
				} else {
					// no predecessors, add node template to start connector
					WfConnectorTemplate wfcTemplate =
							(((WfContainerTemplate) wfContainer.
								getTemplate().getObject()).
								getStartConnector());
					// A node left without predecessors is linked from its container template's
					// start connector, and its in-connector count is set to 1 for that link.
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
					// The cached predecessor list is replaced with addPreds only for a full
					// replacement with link types, which is the setPredecessors case.
					QueryResult qr = new QueryResult();
					qr.append(new ObjectVector(addPreds));
					workingNode.setPredecessors(qr);
				}

				// With state changes allowed and the parent RUNNING, a DEFINED node whose
				// ProjectNode predecessors are all COMPLETED starts now; otherwise its time to
				// start moves to the earliest its predecessors allow.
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
		return USE_QUEUE? workingNode:
				(ProjectNode) (PersistenceHelper.manager.refresh(
				workingNode));
	}

	/**
	 * Finds the execution object built from a template by querying the template's exec class on
	 * template.key. Any count other than one prints a warning and a stack trace; the first match,
	 * or null, is returned.
	 */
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
		QuerySpec query = new QuerySpec(execObjClass);

		query.appendWhere(new SearchCondition(execObjClass, "template.key", "=",
				getOid(nodeTemplate)), 0);
		QueryResult result = PersistenceHelper.manager.find(query);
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

	/**
	 * Connector counterpart of getWfNode, always querying WfConnector.
	 */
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


	/**
	 * Moves a summary's children one level up, to the plan through removeFromSummary or into the
	 * enclosing summary through addToSummary, both without renumbering, before the callers delete
	 * the summary.
	 */
	private void reparentNodes(SummaryActivity summary) throws WTException {
		if (VERBOSE) { System.out.println("=> reparentNodes: "+ summary.getName()); }

		// keep the contained nodes out of the method context cache
		MethodContext.getContext().put("projmgmt.doNotCacheContainedNodes", Boolean.TRUE);
		Vector nodes = getContainedNodes(summary).getObjectVectorIfc().
				getVector();

		WfContainer parent = (WfContainer) summary.getParentProcessRef().
				getObject();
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
			// Exactly one holder means this group is the deliverable's only holder; a deliverable
			// still held elsewhere is left as it is.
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
		// Removes the summary template's start connector and each end connector, each with its
		// execution WfConnector when one exists.
		SummaryActivityTemplate template = (SummaryActivityTemplate) group.
				getTemplate().getObject();
		WfConnectorTemplate conn = template.getStartConnector();
		WfConnector exec = getWfConnector(conn);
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
		// The id of the last enabled node in natural order plus one, or 1 for an empty plan; with
		// ids 1, 2 and 5 it returns 6.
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
			Collections.sort(nodes);
			return ((ProjectNode) nodes.elementAt(nodes.size() - 1)).getId() + 1;
		}
	}


	private void reorderNodeIds(ProjectPlan plan, int deletedId)
			throws WTException {
		// Closes the gap left by a deleted id: enabled nodes above it, sorted, are renumbered
		// consecutively from the deleted id, so 5, 6 and 7 become 4, 5 and 6 after id 4 goes. Each
		// is saved, and all are reported in one NODE_ID_CHANGE event.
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
			int             curId = deletedId;
			int             num   = nodes.size();
			for (int i = 0; i < num; i++) {
				ProjectNode node = (ProjectNode) nodes.get(i);
				node = (ProjectNode) ProjMgmtServerHelper.lock(node);
				node.setId(curId++);
				node = (ProjectNode) PersistenceHelper.manager.save(node);
			}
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
		// Name and description are filled from the activity only when missing; the remaining
		// values are copied unconditionally.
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
		// After the configuration is set, its status, percent-complete and finish-date roll-up
		// flags are cleared.
		deli.getConfiguration().setRollUpStatus(false);
		deli.getConfiguration().setRollUpPercentComplete(false);
		deli.getConfiguration().setRollUpFinishDate(false);
		deli.setAfterDeadline(node.getAfterDeadline());
		deli.setBeforeDeadline(node.getBeforeDeadline());
		deli.setProjectCategory(node.getProjectCategory());
		// Performed work is the deliverable's total work scaled by the activity's percent
		// complete: 40 percent of 10 units gives 4.
		double percentComplete = ((double) node.getPercentComplete())/100.;
		deli.setPerformedWork(new Work(deli.getTotalWork().doubleValue() * percentComplete));
		deli.setTotalWorkCost(node.getTotalWorkCost());
		deli.setCurrentWorkCost(node.getCurrentWorkCost());
		deli.setDuration(node.getTemplateObject().getDuration());
		// A persistent deliverable takes the activity's ownership through replaceOwnership; a new
		// one just gets the same owner before its first save.
		if (PersistenceHelper.isPersistent(deli)) {
			OwnershipServerHelper.service.replaceOwnership(
					node, deli, false);
		} else {
  		  OwnershipHelper.setOwner(deli, OwnershipHelper.getOwner(node));
		}
	}


	/**
	 * Copies the shared ProjectNode attributes, id and parent reference onto a replacement node.
	 * Proxies get every roll-up flag on and other kinds every roll-up flag off.
	 */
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


	/**
	 * Clears the values a summary rolls up from its children and turns every roll-up flag on, so
	 * it starts with zero work and cost, unavailable health, and a finish equal to its start or
	 * planned start.
	 */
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
		// Each composite subscription on the old object is copied onto the new one; the new object
		// is then re-read so the caller holds the current version.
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
		// Copies priority, context, start and deadline timings and event configuration between
		// execution objects in memory; saving is left to the caller.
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
		// Incoming links attach at the in-connector when a template has one, otherwise at the
		// template itself. The new side's own incoming links are removed before the old ones are
		// redirected to it; outgoing links keep their targets and take the new template as source.
		try {
			Persistable oldFrom = oldTemplate;
			WfNodeTemplate newFrom = newTemplate;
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

  private WfTemplateObject transferContainment(WfTemplateObject new_child,
      WfTemplateObject old_child) throws WTException {
    // Moves the process link from the first template to the second. When their processes differ,
    // the second's link is removed and the first's link is repointed at the second, which gets the
    // first's parent template and is saved and returned; otherwise nothing changes. Both templates
    // must have a process link.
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

    // Runs before the history check, so an activity's assignments and work items are deleted even
    // when the activity itself is only disabled.
    if (obj instanceof ProjectActivity)
      deleteWorkItems((ProjectActivity) obj); // before the resources are deleted

    // check for history
    if (ProjMonitorServerHelper.service.hasHistory(obj)) {
      // nodes that have history
      if (VERBOSE)
        System.out.println("   disabling object...");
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
        ObjectReference ref = ((Deliverable) obj).getResourceRef();
        if (ref != null) {
          Persistable resource = ref.getObject();
          if (resource != null)
            PersistenceServerHelper.manager.remove(resource);
        }
      }
    }

    // Connector counts are lowered whether the node was disabled or removed, so it no longer
    // counts toward its successors' predecessor numbers.
    if (obj instanceof ProjectNode) {
      ProjectNode node = (ProjectNode) obj;
      QueryResult qrs = getSuccConns(node);
      while (qrs.hasMoreElements()) {
        Object qre = qrs.nextElement();
        // decrement number of predecessors
        if (qre instanceof WfConnector) {
          int number = ((WfConnector) qre).getNumberPredecessors() - 1;
          // A count below zero aborts the delete with a runtime exception.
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
   * For each assignment of the activity, its work items are deleted first and then the assignment
   * itself.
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
				// Each element must be a String holding a decimal id; anything else fails the cast
				// or the parse.
				longoids[count]= Long.valueOf((String) oids[count]);
				count++;
		}
		QuerySpec qs = new QuerySpec(clz);
		ClassAttribute ca_id = new ClassAttribute(clz, roleRef + "." + "key" + "." + "id");
		qs.appendWhere(new SearchCondition(ca_id, "IN", new ArrayExpression(longoids)));	
		QueryResult qr = PersistenceHelper.manager.find(qs);		

		WTHashSet objs = new WTHashSet();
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
		  // Nodes' in-connectors are gathered in a separate set and removed in a second bulk call
		  // after the objects themselves.
		  objs.add(obj);
		}
		PersistenceServerHelper.manager.remove(objs);
		PersistenceServerHelper.manager.remove(wcs);
	}
	
  // deletes all objects of type clz related (role) to obj
  private void deleteObjects(ProjectPlan obj, Class clz, String role) throws WTException {
    QuerySpec qs = new QuerySpec(clz);
    qs.appendWhere(new SearchCondition(clz, role, "=", getOid(obj)), 0);
    QueryResult qr = PersistenceHelper.manager.find(qs);
    while (qr.hasMoreElements()) {
      Persistable pers = (Persistable) qr.nextElement();
      if (VERBOSE)
        System.out.println("   delete object: " + getOid(pers));
      // Single-plan form: objects are removed one at a time, a node's in-connector just before the
      // node.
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
    Persistable obj = node;

    // The node itself is tested before moving up, so contains(s, s) is true; the walk stops at the
    // first ProjectPlan.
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
      // Raised when the summary or one of its ancestors is reachable from node along successor
      // links; the second check below repeats this along predecessor links with the same message.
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
    // Starts with obj itself, so the vector holds the summary and each enclosing summary up to,
    // but not including, the plan.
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
      // rootNode itself counts: a node that is the summary or one of its ancestors is reported at
      // once.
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
      // Taking from the front of the vector makes this breadth-first; visited holds oids of nodes
      // already expanded, and neighbors among them are not queued again.
      q.remove(0); // remove the first

      QueryResult qr = null;
      // 1 follows successors and any other value follows predecessors; checkForDependency passes 1
      // and -1.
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
      visited.add(getOid(v));
    }

    return false;
  }

  // throws if a dependency from predNode to succNode would create a cycle,
  // taking ancestors and descendents of both nodes into account
  private void checkDependencyCycle(ProjectNode predNode, ProjectNode succNode) throws WTException {
    // Rejects a link from pred to succ when succ is pred or in pred's family: pred, its ancestors
    // and, for a summary, its descendants. Members shared by both families are then dropped, and
    // successors are walked from succ's remaining family; reaching pred's remaining family is a
    // cycle.
    if (VERBOSE)
      System.out.println("=> checkDependencyCycle: " +
          getOidString(predNode) + ", " + getOidString(succNode));

    if (getOid(predNode).equals(getOid(succNode))) {
      Object[] params = { predNode.getName(), succNode.getName() };
      throw new ProjectManagementException("wt.projmgmt.execution.executionResource", "5", params);
    }

    HashSet nodes1 = getNodeFamily(predNode);
    if (nodes1.contains(getRef(succNode))) {
      Object[] params = { predNode.getName(), succNode.getName() };
      throw new ProjectManagementException("wt.projmgmt.execution.executionResource", "5", params);
    }

    HashSet nodes2 = getNodeFamily(succNode);
    if (VERBOSE)
      System.out.println("   nodes1 = " + nodes1 + "\n   nodes2 = " + nodes2);

    for (Iterator iter = nodes1.iterator(); iter.hasNext();) {
      Object node = iter.next();
      if (VERBOSE)
        System.out.println("   node = " + node);
      // Shared members, such as a summary enclosing both nodes, are removed from both sets before
      // the walk starts.
      if (nodes2.contains(node)) {
        iter.remove();
        nodes2.remove(node); // remove common nodes
      }
    }

    ProjectNode curr = null;
    ArrayList queue = new ArrayList(nodes2);
    HashSet visited = new HashSet();

    // now run through all of the successor nodes to the new node
    // to see if any of them are in the parent list
    while (!queue.isEmpty()) {
      curr = (ProjectNode) ((ObjectReference) queue.get(0)).getObject();
      queue.remove(0);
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
            // References already visited or waiting in the queue are not added again.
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

  private HashSet getNodeFamily(ProjectNode node) throws WTException {
    // Holds the node, each enclosing summary up to the plan, and for a summary each descendant,
    // all as ObjectReferences.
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
    // Recursive walk over contained nodes, adding every level below the summary.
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
   * Auto-start rule: the container is null or RUNNING, the node is DEFINED, and each ProjectNode
   * in preds is COMPLETED. A null preds counts as no predecessors, and connectors in preds are
   * ignored.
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

    // Names are shown for execution objects and principals, keys for other references, and short
    // oids for everything else.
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

    // Keeps only the text after the last dot of the oid's string form.
    return oid.substring(oid.lastIndexOf('.') + 1);
  }

  /**
   * Accepts a reference or a persistable and returns its ObjectIdentifier, or null for null;
   * anything else fails the cast.
   */
  private static ObjectIdentifier getOid(Object obj) {
    if (obj == null)
      return null;
    if (obj instanceof ObjectReference) {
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
    // Delegates each uncompleted work item of the old user in the project to the new user, through
    // the project resource service for project work items and the workflow service otherwise, with
    // access enforcement off.
    boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      // uncompleted workitems of oldUser in the project
      Enumeration workItems = WorkflowHelper.service.getUncompletedWorkItems(oldUser,
          WTContainerRef.newWTContainerRef(project));

      // The ReassignWorkitemsByPass flag is put before delegation and not removed here.
      MethodContext.getContext().put("ReassignWorkitemsByPass", Boolean.TRUE);
      while (workItems.hasMoreElements()) {
        WorkItem workItem = (WorkItem) workItems.nextElement();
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
    // Both bounds are inclusive: id0 2 and id1 4 return the plan's enabled nodes with ids 2, 3 and
    // 4.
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
    // Runs right after a node template is created: it assigns the id when unset, sets parent,
    // inherited deadline and start time, saves, propagates, then either creates default
    // subscriptions or starts the node.
    if (VERBOSE)
      System.out.println("=> setInstanceAttributes: " + node0.getName() + ", id = " +
          node0.getId() + ", time to start = " + getTimeToStart(node0));

    Vector events = new Vector();

    // contained nodes must not be cached while the node is being added
    MethodContext.getContext().put("projmgmt.doNotCacheContainedNodes", Boolean.TRUE);

    // set id, inherited deadline and parent container
    ProjectNode node;
    ProjectPlan pp = ((ExecutionObject) container).getPlan();

    // Id 0 means none was set. A top-level node takes the highest id plus one; a node in a summary
    // is numbered after the summary's last child by moveAfter on the whole plan.
    if (node0.getId() == 0) {
      // current ID hasn't been set
      if (container instanceof ProjectPlan) {
        // set the ID by the maximum ID incremented by 1
        node0.setId(getNextId(pp));
      } else {
        // place the node locally in the sibling list
        MethodContext.getContext().put("propogate" + getOid(node0).getId(), Boolean.TRUE);
        SummaryActivity activity = (SummaryActivity) container;

        // getLastNode returns the summary itself when it is empty, so a first child is numbered
        // right after its summary.
        ProjectNode pn = getLastNode(activity); // last contained node
        // re-arrange ID based on last node in the container
        moveAfter(pp, node0, pn, events);
        node0 = (ProjectNode) PersistenceHelper.manager.refresh(node0);
      }
    }
    // else the id was set explicitly, so keep it as is

    node0.setParentProcessRef(WfContainerReference.newWfContainerReference(container));
    node0.setInheritedDeadline(((ExecutionObject) container).getDeadline());

    // Without a time to start the node inherits the container's and stays computed; an explicit
    // start marks it not computed and is propagated to dependents.
    if (getTimeToStart(node0) == null) {
      ((WfExecutionObject) node0).setTimeToStart(container.getTimeToStart());
      // The estimated finish starts equal to the time to start, giving zero length until a
      // duration is set.
      node0.setEstimatedFinishDate(getTimeToStart(node0));

      // node needs to be saved before propagation
      node = (ProjectNode) PersistenceHelper.manager.save(node0);
    } else {
      // start time is given, so it is not computed
      ((WfExecutionObject) node0).getEventConfiguration().setStartComputed(false);
      node0.setEstimatedFinishDate(getTimeToStart(node0));
      node = (ProjectNode) PersistenceHelper.manager.save(node0);
      SchedulerHelper.propagateTimeToStart(node, null, null, 2);

    }
    // propagate parent changes to children
    ProjMonitorServerHelper.service.propagateChange(node, null);
    SchedulerHelper.propagateFinishDate(node, null);

    // With state changes disabled, default subscriptions are created only when the plan's project
    // is RUNNING; otherwise shouldStart decides whether the node starts at once.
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
    // Id changes made by moveAfter are announced once the node is complete.
    if (events.size() > 0)
      ProjMgmtHelper.service.emitEvent("NODE_ID_CHANGE", events, this);
    return node;
  }

  // given SummaryActivity, get last contained node
  // in case the activity is empty, return the activity
  protected ProjectNode getLastNode(SummaryActivity activity) throws WTException {
    // The last child in natural order; an empty summary returns itself.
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

  /**
   * Moves each given node that is not yet a direct child into the summary. Closed nodes,
   * non-DEFINED nodes entering a DEFINED summary, summaries holding the target, and nodes with a
   * dependency path to the target's ancestry are refused. The node is optionally renumbered,
   * detached, attached, rescheduled, propagated and suspended when needed.
   */
  public QueryResult addToSummary( SummaryActivity activity, Vector nodes, boolean reorder )
      throws WTException {
    if (VERBOSE) {
      System.out.println("=> ProjExec.addToSummary: " + activity.getName() +
          ", nodes = " + showObjs(nodes) + ", reorder = " + reorder);
    }

    Vector containedNodes = getContainedNodes(activity).getObjectVectorIfc().getVector();
    // The summary's stored child list is cleared, so later reads see the new membership.
    activity.setContainedNodes(null);

    Transaction trx = new Transaction();

    try {
      trx.start();
      Vector ids = new Vector();
      int n = nodes.size();

      for (int i = 0; i < n; i++) {
        ProjectNode node = (ProjectNode) nodes.elementAt(i);

        if (!isInVector(containedNodes, node)) {
          node = (ProjectNode) ProjMgmtServerHelper.lock(node);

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

          // A summary cannot be placed inside itself or inside one of its own descendants.
          if (node instanceof SummaryActivity && contains((SummaryActivity) node, activity)) {
            throw new ProjectManagementException("wt.projmgmt.execution.executionResource", "3", null);
          }

          checkForDependency(activity, node);

          if (reorder) {
            moveAfter(node.getPlan(), node, activity, ids);
          }

          node = (ProjectNode) PersistenceHelper.manager.refresh(node);
          ProjMonitorServerHelper.service.propagateRemoval(node);
          node = ProjDefinerServerHelper.service.removeNode(node);
          node = ProjDefinerServerHelper.service.addNode(node, activity);

          // A started node keeps its dates and only pushes its finish upward. An unstarted one
          // starts no earlier than the summary: with the summary on day 10, a computed start
          // becomes day 10 and an explicit day 12 stays.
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

          // A running node added to a suspended summary is suspended to match it.
          if (activity.getExecutionState().equals(ProjectState.SUSPENDED) &&
              node.getExecutionState().equals(ProjectState.RUNNING)) {
            ProjMonitorHelper.service.changeExecutionState(node, ProjectState.SUSPENDED);
          }

          ProjMgmtHelper.service.emitEvent("CONTAINMENT_CHANGE", node, this);
        }
      }
      if (ids.size() > 0) {
        ProjMgmtHelper.service.emitEvent("NODE_ID_CHANGE", ids, this);
      }
      trx.commit();
      trx = null;
      if (VERBOSE) {
        System.out.println("   addToSummary - OUT");
      }
      // Returns the input vector as given, including nodes that were skipped.
      return new QueryResult(new ObjectVector(nodes));
    } finally {
      if (trx != null) {
        trx.rollback();
      }
    }
  }

  /**
   * Moves each given direct child of parent out to parent's own parent, walking the list from its
   * end. With reorder the node is renumbered after parent's subtree; its time to start is reset to
   * the new parent's.
   */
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

      for (int i = n - 1; i >= 0; i--) {
        ProjectNode node = (ProjectNode) nodes.elementAt(i);

        if (isInVector(containedNodes, node)) {
          node = (ProjectNode) ProjMgmtServerHelper.lock(node);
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

          // The time to start is replaced by the new parent's, with mode 0 where addToSummary
          // passes 2.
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
    // Predecessors are found through the node's in-connector, so the node must have one; a null
    // reference fails here.
    ObjectIdentifier objid = (ObjectIdentifier) node.getInConnectorRef().getKey();
    CompoundQuerySpec qs = new CompoundQuerySpec();
    try {
      // UNION_ALL of one query per possible predecessor class; each selects class name and id, and
      // the combined oids are inflated into objects in one step.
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
      inf_spec = new InflateSpec(new ObjectVectorOidArray((ObjectSetVector)result.getObjectVectorIfc(), 1));
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    result = PersistenceHelper.manager.find(inf_spec);

    return result;
  }

  /**
   * Joins the in-connector to its template, the template to each NodeTemplateLink ending there,
   * the link's source template of templateClass, and the targetClass object built from that
   * template.
   */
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
    // Only node classes have an enabled flag to filter on; connector rows are not filtered.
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
    // Same union-and-inflate pattern as getPreds, starting from the node's own template.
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
    // For node classes the join continues from the target connector to the node it leads into; for
    // WfConnector the connector itself is selected.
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

    // Nodes must be enabled; among connectors only END ones are kept, so successors are nodes
    // entered through a connector or summary end connectors.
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
    // The plan's configuration must allow linked deliverables; otherwise each linking operation
    // stops here.
    if (!eo.getPlan().getConfiguration().isLinkDeliverables()) {
      throw new ProjectManagementException("wt.projmgmt.execution.executionResource", "8", null);
    }
  }

  private boolean isStartComputed( Object eo ) {
    // Both helpers cast to WfExecutionObject, so other objects fail with ClassCastException.
    return ((WfExecutionObject) eo).getEventConfiguration().isStartComputed();
  }

  private Timestamp getTimeToStart( Object eo ) {
    return ((WfExecutionObject) eo).getTimeToStart();
  }

  /**
   * Builds, with one query, a map from each container oid to its enabled direct children in sorted
   * order for getContainedNodes. Each node also gets an empty entry so leaves answer with no
   * children, and an empty plan gets an empty entry for itself.
   */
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

    Collections.sort(al);

    for (int i=0; i<al.size(); i++) {
      ProjectNode projnode = (ProjectNode)al.get(i);
      if ( objRef != null ) {
        // One shared plan reference is set on every node loaded here.
        projnode.setPlanReference(objRef);
      }

      QueryKey qk = projnode.getParentProcessRef().getKey();
      ov = new ObjectVector();
      ov.addElement(projnode);
      // Nodes are appended in sorted order, so each child list keeps that order.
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

      ObjectIdentifier oid = projnode.getPersistInfo().getObjectIdentifier();
      // The empty entry is added only when the node has not already appeared as a parent key.
      if (!planTree.containsKey(oid)) {
        QueryResult rs= new QueryResult();
        ov = new ObjectVector();
        rs.append(ov);
        planTree.put(oid, rs);
      }
    }

    if (al.size() == 0) {
      ObjectIdentifier oid = plan.getPersistInfo().getObjectIdentifier();
      ov = new ObjectVector();
      QueryResult rs= new QueryResult(ov);
      planTree.put(oid, rs);
    }

    // Three context entries: the plan reference, the tree, and the raw node vector.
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
    // Returns the holder of each assignment of the resource in the plan; a holder with several
    // such assignments appears several times.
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
    if (!(cont instanceof SummaryActivity)) {
      return;
    }

    SummaryActivity summary = (SummaryActivity)cont;
    QueryResult qr = getContainedNodes(summary);
    while (qr.hasMoreElements()) {
      ProjectNode child = (ProjectNode) qr.nextElement();
      // The deleted node is excluded by oid, since callers invoke this before it is removed or
      // disabled.
      if(!getOid(child).equals(getOid(node))) {
        ProjectState state = child.getExecutionState();
        if (state.equals(ProjectState.DEFINED) ||
            state.equals(ProjectState.RUNNING) ||
            state.equals(ProjectState.SUSPENDED)) {
          return;
        }
      }
    }
    // Completed through changeState on the summary loaded from the parent reference.
    summary.changeState(ProjectState.COMPLETED);
  }

  /**
   * Returns a where clause selecting items of the given class owned by the given principal.
   */
  private SearchCondition getSCAssignedToPrincipal(Boolean param, WTPrincipal principal, Class clazz)
      throws WTException {
    // The Boolean unboxes into the third argument of getSearchCondition, so a null param would
    // throw; both callers pass non-null values.
    boolean allType = false;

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
    // The caller's collection is extended in place with every deliverable of the plan before
    // subscriptions move; an empty collection skips the call.
    QueryResult rs = ProjResourceHelper.service.getDeliverables(plan);
    while (rs.hasMoreElements()) {
      objs.add((Ownable)rs.nextElement());
    }

    if (VERBOSE) {
      System.out.println("StandardProjExecService.replaceUser objs: " + objs);
    }

    if (objs.size() > 0) {
      // reassign subscriptions from the old user to the new user
      NotificationHelper.manager.reassignOwnerSubscriptions(objs, oldUser, newUser);
    }
  }

}
