package wt.projmgmt.ix;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import wt.enterprise.RevisionControlled;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.netmarkets.ExportHandler;
import wt.ixb.handlers.netmarkets.NMHandler;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.publicforapps.ApplicationExportHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.definer.ProjDefinerHelper;
import wt.projmgmt.definer.ProjDefinerServerHelper;
import wt.projmgmt.definer.ProjectLinkType;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.projmgmt.msproject.Utils;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.InformationResource;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjectResource;
import wt.projmgmt.resource.ResourceAssignmentLink;
import wt.projmgmt.resource.ResourceHolder;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;

/**
 * The ProjectPlanIxHandler is the import/export handler for the project plan
 * object.
 */

@ExportableType(handlerType = "Class", className = ProjectPlan.class, generateCode = false, superClass = ExecObjIxHandler.class, rootTag = "projectPlan")
public class ProjectPlanIxHandler extends _ProjectPlanIxHandler {
   
   /**
    * Tag depicting the name of the resource bundle.
    */
   private static final String RESOURCE = "wt.projmgmt.ix.ProjMgmtIxResource";
   
   /**
    * List of activity classes (activities, summaries, project proxies).
    */
   private static final List activityClasses;

   /**
    * Set to true if verbose output is needed.
    */
   private static final boolean VERBOSE;

   static {
      // A failure while reading properties or building the class list makes class loading fail.
      // The handler class then cannot be used.
      try {
         activityClasses = new ArrayList();
         activityClasses.add(ProjectActivity.class);
         activityClasses.add(SummaryActivity.class);
         activityClasses.add(ProjectProxy.class);         
         VERBOSE = WTProperties.getLocalProperties().getProperty(
            "wt.projmgmt.ix.verbose", false);
      } catch (Throwable e) {
         e.printStackTrace(System.err);
         throw new ExceptionInInitializerError(e);
      }
   }

   /**
    * Called by the base handler to export the project plan object. Calls
    * exportPlan to export the plan.
    * 
    * @param o
    *           the project plan object.
    * @param exporter
    *           the exporter object
    * @throws WTException
    *            any exception thrown here is logged in developer log and passed on.
    */
   public void exportObject(Object o, Exporter exporter) throws WTException {
      // Any failure is logged and passed on to the caller. No document is stored for this plan.
      try {
         ProjectPlan plan = (ProjectPlan) o;
         IxbDocument doc = IxbHelper.newIxbDocument();
         IxbElement root = doc.createRootElement("projectPlan");
         exportPlan(plan, root, exporter);
         exporter.storeDocument(doc);
      }

      catch (Exception e) {
         LogHelper.devExc(e, "exportObject: could not export object = <" + o
            + ">");
         throw (e instanceof WTException) ? (WTException) e : new WTException(e);
      }
   }

   /**
    * Exports all aspects of a project plan. Will exports subscriptions (if any),
    * execution object attributes, project nodes (depending on export 
    * parameters), dependencies among the nodes, containments (summary/summary
    * activities, depending on export parameters), resources, durations, and 
    * project variables.
    *
    * @param plan
    *           the plan to be exported
    * @param root
    *           the root element where the plan will be exported
    * @param exporter
    *           the exporter object
    * @exception WTException
    *              any exception thrown here is caught by exportObject.
    */

   public void exportPlan(ProjectPlan plan, IxbElement root, Exporter exporter)
      throws WTException {
      // Deliverables are exported by default. Only a save-as-new-project run can turn them off,
      // through the "isDeliverable" context string.
      boolean isDeliverable  = (Boolean.valueOf("true")).booleanValue();
      if (ProjMgmtHelper.service.isSaveAsNewProject() && exporter.generalContext.get("isDeliverable")!=null )
      {
    	    String deliverableStr = (String)(exporter.generalContext.get("isDeliverable"));
    	    isDeliverable  = (Boolean.valueOf(deliverableStr)).booleanValue();	  
      }

	      exportSpecificPlan(plan, root, exporter, true, isDeliverable, true); 
   }

   /**
    * Exports a project plan; the flags select whether nodes, deliverables and
    * resources are exported.
    * 
    * @param plan
    *           the plan to be exported
    * @param root
    *           the root element where the plan will be exported
    * @param exporter
    *           the exporter object
    * @exception WTException
    *              any exception thrown here is caught by exportObject.
    */
   public static void exportSpecificPlan(ProjectPlan plan, IxbElement root, 
      Exporter exporter, boolean doNodes, boolean doDelivs, boolean doResources)
      throws WTException {
    	  
      if (VERBOSE) System.out.println("=> exportPlan: "+plan.getName()+", id = "+
         getOid(plan));
	      
      // A caller may pass an element that is not the projectPlan root. In that case the plan is
      // written into a new child "projectPlan" element.
      if (!root.getTag().equals("projectPlan"))
         root = root.addElement("projectPlan");
	      
      Enumeration users = plan.getManagers();
      
      while (users.hasMoreElements()) {
         WTUser user = (WTUser) users.nextElement();
         root.addElement("managerInfo").addValue(
            "name", user.getName());
      }
      
      ProjMgmtIxUtils.exportSubscriptions(plan, root, exporter);
      exportProjectMode(plan, root.addElement("planMode"));
      
      WTPrincipalReference wtPrincipalRef = plan.getCreator();
      
      if (wtPrincipalRef != null) {
         root.addElement("creator").addValue(
            "name", wtPrincipalRef.getName());
      }
      
      if (plan.getProject() != null) {
         IxbElement parentProj = root.addElement("projectId");
         new ExpImpForLocalIdAttr().exportAttribute(plan.getProject(), parentProj,
            exporter);
      }
      
      IxbElement ix_plan = root.addElement("projectPlanId");
      
      new ExpImpForLocalIdAttr().exportAttribute(plan, ix_plan, exporter);
      
      ProjMgmtIxUtils.exportExecObjAttributes(plan, root
         .addElement("executionInfo"), exporter);

      // Containments are exported when either everything or project activities are selected.
      // Deliverables and resources need the full export, and resources also need doNodes.
      boolean atAll = doAll(exporter);

      if (doNodes) {
         exportProjectNodes(plan, root, exporter);
         exportDependencies(plan, root, exporter);
         if (atAll || doProjectActivities(exporter))
            exportContainments(plan, root, exporter);
         if (doDelivs && atAll)
            exportDeliverables(plan, root, exporter);
      }
      
      if (doResources && atAll && doNodes) {
         exportResources(plan, root, exporter);
         exportResourceLinks(plan, root, exporter);
      }

      ProjMgmtIxUtils.exportDuration(plan, root, exporter);
      ProjMgmtIxUtils.exportProjectVariables(plan, root, exporter);

      if (VERBOSE) System.out.println("   exportPlan - OUT");
   }

   /**
    * Exports project nodes (activities). For each node, calls its class-specific
    * exporter method.
    * 
    * @param plan
    *           the plan to be exported
    * @param root
    *           where the nodes are exported
    * @param exporter
    *           the exporter object
    * @exception WTException
    *              if the export fails
    */

   public static void exportProjectNodes(ProjectPlan plan, IxbElement root, 
      Exporter exporter) throws WTException {    

      if (VERBOSE) System.out.println("=> exportProjectNodes: "+plan.getName());

      QueryResult proj_nodes = ProjExecHelper.service.getProjectNodes(plan,
         null, null);

      // id counts only the nodes that pass isIncluded, so exported nodes are numbered 1..n in
      // query order, with no gaps left by skipped nodes.
      int id = 0;
      
      while (proj_nodes.hasMoreElements()) {
         ProjectNode node = (ProjectNode) proj_nodes.nextElement();

         if (!isIncluded(node, exporter)) continue;
	 
	 if (VERBOSE) System.out.println("   node = "+node.getName());

	 id++;
	 
         if (node instanceof ProjectActivity) {
            IxbElement act = root.addElement("Activity");
            new ProjectActivityIxHandler().exportActivity((ProjectActivity) node,
               act, exporter, id);
         }
         
         else if (node instanceof Milestone) {
            IxbElement m = root.addElement("Milestone");
            new MilestoneIxHandler().exportMilestone((Milestone) node, m, 
	       exporter, id);
         }
         
         else if (node instanceof SummaryActivity) {
            IxbElement sum = root.addElement("Summary");
            new SummaryActivityIxHandler().exportSummaryActivity(
               (SummaryActivity) node, sum, exporter, id);
         }
	 
         else if (node instanceof ProjectProxy) {
            IxbElement sub = root.addElement("SubProject");
            new ProjectProxyIxHandler().exportProjectProxy((ProjectProxy) node,
               sub, exporter, id);
         }
         
         else
            throw new WTRuntimeException("Node class not handled: "+
	       node.getClass().getName());
      }

      if (VERBOSE) System.out.println("   exportProjectNodes - OUT");
   }

   /**
    * Exports dependencies. For each dependency calls exportSuccessor to export
    * the corresponding predecessor/successor pair.
    * 
    * @param plan
    *           the plan to be exported
    * @param root
    *           where the dependencies are exported
    * @param exporter
    *           the exporter object)
    * @throws WTException
    *            if the export fails
    */

   public static void exportDependencies(ProjectPlan plan, IxbElement root,
      Exporter exporter) throws WTException {
         
      if (VERBOSE) System.out.println("=> exportDependencies: "+plan.getName());

      // values are Vectors of couples of objects: (ProjectLinkType, ProjectNode)
      ConcurrentHashMap succesorMap = new ConcurrentHashMap();
      ConcurrentHashMap includedNodesMap = new ConcurrentHashMap();
      
      Enumeration proj_nodes =
         ProjExecHelper.service.getProjectNodes(plan, null, null);
      
      while (proj_nodes.hasMoreElements()) {
         ProjectNode node = (ProjectNode) proj_nodes.nextElement();
	 
         if (!isIncluded(node, exporter)) continue;

	 Vector succs = getSuccessors(node, exporter, succesorMap,
	    includedNodesMap, null);
	    
	 if (VERBOSE) System.out.println("   node = "+node.getName()+
	    ", successors = "+showVector(succs));
         
	 int i = 0;
	 int nb = succs.size();
	 while (i < nb) {
	    ProjectLinkType linkType = (ProjectLinkType) succs.elementAt(i++);
            ProjectNode succ = (ProjectNode) succs.elementAt(i++);
	    exportSuccessor(node, succ, root, linkType, exporter);
         }
      }

      if (VERBOSE) System.out.println("   exportDependencies - OUT");
   }

   /**
    * Calculates dependency tree for node.
    */
   private static Vector getSuccessors(ProjectNode node, Exporter exporter,
      ConcurrentHashMap succesorMap, ConcurrentHashMap includedNodesMap,
      ProjectLinkType parentLinkType) throws WTException {
      
      // check if we've done node already      
      Vector succs = (Vector) succesorMap.get(getOid(node));
      
      if (succs != null) return succs;

      // list of (link type, node) pairs; excluded nodes are replaced by
      // the included nodes that follow them
      
      succs = new Vector();
      
      QueryResult qr = ProjExecHelper.service.getSuccessors(node);

      while (qr.hasMoreElements()) {
         WfNode child = (WfNode) qr.nextElement();
	 
         // skip connectors
	 if (child instanceof WfConnector) continue;
	 
         ProjectNode pnode = (ProjectNode) child;
	 
	 ProjectLinkType inst_linkType;
	 
	 // Only the first hop works out the real link type. When an excluded node is bypassed, its
	 // successors inherit the link type from the original edge, not their own.
	 if (parentLinkType == null)
	    inst_linkType = ProjDefinerHelper.service.getLinkType(node, pnode);
	 else
	    inst_linkType = parentLinkType;
	    
         if (isIncluded(pnode, exporter)) {
	    succs.add(inst_linkType);
	    succs.add(pnode);
	 }
         else if (pnode instanceof SummaryActivity) {
	    Vector ins = getIncludedNodes((SummaryActivity) pnode, exporter, 
	       includedNodesMap, inst_linkType);
	    if (ins.size() == 0) {
  	       Vector succs2 = getSuccessors(pnode, exporter, succesorMap, 
	          includedNodesMap, inst_linkType);
               addNodes(succs, succs2);
	    }
	    else
	       addNodes(succs, ins);
         }
	 else {
	    // excluded node: take its successors instead
	    Vector succs2 = getSuccessors(pnode, exporter, succesorMap, 
	       includedNodesMap, inst_linkType);

            addNodes(succs, succs2);
	 }
      }
     
      // A node with no exportable successor takes the successors of the nearest enclosing summary
      // that is not exported, climbing outward until one yields any.
      if (succs.size() == 0) {
         WfContainer c = (WfContainer) node.getParentProcessRef().getObject();
	 
	 // no successors: use those of the nearest enclosing summary that is
	 // not exported
	 
         while (c instanceof SummaryActivity && 
	       !isIncluded((SummaryActivity) c, exporter)) {
            // This call passes a null link type, so link types are worked out afresh from that
            // summary's own edges.
            succs = getSuccessors((SummaryActivity) c, exporter, succesorMap, 
	       includedNodesMap, null);
            if (succs.size() > 0) break;
	    c = (WfContainer) ((SummaryActivity) c).getParentProcessRef().getObject();
         }
      }
      
      // Empty results are cached as well, so a node with no successors is not queried again.
      succesorMap.put(getOid(node), succs);
      
      return succs;
   }

   /**
    * Tests whether node will be exported.
    */
   private static boolean isIncluded(ProjectNode node, Exporter exporter)
      throws WTException {
	 
      // Exclusion applies only when the application handler is an ExportHandler that does not
      // export all plan elements. In that case milestones and non-milestone nodes are filtered
      // separately.
      if (doAll(exporter)) return true;
      
      if (node instanceof Milestone && doMilestones(exporter))
         return true;
	 
      if (!(node instanceof Milestone) && doProjectActivities(exporter))
         return true;

      return false;
   }
  
   /**
    * Produces canonical form of dependency vector.
    */
   private static String showVector(Vector v) throws WTException {
      StringBuffer buf = new StringBuffer();
      buf.append("{");

      // Example output: {[FS:Design], [SS:Build]}. A separator is written between pairs but not
      // after the last one.
      int i = 0;
      int nb = v.size();
      while (i < nb) {
	 ProjectLinkType linkType = (ProjectLinkType) v.elementAt(i++);
	 ProjectNode node = (ProjectNode) v.elementAt(i++);
	 buf.append("["+linkType+":"+node.getName()+"]");
         if (i < nb) buf.append(", ");	 
      }
      
      buf.append("}");
	 
      return buf.toString();
   }
   
   private static void addNodes(Vector succs, Vector newSuccs)
      throws WTException {
   
     int i = 0;
     int nb = newSuccs.size();
     while (i < nb) {
     
	// newSuccs is read in (link type, node) pairs. A node already in succs, matched by OID, is not
	// added again, so the first link type recorded for that node wins.
	ProjectLinkType newLinkType = (ProjectLinkType) newSuccs.elementAt(i++);
        ProjectNode newNode = (ProjectNode) newSuccs.elementAt(i++);
	
	boolean Exist = false;
	
	int j = 0;
        int nb2 = succs.size();
	while (nb2 > j) {
	   ProjectLinkType oldLinkType = (ProjectLinkType) succs.elementAt(j++);
           ProjectNode oldNode = (ProjectNode) succs.elementAt(j++);
	      
	   if (getOid(oldNode).equals(getOid(newNode))) {
	      Exist = true;
	      break;
	   }
	}
	
	if (!Exist) {
	   succs.add(newLinkType);
	   succs.add(newNode);
        }	
     }	
  }
    
   /**
    * Calculates included nodes for a summary activity.
    */
   private static Vector getIncludedNodes(SummaryActivity sum,
      Exporter exporter, ConcurrentHashMap includedNodesMap,
      ProjectLinkType linkType) throws WTException {
      
      // check if we've done node already      
      Vector incls = (Vector) includedNodesMap.get(getOid(sum));
      
      if (incls != null) return incls;
      
      incls = new Vector();
      
      QueryResult child_nodes = ProjExecHelper.service.getContainedNodes(sum);
   
      while (child_nodes.hasMoreElements()) {
         ProjectNode child = (ProjectNode) child_nodes.nextElement();
	 
	 // Included children are listed directly. Excluded child summaries are searched recursively,
	 // and other excluded children are dropped.
	 if (isIncluded(child, exporter)) {
	    incls.add(linkType);
	    incls.add(child);
         }
	 else if (child instanceof SummaryActivity)
	    addNodes(incls, getIncludedNodes((SummaryActivity) child, 
	       exporter, includedNodesMap, linkType));	 
      }
      
      includedNodesMap.put(getOid(sum), incls);

      return incls;
    }

   /**
    * Exports predecessor/successor pair.
    * 
    * @param predecessor
    * @param successor
    * @param root
    *           where the pair will be exported
    */

   private static void exportSuccessor(ProjectNode predecessor, ProjectNode successor,
      IxbElement root, ProjectLinkType linktype, Exporter exporter)
      throws WTException {

      if (VERBOSE) System.out.println("   succ node = "+successor.getName());
      
      ExpImpForLocalIdAttr LIdexp = new ExpImpForLocalIdAttr();
      
      if (VERBOSE) System.out.println("   link type = "+linktype);
      
      IxbElement root1 = root.addElement("dependencyLink");
      
      LIdexp.exportAttribute(predecessor, root1.addElement(
         "predecessorID"), exporter);
      LIdexp.exportAttribute(successor, root1.addElement(
         "successorID"), exporter);

      root1.addElement("nodeLinkType").addAttribute("linkType",
         linktype.toString());
   }

   /**
    * Exports summary/summary activity containments.
    * 
    * @param plan
    *           the plan to be exported
    * @param root
    *           where the containments will be exported
    * @param exporter
    *           the exporter object)
    * @throws WTException
    *            if the export fails
    */

   public static void exportContainments(ProjectPlan plan, IxbElement root, 
      Exporter exporter) throws WTException { 

      if (VERBOSE) System.out.println("=> exportContainments: "+plan.getName());

      if (!doProjectActivities(exporter)) {
         if (VERBOSE) System.out.println("   exportContainments - OUT: no"+ 
	    " summary is exported");

         return;
      }
      
      ExpImpForLocalIdAttr LIdexp = new ExpImpForLocalIdAttr();
      
      Enumeration summ_nodes = ProjExecHelper.service.getProjectNodes(
         plan, SummaryActivity.class, null);

      while (summ_nodes.hasMoreElements()) {
         SummaryActivity summ = (SummaryActivity) summ_nodes.nextElement();
	 
	 if (VERBOSE) System.out.println("   summ = "+summ.getName());         
         
	 // collect included nodes
         Vector incluDeNodes = new Vector();
         
	 Enumeration child_nodes = ProjExecHelper.service.getContainedNodes(summ);
   
         while (child_nodes.hasMoreElements()) {
            ProjectNode node = (ProjectNode) child_nodes.nextElement();
	 
	    if (isIncluded(node, exporter)) incluDeNodes.add(node);
         }
	 
         // A summary with no included children produces no containmentLink element at all.
         if (incluDeNodes.size() > 0) {   
            IxbElement root1 = root
               .addElement("containmentLink");
            LIdexp.exportAttribute(summ, root1.addElement(
               "summaryID"), exporter);
         
            int i = 0;
            int nb = incluDeNodes.size();

            while (i < nb) {
	       ProjectNode node = (ProjectNode) incluDeNodes.elementAt(i++);
	       
               if (VERBOSE) System.out.println("      node = "+node.getName());
	    
               LIdexp.exportAttribute(node, root1.addElement(
                  "nodeID"), exporter);
            }
         }
      }

      if (VERBOSE) System.out.println("   exportContainments - OUT");
   }

   /**
    * Exports the deliverables of a project plan. Calls the deliverable 
    * exporter and also exports each deliverable target not exported yet.
    * 
    * @param plan
    *           the plan to be exported
    * @param root
    *           where the deliverables will be exported
    * @param exporter
    *           the exporter object)
    * @throws WTException
    *            if the export fails
    */

   public static void exportDeliverables(ProjectPlan plan, IxbElement root, 
      Exporter exporter) throws WTException { 

      if (VERBOSE) System.out.println("=> exportDeliverables: "+plan.getName());

      Enumeration deliverables = ProjMgmtIxUtils.getDeliverables(plan);

      // We can't export the same subjects multiple times: we store their 
      // oids on the fly, in the set taken from the export context or, failing
      // that, from the method context.

      Object already = exporter.generalContext.get("AlreadyExported");

      Set saved = null;
      if (already != null && already instanceof Set)
         saved = (Set) already;
      else if (already == null) {
         Object o = MethodContext.getContext().get("CopiedDocumentList");
         if (o != null && o instanceof Set)
            saved = (Set) o;
         else {
            saved = new HashSet();
            MethodContext.getContext().put("CopiedDocumentList", saved);
         }
      }

      while (deliverables.hasMoreElements()) {
         Deliverable deliv = (Deliverable) deliverables.nextElement();

         // call exporter for deliverable
         DeliverableIxHandler.exportDeliverable(deliv, 
            root.addElement("Deliverable"), exporter);
         
         // export the deliverable target 
         Persistable deliverableTarget = deliv.getTarget();
         // Iterated targets are exported at their latest iteration. A working copy is replaced by
         // the latest iteration of the version it was checked out from.
         if(deliverableTarget instanceof Iterated)
         {
    		  if(VERBOSE) System.out.println(" :: DEBUG :: Deliverable Target subject is Iterated"+deliverableTarget);
              deliverableTarget = VersionControlHelper.getLatestIteration((Iterated)deliverableTarget, false);
     		  if(VERBOSE) System.out.println(" :: DEBUG :: Latest iteration of the Deliverable Target subject ==>"+deliverableTarget);
      		  
      		  if(WorkInProgressHelper.isWorkingCopy((Workable) deliverableTarget))
      		   {
      			  if(VERBOSE) System.out.println(" :: DEBUG :: Deliverable Target subject is Working Copy ==>"+deliverableTarget);
      			 ObjectReference objRef = ((Workable) deliverableTarget).getIterationInfo().getPredecessor();
      			   if(objRef!=null)
      			   {
      				  RevisionControlled latestVersion = (RevisionControlled)objRef.getObject();
      				  if(latestVersion!=null){
      					deliverableTarget = VersionControlHelper.getLatestIteration(latestVersion, false);
      					if(VERBOSE) System.out.println(" :: DEBUG :: Deliverable Target subject is Original Copy ==>"+deliverableTarget);
      				   }
      			   }
      		   }
      		 }
         
         // Mark the target as exported only after doExport returns, so a failed export does not
         // record it.
         if (deliverableTarget != null
			&& !saved.contains(getOid(deliverableTarget).toString())) {
            exporter.doExport(deliverableTarget);
            saved.add(getOid(deliverableTarget).toString());
         }
         else if (VERBOSE && deliverableTarget!=null
      		  && saved.contains(getOid(deliverableTarget).toString()))
         {
     	    System.out.println("Skipping target export since already exported. "+deliverableTarget);
         }
      }
                 
      if (VERBOSE) System.out.println("   exportDeliverables - OUT");
   }

   /**
    * Exports the resources of a project plan. Calls the resource class-specific 
    * exporter for each one of them.
    * 
    * @param plan
    *           the plan to be exported
    * @param root
    *           where the resources will be exported
    * @param exporter
    *           the exporter object)
    * @throws WTException
    *            if the export fails
    */

   public static void exportResources(ProjectPlan plan, IxbElement root,
      Exporter exporter)
      throws WTException {
	 
      if (VERBOSE) System.out.println("=> exportResources: "+plan.getName());

      Enumeration project_resources =
         ProjResourceHelper.service.getProjectResources(plan);

      while (project_resources.hasMoreElements()) {
         ProjectResource res = (ProjectResource) project_resources.nextElement();
	 
	 // skip information resources
	 
	 if (res instanceof InformationResource)
	    continue;
	    
         IxbElement res_root = root.addElement("Resource");
         
	 new ProjectResourceIxHandler().exportResource(res, res_root, exporter);
      }

      if (VERBOSE) System.out.println("   exportResources - OUT");
   }

   /**
    * Exports information needed to recreate assignments between resources and
    * activities. Exports the following data for each assignment: the resource
    * holder (assigned activity) and the associated resource, and the number of
    * assigned resources.
    * 
    * @param plan
    *           the plan to be exported
    * @param root
    *           where the resources will be exported
    * @param exporter
    *           the exporter object)
    * @throws WTException
    *            if the export fails
    */

   public static void exportResourceLinks(ProjectPlan plan, IxbElement root,
      Exporter exporter)
      throws WTException {
	 
      if (VERBOSE) System.out.println("=> exportResourceLinks: "+plan.getName());

      ExpImpForLocalIdAttr LIExp = new ExpImpForLocalIdAttr();

      Enumeration resources =
         ProjResourceHelper.service.getProjectResources(plan);

      while (resources.hasMoreElements()) {
         ProjectResource resource = (ProjectResource) resources.nextElement();
	 
	 if (VERBOSE) System.out.println("   resource = "+resource.getName());

         QueryResult assigns =
            PersistenceHelper.manager.navigate(resource, "holder", 
	    ResourceAssignmentLink.class, false);
         
         while (assigns.hasMoreElements()) {
            ResourceAssignmentLink link = (ResourceAssignmentLink) assigns
               .nextElement();
            IxbElement assignElt = root
               .addElement("resourceLink");
            ResourceHolder holder = link.getHolder();
	    
	    if (VERBOSE) System.out.println("   holder = "+getOid(holder));

            LIExp.exportAttribute(holder, assignElt.addElement(
	       "resourceHolderID"), exporter);
            LIExp.exportAttribute(resource, assignElt.addElement(
	       "resourceID"), exporter);
            
            int totalResources = link.getTotalResources();
            
            // -1 means no total is set, and then the totalResources value is left out of the
            // element.
            if (totalResources != -1) {
               assignElt.addValue(
                  "totalResources", totalResources);
            }
         }
      }
      
      if (VERBOSE) System.out.println("   exportResourceLinks - OUT");
   }

   /**
    * Called by the base handler to create or find the plan object that will be
    * imported. If the plan already exists, the ids of its nodes are recorded in
    * the import context; otherwise a plan is created. Subscriptions, plan mode
    * and execution attributes are then imported (if they exist).
    * <P>
    * It is also checked whether the life cycle attribute of the current plan is
    * compatible with its execution mode.
    * 
    * @param element
    *           the root element of the plan.
    * @param importer
    *           the importer object.
    * @return Object the (already existent or newly created) plan object.
    * @throws WTException
    *            if the import fails
    */

   @Override
   public Object createObject(IxbElement element, Importer importer)
      throws WTException {
	 
      if (VERBOSE) System.out.println("=> ProjectPlan.createObject");

      ProjMgmtIxUtils.checkTag(element, "projectPlan");
      
      Object o = null;
      ProjectPlan thePlan = null;
      
      WTContainerRef containerRef = importer
         .getTargetContainerRef();

      WTContainer container = containerRef.getReferencedContainer();

      // When the target container is a Project2, its plan is used. Otherwise the plan is looked up
      // by the exported projectPlanId.
      if (container != null && container instanceof Project2)
         thePlan = ProjMgmtIxUtils.getProjectPlan((Project2) container);
     
      else
      
         // see if the plan to be imported exists already
      
         thePlan = ProjMgmtIxUtils.findProjectPlan(
            element.getElement("projectPlanId"), importer);
            
   
      if (thePlan != null && PersistenceHelper.isPersistent(thePlan)) {
         if (VERBOSE) System.out.println("   createObject (ProjectPlan) - OUT:"+
	    " plan already exists: "+getOid(thePlan));
	 
         Enumeration nodes =  ProjExecHelper.service.getProjectNodes(
            thePlan, null, null);	 
	 
         // For an existing plan with nodes, the current node IDs and their count are recorded
         // under the plan's identifier for validateNodes in finalizeImportObject.
         if (nodes.hasMoreElements()) {
            List existingList = new ArrayList();
            while (nodes.hasMoreElements()) {
               ProjectNode node = (ProjectNode) nodes.nextElement();
               int id = node.getId();
               existingList.add(new Integer(id));
            }
            importer.generalContext.put(thePlan.getPersistInfo()
               .getObjectIdentifier(),existingList);
            importer.generalContext.put(thePlan.getPersistInfo()
               .getObjectIdentifier().toString(),new Integer(existingList.size()));
         }
      } 
      
      else {
         if (VERBOSE) System.out.println("Plan is null or not persistent.");
	 
	 if (importer.generalContext.get("isImport") != null) {
	    importer.generalContext.remove("isImport");
            WTObject obj = ProjectIXUtils.getProjectPlan((Project2) container);
	    if (obj != null && !(obj instanceof ProjectPlan))
               LogHelper.userError(RESOURCE, "20",
                  new Object[] { null });
         }
	 
         // not found: create a plan.
          
         thePlan = ProjExecHelper.service
            .createProjectPlan((Project2) container);
	    
         // Only newly created plans start with health status GREEN. Plans that already exist keep
         // their status.
         thePlan.setHealthStatus(ProjectHealthStatus.GREEN);
      }
      
      // import the subscription policy, if any
      IxbElement sub_policy = element
         .getElement("subscriptionPolicy");

      if (sub_policy != null)
         ProjMgmtIxUtils.importSubscriptions(thePlan,
            sub_policy, importer);
      
      IxbElement planMode = element.getElement("planMode");
      
      if (planMode != null)
      {
    	  if ((Boolean)importer.generalContext.get("CREATE_MODE") != null
      	      && Boolean.TRUE)
            importProjectMode(thePlan, planMode, importer);
      }
      	
      IxbElement execInfo = element
         .getElement("executionInfo");

      // import exec object attributes (life cycle, time to start, etc.)
      o = ProjMgmtIxUtils.importExecObjectAttributes(thePlan, execInfo, 
         importer);

      thePlan = (ProjectPlan) o;

      checkModeCompatibility(thePlan);  

      if (VERBOSE) System.out.println("   ProjectPlan.createObject - OUT: "+
	 thePlan.getName()+", id = "+getOid(thePlan));         
         
      return thePlan;    
   }
   
   /**
    * Checks if execution state is compatible with the plan configuration.
    */
    
   private void checkModeCompatibility(ExecutionObject obj) throws WTException {
      if (VERBOSE) System.out.println("=> checkModeCompatibility: "+
         obj.getExecutionState()+", state change = "+
	 obj.getConfiguration().isAllowStateChange()+
	 ", percent complete = "+obj.getPercentComplete());

      boolean res = true;
      
      ProjectState state = obj.getExecutionState();      
      
      // Rules: a plan that does not allow state changes must be in DEFINED. A plan that allows
      // them may be DEFINED only with 0 percent complete. Any other combination fails the import
      // with message 18.
      if (!obj.getConfiguration().isAllowStateChange()) {
         if (!ProjectState.DEFINED.equals(state))
            res = false;
      }
      else {
         if (ProjectState.DEFINED.equals(state)) {
            if (obj.getPercentComplete() != 0)
               res = false;
         }         
      }      

      if (VERBOSE) System.out.println("   checkModeCompatibility - OUT: "+res);

      if (!res)
         throw new WTException(RESOURCE, "18", null);
   }   

   /**
    * Called by the base handler to store the project plan.
    * 
    * @param o
    *           the plan object to be stored.
    * @param root
    *           the root element of the plan.
    * @param importer
    *           the importer object.
    * @return Object .
    * @throws WTException
    *            if the plan cannot be stored
    */

   public Object storeObject(Object o, IxbElement root, Importer importer)
      throws WTException {
	 
      if(VERBOSE) System.out.println("=> ProjectPlan.storeObject: "+
         ((ProjectPlan) o).getName());
            
      ProjectPlan newObject = (ProjectPlan) o;
      
      if (!PersistenceHelper.isPersistent(newObject)) {
      }

      // The plan is always saved here, whether it is new or already exists.
      newObject = (ProjectPlan) PersistenceHelper.manager.save(newObject);

      // register the local id of the plan with the import handler
      
      IxbElement plan_root = root.getElement("projectPlanId");
      IxbElement obid = plan_root.getElement("ObjectID");
      IxbElement lid = obid.getElement("localId");
      
      if (lid == null) {
         if(VERBOSE) System.out.println("   Null localId");	 
      }
      else { 
         // Map the exported local ID to the saved plan's OID so that later elements referring to
         // the plan resolve to it.
         NMHandler handler = (NMHandler)importer.getApplicationImportHandler();              
         handler.setObjectIdentifier(lid.getValue(), getOid(newObject).toString());
      }

      newObject = (ProjectPlan) ProjMgmtIxUtils.importProjectVariables(newObject,
         root, importer);      
         
      // A plan with no manager gets the current session principal.
      if (newObject.getManagerRef() == null) {
         try {
            newObject
               .setManagerRef(WTPrincipalReference.newWTPrincipalReference(SessionHelper
               .getPrincipal()));
         } catch (WTPropertyVetoException e) {
            throw new WTException(e);
         }
      }
      
      // set initial duration = computed one
      wt.workflow.definer.TimeToElapse duration = ProjMgmtIxUtils.computeDuration(root, importer);
         
      newObject = (ProjectPlan) ProjMgmtIxUtils.setDuration(newObject, duration);
          
      // lid may be null here, in which case a null local ID is passed on.
      if (ProjMgmtHelper.service.isSaveAsNewProject())
         ProjMgmtIxUtils.contributeToCopySummaryEvent(lid, newObject);
            
      if(VERBOSE) System.out.println("   ProjectPlan.storeObject (ProjectPlan) - OUT: "+
         getOid(newObject));
      
      return newObject;
   }

   /**
    * Called by the base handler to finish the plan import. Imports the plan
    * components (resources, nodes, dependencies, containments, deliverables)
    * and sets the plan time-to-start.
    * 
    * @param isNew
    *           whether the plan object is new or not.
    * @param o
    *           the plan object.
    * @param root
    *           the root element of the plan.
    * @param importer
    *           the importer object.
    * @return Object .
    * @throws WTException
    *            if the import fails; the transaction is then rolled back.
    */

   @Override
   public Object finalizeImportObject(boolean isNew, Object o, IxbElement root,
      Importer importer) throws WTException {
	 
      if(VERBOSE) System.out.println("=> ProjectPlan.finalizeImportObject: "
         +"is new = "+isNew+", obj = "+getOid(o));
         
      importer.generalContext.put("IMPORT_PLAN", Boolean.TRUE);      

      // Everything up to tr.commit() runs in one transaction. tr is set to null right after commit
      // so that the finally block rolls back only when something failed before commit.
      Transaction tr = new Transaction();
      ObjectIdentifier objectIdentifier = null;

      // disable propagation while importing plan components
      
      MethodContext.getContext().put("preventSchedulePropagation", "true");
      
      // Schedule propagation is switched off while plan components are imported. The flag is
      // removed in the finally block whether the import succeeds or fails.
      try {
         tr.start();

         // Resources are imported before any activity. INFORMATION resources are skipped, which
         // matches exportResources leaving out InformationResource objects.
         Enumeration resources = root.getElements("Resource");
      
         if (resources != null){
             while(resources.hasMoreElements()){
                 IxbElement resource = (IxbElement)resources.nextElement();
        		 if(resource!=null){
        			 if (resource.getAttribute("resourceType").equals("INFORMATION"))
        				 continue;  	  
                 }
                 if(VERBOSE) System.out.println("   loading resource...");                        
                 importer.importElement(resource);
             }
         }

         Enumeration nodes = root.getElements("Activity");
         
         if (nodes != null) {
            while (nodes.hasMoreElements()) {
	       IxbElement node = (IxbElement) nodes.nextElement();
	       
               if (VERBOSE) System.out.println("   loading activity...");
	       
               // Nodes must exist before the dependency and containment links further down,
               // because those links look their nodes up by exported object ID.
               importer.importElement(node);
            }
         }	 
      	  
         nodes = root.getElements("Milestone");
         
         if (nodes != null) {
            while (nodes.hasMoreElements()) {
	       IxbElement node = (IxbElement) nodes.nextElement();

               if (VERBOSE) System.out.println("   loading milestone...");

               importer.importElement(node);
            }
         }

         nodes = root.getElements("Summary");
         
         if (nodes != null) {
            while (nodes.hasMoreElements()) {
	       IxbElement node = (IxbElement) nodes.nextElement();
	       
               if (VERBOSE) System.out.println(
	          "   loading summary activity...");
	       
               importer.importElement(node);

            }
         }	 
      			  
         nodes = root.getElements("SubProject");
         
         if (nodes != null) {
            while (nodes.hasMoreElements()) {
	       IxbElement node = (IxbElement) nodes.nextElement();
	       
               if (VERBOSE) System.out.println("   loading project proxy...");

               importer.importElement(node);
            }
         }
	  
         // Dependencies and containments are imported only after all four node kinds, since both
         // resolve predecessor, successor, summary and member nodes by ID.
         Enumeration dependency = 
            root.getElements("dependencyLink");

         if (dependency != null) {
            while (dependency.hasMoreElements()) {
               if (VERBOSE) System.out.println("   loading dependency...");
               IxbElement xml = (IxbElement) dependency.nextElement();
               importDependency((ProjectPlan) o, xml, importer);
            }
         }

         dependency = root.getElements("containmentLink");
         if (dependency != null) {
            while (dependency.hasMoreElements()) {
               if (VERBOSE) System.out.println("   loading containment...");
               IxbElement xml = (IxbElement) dependency.nextElement();
               importContainment((ProjectPlan) o, xml, importer);
            }
         }

         Enumeration deliverables =
            root.getElements("Deliverable");

         if (deliverables != null) {
            while (deliverables.hasMoreElements()) {
               IxbElement deliv =
                  (IxbElement) deliverables.nextElement();
		  
               if (VERBOSE) System.out.println("   loading deliverable...");

               importer.importElement(deliv);
            }
         }
         
         IxbElement exec_info_elem = 
            root.getElement("executionInfo");
             
         ProjectPlan newPlan = (ProjectPlan) o;
         
         // Node IDs are renumbered before the refresh below, so the plan read back reflects the
         // final IDs.
         validateNodes(newPlan, importer);

         newPlan = (ProjectPlan) PersistenceHelper.manager.refresh(newPlan,
            false, true);

         // objectIdentifier is assigned only here. If an exception is thrown earlier, the node ID
         // list and count that createObject stored stay in the import context.
         objectIdentifier = newPlan.getPersistInfo().getObjectIdentifier();      
         String importTimeToStart = exec_info_elem.getValue("timeToStart");

         if(VERBOSE){
        	 System.out.println("   start = "+newPlan.getStartTime()+
        	 ", time to start = "+newPlan.getTimeToStart());
         }
         Timestamp timeToStart = newPlan.getTimeToStart();

         if (timeToStart == null) {
           timeToStart = new Timestamp(System.currentTimeMillis());
         }

         Timestamp newTS = Utils.alignTime(timeToStart, false);
         
         if(VERBOSE) System.out.println("importTimeToStart = "+importTimeToStart+"   new start = "+newTS);

         // An imported timeToStart replaces the plan's value and is saved before roll-up. Without
         // one, the plan is moved with SchedulerHelper.changeStart to its current time to start.
         if (importTimeToStart != null) {
            newPlan.setTimeToStart(ProjMgmtIxUtils.stringToTimeStamp(
               importTimeToStart, importer));
            newPlan = (ProjectPlan) PersistenceHelper.manager.save(newPlan);
         }

         // roll up values

         newPlan = (ProjectPlan) ProjMonitorHelper.service.rollUpValues(newPlan);

         if (importTimeToStart == null) {
            newPlan = (ProjectPlan) SchedulerHelper.changeStart(newPlan,
               newPlan.getTimeToStart());
         }
         else {
            newPlan = (ProjectPlan) ProjMonitorHelper.service.rollUpValues(newPlan);	    
         }
   
         tr.commit();
         tr = null;

         if(VERBOSE) System.out.println("   ProjectPlan.finalizeImportObject - OUT");
         
         return newPlan;
      } finally {
         if (tr != null)
            tr.rollback();
            
         // remove the node id list recorded by createObject
	    
         if (objectIdentifier != null) {
            importer.generalContext.remove(objectIdentifier);
            importer.generalContext.remove(objectIdentifier.toString());
         }
      
         MethodContext.getContext().remove("preventSchedulePropagation");
      }
   }
   
   private void validateNodes(ProjectPlan plan, Importer importer)
      throws WTException {
      ObjectIdentifier planId = plan.getPersistInfo().getObjectIdentifier();
      List list = (List)importer.generalContext.get(planId);

      if(list == null) return;
           
      int originalNodeCount = list.size();
            
      Integer originalCount = new Integer(originalNodeCount);

      // Node IDs must run 1..n with no gaps. If they do not, every node from the first gap onward
      // is shifted down to its position in sorted order.
      if (!listGood(list)) {
         String planIdentifier = planId.toString();         

         // Example: IDs {1,2,4,5}. At 4 the expected value is 3, so 4 becomes 3 and 5 becomes 4.
         // Nodes before the gap keep their IDs.
         SortedSet srt = new TreeSet(list);
      
         int previ = 1;
         Integer newNum = null;
         Iterator it = srt.iterator();
         String strValue = null;

         while (it.hasNext()) {
            Integer num = (Integer)it.next();
            
	    if(newNum == null){
	       if(!num.equals(new Integer(previ))){
	          newNum = num;
	       }
            }  
	            
	    if(newNum != null){	    
	       strValue = planIdentifier + ":" + num.toString();
	       // The node is found through a context entry keyed "<plan oid>:<id>". The code here only
	       // reads that key and relies on it being present for every ID past the gap.
	       ObjectIdentifier oidKey = (ObjectIdentifier)importer.generalContext.get(strValue);
	       ProjectNode node = (ProjectNode)PersistenceHelper.manager.refresh(oidKey);
	       // The node is locked before its ID is changed and saved.
	       ProjMgmtServerHelper.lock(node);
	       node.setId(previ);
	       PersistenceHelper.manager.save(node);
            }
            previ++;    
         }
      }
   } 
   
   /**
    * Returns true only when the distinct sorted IDs are exactly 1,2,...,n. Duplicate IDs collapse
    * in the TreeSet, so {1,1,2} counts as good.
    */
   private boolean listGood(List list) throws WTException {
      boolean ret = true;
      
      SortedSet srt = new TreeSet(list);
      
      int previ = 1;
      
      Iterator it = srt.iterator();

      while (it.hasNext()) {
         Integer num = (Integer)it.next();

         if(!num.equals(new Integer(previ))){
            ret = false;
	    break;
         }
      
         previ++;
      }
      
      return ret;
   }
            

   /**
    * Imports a dependency between two nodes. Retrieves predecessor, successor
    * from their Object IDs, attaches the successor to the predecessor. Deletes
    * the link between the predecessor and the final (exit) connector, and the
    * link between the initial (entry) connector and the successor.
    * 
    * @param object
    * @param root
    *           the element where the pair will be imported.
    * @throws WTException
    */

   public void importDependency(ProjectPlan object, IxbElement root,
      Importer importer) throws WTException {
	 
      if (VERBOSE) System.out.println("=> importDependency");

      ProjMgmtIxUtils.checkTag(root, "dependencyLink");
         
      IxbElement predecessorElt = root
         .getElement("predecessorID").getElement(
         "ObjectID");

      ProjectNode predecessor = (ProjectNode) ProjMgmtIxUtils
         .getObjFromObjectIDElement(predecessorElt, importer);
	 
      if (VERBOSE) System.out.println("   predecessor: "+predecessor.getName());

      IxbElement successorElt =
         root.getElement("successorID").getElement(
         "ObjectID");

      ProjectNode successor = (ProjectNode) ProjMgmtIxUtils
         .getObjFromObjectIDElement(successorElt, importer);

      if (VERBOSE) System.out.println("   successor: "+successor.getName());

      IxbElement typeElt = root.getElement("nodeLinkType");
      String linkType = typeElt.getAttribute("linkType");
	 
      if (VERBOSE) System.out.println("   link type: "+linkType);

      addPredecessor(successor, predecessor, 
         ProjectLinkType.toProjectLinkType(linkType));
	 
      if(VERBOSE) System.out.println("   importDependency - OUT");
   }

   /**
    * Adds predecessor to successor and deletes corresponding entry and exit
    * links.
    */

   private void addPredecessor(ProjectNode node, ProjectNode pred, 
      ProjectLinkType linkType) throws WTException {
         
      Object obj = node;
      
      // The link is attached to the node's in-connector when it has one, otherwise to the node
      // itself.
      WfConnector conn = node.getInConnector();

      if (conn != null)
         obj = conn;

      // always refreshing
      boolean deleted = false;
      
      WfNode wfNode = (WfNode) PersistenceHelper.manager.refresh((Persistable)obj);

      // deleteInitialLink returns a non-null node only when it removed the entry link. That
      // outcome decides how the connector count is updated below.
      WfNode newNode = ProjDefinerServerHelper.service.deleteInitialLink(wfNode);
      
      if (newNode != null) {
         wfNode = newNode;
	 deleted = true;         
      }

      ProjDefinerServerHelper.service.createLink(pred, wfNode, linkType);

      ProjDefinerServerHelper.service.deleteFinalLink(pred, wfNode);
      
      // refresh the connector and update its number of predecessors
      if (conn != null) {
         WfConnector conn2 = (WfConnector) 
            PersistenceHelper.manager.refresh(conn);
	 
	 // If the entry link was replaced, this predecessor is the only one, so the count is 1.
	 // Otherwise the count goes up by one.
	 if (deleted) {
            conn2.setNumberPredecessors(1);
         }
         else {
            int nb = conn2.getNumberPredecessors()+1;
            conn2.setNumberPredecessors(nb);
         }
         PersistenceHelper.manager.save(conn2);
      }
   }
    
   /**
    * Imports the summary/summary activity containment. Calls the (custom)
    * ProjDefinerServerHelper.service.addNode method.
    * 
    * @param object
    *           the plan the summary is contained in.
    * @param root
    *           where the containment is imported from.
    * @throws WTException
    */
    
   public void importContainment(ProjectPlan object, IxbElement root,
      Importer importer) throws WTException {

      ProjMgmtIxUtils.checkTag(root, "containmentLink");

      IxbElement summaryElt =
         root.getElement("summaryID").getElement(
         "ObjectID");

      SummaryActivity summaryActivity = (SummaryActivity) 
         ProjMgmtIxUtils.getObjFromObjectIDElement(summaryElt, importer);
      Enumeration nodeElts = root.getElements("nodeID");
      
      while (nodeElts.hasMoreElements()) { 
         IxbElement subnodeElt = (IxbElement) nodeElts.nextElement();

         ProjectNode subnode =
            (ProjectNode) ProjMgmtIxUtils.getObjFromObjectIDElement(
            subnodeElt.getElement("ObjectID"), importer);
	    
         if (VERBOSE) System.out.println("Adding node to summary "+
            PersistenceHelper.getObjectIdentifier(subnode).toString());

         Vector nodes = new Vector();
        
         nodes.add(subnode);
	
         addNodeToSummary(summaryActivity, subnode);
      }
   }
       
   /**
    * Custom API to add node to summary. Calls ProjDefinerServerHelper.service.addNode; emits
    * CONTAINMENT_CHANGE event. 
    * @params summaryActivity
    *            summary activity that to which node is to be added
    * @params node
    *            node to be added
    */   
   private void addNodeToSummary(SummaryActivity summaryActivity, ProjectNode node)
      throws WTException {
      	      	
      // The node is detached from its current container before it is added to the summary.
      ProjectNode new_node = ProjDefinerServerHelper.service.removeNode(node);

      new_node = ProjDefinerServerHelper.service.addNode(new_node, summaryActivity);
	    
      // emit CONTAINMENT_CHANGE event
      ProjMgmtHelper.service.emitEvent("CONTAINMENT_CHANGE",
         new_node, this);
   }

   /**
    * Imports the assignment between a resource and an activity. Calls the
    * addResources method of ProjectActivityIxHandler.
    * 
    * @param object
    *           the plan the resource is contained in.
    * @param root
    *           where the assignment is imported from.
    * @throws WTException
    */

   public void importResourceAssignment(ProjectPlan object, IxbElement root,
      Importer importer)
      throws WTException {
	 
      if (VERBOSE) System.out.println("=> ProjectPlan.importResourceAssignment:"+
         " plan = "+object.getName());

      ProjMgmtIxUtils.checkTag(root, "resourceLink");

      IxbElement holderElt =
         root.getElement("resourceHolderID").getElement(
         "ObjectID");

      ResourceHolder holder = (ResourceHolder) 
         ProjMgmtIxUtils.getObjFromObjectIDElement(holderElt, importer);

      if (VERBOSE) System.out.println("   holder = "+getOid(holder));

      IxbElement resourceElt =
         root.getElement("resourceID").getElement(
            "ObjectID");

      ProjectResource resource = (ProjectResource) 
         ProjMgmtIxUtils.getObjFromObjectIDElement(resourceElt, importer);

      if (VERBOSE) System.out.println("   resource = "+getOid(resource));

      Integer totalResources = root
         .getIntValue("totalResources");

      Vector resources = new Vector();

      resources.add(resource);

      Vector totals = new Vector();

      totals.add(totalResources);
      // The holder is assumed to be a ProjectActivity. Any other ResourceHolder makes this cast
      // fail.
      ProjectActivityIxHandler.addResources((ProjectActivity) holder, resources,
         totals);
	 
      if (VERBOSE) System.out.println("   ProjectPlan.importResourceAssignment"+
         " - OUT");
   }
    
   /**
    * Exports plan mode (static, activity- or task-driven).
    * 
    * @param object
    *           the plan to be exported.
    * @param root
    *           the current element.
    * @throws WTException
    */
    
   private static void exportProjectMode(ProjectPlan object, IxbElement root)
      throws WTException {
      ProjMgmtIxUtils.checkTag(root, "planMode");

      boolean allowStateChange = object.getConfiguration().isAllowStateChange();
      boolean createTask = object.getConfiguration().isCreateTask();

      String mode = null;
      
      // When both flags are set, createTask takes precedence, so the result is "taskDriven".
      // Neither flag gives "staticPlan".
      if (allowStateChange)
         mode = "activityDriven";
         
      if (createTask)
         mode = "taskDriven";

      if (mode == null)
         mode = "staticPlan";

      root.addAttribute("mode", mode);
   }
    
   /**
    * Imports plan mode (static, activity- or task-driven).
    * 
    * @param object
    *           the plan to be imported.
    * @param root
    *           the current element.
    * @param importer
    *           the importer object.
    * @throws WTException
    */

   private static void importProjectMode(ProjectPlan object, IxbElement root,
      Importer importer) throws WTException {
      ProjMgmtIxUtils.checkTag(root, "planMode");

      String mode = root.getAttribute("mode");

      // "taskDriven" sets both flags. "staticPlan" and unknown modes leave the configuration as it
      // is.
      if (mode.equals("activityDriven")) {
         object.getConfiguration().setAllowStateChange(true);
      }
      else if (mode.equals("taskDriven")) {
         object.getConfiguration().setAllowStateChange(true);
         object.getConfiguration().setCreateTask(true);
      }
   }
   
   /**
    * Any handler other than ExportHandler exports everything. This and the two helpers below all
    * return true for such handlers.
    */
   private static boolean doAll(Exporter exporter) throws WTException {
      ApplicationExportHandler appHandler = exporter
         .getApplicationExportHandler();
      if (appHandler instanceof ExportHandler)
         return ((ExportHandler) appHandler).doAllPlanElements();
      else
         return true;
   }

   private static boolean doMilestones(Exporter exporter) throws WTException {
      ApplicationExportHandler appHandler = exporter
         .getApplicationExportHandler();
      if (appHandler instanceof ExportHandler)
         return ((ExportHandler) appHandler).doMilestones();
      else
         return true;
   }
   
   private static boolean doProjectActivities(Exporter exporter)
      throws WTException {
      ApplicationExportHandler appHandler = exporter
         .getApplicationExportHandler();
      if (appHandler instanceof ExportHandler)
         return ((ExportHandler) appHandler).doProjectActivities();
      else
         return true;
   }
}
