/*
 * Moves project deliverables in and out of import/export documents whose root element is
 * "Deliverable". On export, exportDeliverable writes the deliverable's local id, subscriptions,
 * plan id, activity and milestone holder ids, owner, execution attributes, target reference,
 * duration and notebooks. exportDeliverableAsOrphan writes a shorter form without any plan
 * relation. On import, createObject builds an unsaved Deliverable inside a project plan.
 * storeObject then saves it, attaches its target and holders, registers its local id with the
 * NMHandler, and imports subscriptions, duration and notebooks. A VERBOSE flag, read once when the
 * class loads, controls console tracing in every method.
 */
package wt.projmgmt.ix;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Enumeration;
import java.util.Vector;

import wt.enterprise.RevisionControlled;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.netmarkets.NMHandler;
import wt.ixb.handlers.netmarkets.NotebookIXHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableHolder;
import wt.projmgmt.resource.DeliverableLink;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.workflow.notebook.Notebook;
import wt.workflow.notebook.NotebookHelper;

/**
 * Import/Export Handler for Deliverables.
 */
@ExportableType(
   handlerType    = "Class",
   generateCode   = false,
   superClass     = ExecObjIxHandler.class,
   isOnlyImport   = true,
   rootTag        = "Deliverable")
public class DeliverableIxHandler extends _DeliverableIxHandler  {
   private static final String RESOURCE = "wt.projmgmt.ix.ProjMgmtIxResource";
   private static final boolean VERBOSE;

   static {
      try {
         // Read once when the class loads; when true, the methods below print trace lines to
         // standard output.
         VERBOSE = WTProperties.getLocalProperties().getProperty("wt.projmgmt.ix.verbose", false);
      }
      catch (Throwable t) {
         System.err.println("Error initializing " + DeliverableIxHandler.class.getName());
         t.printStackTrace(System.err);
         // If the local properties cannot be read, class loading fails, so the handler cannot be
         // used at all.
         throw new ExceptionInInitializerError(t);
      }
   }

   public DeliverableIxHandler() {
      super();
   }

   /**
    * Builds a fresh document, fills its root through exportDeliverable and hands it to the
    * exporter; any exception, WTException included, is logged through LogHelper.devExc and not
    * rethrown.
    */
   public void  exportObject(Object obj, Exporter exporter) throws WTException {
      try {
         Deliverable deliv = (Deliverable) obj;

         IxbDocument doc = IxbHelper.newIxbDocument();
         IxbElement root = doc.createRootElement("Deliverable");

         exportDeliverable( deliv, root, exporter);
         exporter.storeDocument(doc);
      }
      catch( Exception ex) {
         LogHelper.devExc( ex, "exportObject: could not export object = <" + obj + ">") ;
      }
   }

   /**
    * Static and writing into a supplied element, so it can fill a root created by exportObject or
    * one created by a caller.
    */
   static public void exportDeliverable(Deliverable deliv, IxbElement root, Exporter exporter)
   throws WTException {
      if ( VERBOSE)
         System.out.println("=> exportDeliverable: " + deliv.getName());

      // <XXX attr="xxx"> in <Deliverable>

      ExpImpForLocalIdAttr idAtrHdl = new ExpImpForLocalIdAttr();
      // The deliverable's own id goes on the root element itself, while the plan's id goes into a
      // projectPlanId child that createObject later reads through findProjectPlan.
      idAtrHdl.exportAttribute( deliv, root, exporter);

      ProjMgmtIxUtils.exportSubscriptions( deliv, root, exporter);

      IxbElement projPlanElement = root.addElement("projectPlanId");

      idAtrHdl.exportAttribute( deliv.getPlan(), projPlanElement, exporter);

      // <activityID> in <Deliverable>

      ProjectActivity projectActivity = ProjResourceHelper.service.getActivityHolder( deliv);
      // The activityID element is written only when an activity holds the deliverable; storeObject
      // treats the absence of both activityID and mileStoneId as a deliverable held directly by
      // the plan.
      if (projectActivity != null) {
         idAtrHdl.exportAttribute( projectActivity, root.addElement("activityID"), exporter);
      }

      // <mileStoneId> in <Deliverable>

      Enumeration en= ProjResourceHelper.service.getMilestoneHolders(deliv);
      // Each milestone holder gets its own mileStoneId sibling, so a deliverable held by two
      // milestones yields two elements, and storeObject links each back.
      while (en.hasMoreElements()) {
         idAtrHdl.exportAttribute((Milestone) en.nextElement(), root.addElement("mileStoneId"), exporter);
      }

      // check whether export is for templatizing
      Boolean exportTemplate = ((Boolean) exporter.generalContext.get("TEMPLATE_MODE"));
      // The owner is written when TEMPLATE_MODE is missing from the exporter's general context or
      // is false; it is omitted only when the flag is Boolean.TRUE.
      if (  exportTemplate == null
         || (exportTemplate != null && exportTemplate.booleanValue() == false)
      ) {
         ProjMgmtIxUtils.exportOwner(deliv, root, exporter);
      }

      // <executionInfo> in <Deliverable>

      IxbElement executionInfoElement = root.addElement("executionInfo");

      ProjMgmtIxUtils.exportExecObjAttributes(deliv, executionInfoElement, exporter);

      // <targetReference> in <Deliverable>

      Persistable targetObj = deliv.getTarget();

      // For a versioned target, the stored iteration is replaced by the latest iteration of its
      // version before export.
      if (targetObj instanceof Iterated) {
         if ( VERBOSE)
            System.out.println(" :: DEBUG :: Deliverable Target subject is Iterated" + targetObj );

         targetObj = VersionControlHelper.getLatestIteration( (Iterated) targetObj, false);

         if ( VERBOSE)
            System.out.println(" :: DEBUG :: Latest iteration of the Deliverable Target subject ==>" + targetObj );

         // If that latest iteration is a working copy, the reference is moved to the latest
         // iteration reached from the working copy's predecessor.
         if ( WorkInProgressHelper.isWorkingCopy( (Workable) targetObj )) {
            if ( VERBOSE)
               System.out.println(" :: DEBUG :: Deliverable Target subject is Working Copy ==>" + targetObj );

            ObjectReference objectReference = ((Workable) targetObj).getIterationInfo().getPredecessor();
            // When the predecessor reference is null, or resolves to null, the working copy itself
            // stays as the target.
            if (objectReference != null) {
               RevisionControlled rc = (RevisionControlled) objectReference.getObject();
               if (rc != null) {
                  targetObj = VersionControlHelper.getLatestIteration(rc, false);
                  if ( VERBOSE)
                     System.out.println(" :: DEBUG :: Deliverable Target subject is Original Copy ==>" + targetObj );
               }
            }
         }
      }

      // A deliverable without a target gets no targetReference element; getTargetObject then
      // returns null on import and no target is set.
      if (targetObj != null) {
         IxbElement targetRefElem = root.addElement("targetReference");
         // Only the id attribute, we don't need the whole object.
         idAtrHdl = new ExpImpForLocalIdAttr();
         idAtrHdl.exportAttribute(targetObj, targetRefElem, exporter);
      }

      // <duration> in <Deliverable>

      ProjMgmtIxUtils.exportTimeToElapse(root, "duration", deliv.getDuration(), exporter);

      // <NotebookSpec> in <Deliverable>

      IxbElement notebookSpec;

      // Standard Note Book

      Enumeration enm = NotebookHelper.service.getNotebooks( deliv);

      // Each notebook gets its own NotebookSpec element, written by a new NotebookIXHandler;
      // storeObject reads these elements back in the same way.
      while (enm.hasMoreElements()) {
         notebookSpec = root.addElement("NotebookSpec");

         NotebookIXHandler nr = new NotebookIXHandler();
         nr.exportNotebook( (Notebook) enm.nextElement(), notebookSpec, exporter);
      }

      if ( VERBOSE)
         System.out.println("   exportDeliverable - OUT");
   }

   /**
    * Export a deliverable as an orphan object (with no relation to a plan).
    * @param deliv The Deliverable to export
    * @param root The root element to export the data into
    * @param exporter The exporter
    */
   public static void exportDeliverableAsOrphan(Deliverable deliv, IxbElement root, Exporter exporter) throws WTException {
      // Marks the root with orphan="true" and writes only the id, subscriptions, execution
      // attributes and target; no plan id, holder ids, owner, duration or notebooks are written,
      // and the target is exported as stored, without the latest-iteration or working-copy
      // resolution.
      if ( VERBOSE)
         System.out.println("Exporting deliverable " + deliv.getName() + " as an orphan");

      ProjMgmtIxUtils.checkTag(root, "Deliverable");
      root.addAttribute("orphan", Boolean.TRUE.toString());

      // <XXX attr="xxx"> in <Deliverable>
      ExpImpForLocalIdAttr idAtrHdl = new ExpImpForLocalIdAttr();
      idAtrHdl.exportAttribute(deliv, root, exporter);

      ProjMgmtIxUtils.exportSubscriptions(deliv, root, exporter);

      IxbElement executionInfoElement = root.addElement("executionInfo");

      ProjMgmtIxUtils.exportExecObjAttributes(deliv, executionInfoElement, exporter);

      //Export the target.
      Persistable targetObj = deliv.getTarget();
      if (targetObj != null) {
         IxbElement targetRefElem = root.addElement("targetReference");
         // Only the id attribute, we don't need the whole object.
         idAtrHdl = new ExpImpForLocalIdAttr();
         idAtrHdl.exportAttribute(targetObj, targetRefElem, exporter);
      }

      if (VERBOSE)
         System.out.println( "Deliverable " + deliv.getName() + " exported as an orphan");
   }

   /**
    * Produces an unsaved Deliverable; storeObject persists it. A WTPropertyVetoException raised
    * while setting attributes is rethrown wrapped in a WTException.
    */
   @Override
   public Object createObject(IxbElement element, Importer importer) throws WTException {
      if ( VERBOSE)
         System.out.println("=> Deliverable.createObject");

      ProjMgmtIxUtils.checkTag(element, "Deliverable");

      Object storableObj = null;
      try {
         WTContainerRef         containerRef = importer.getTargetContainerRef();
         WTContainer            getTargetContainer = containerRef.getReferencedContainer();
         ProjectPlan            projectPlan;
         // A Project2 target container supplies its own plan; any other container, or none, needs
         // the projectPlanId element to resolve. For example, importing into a non-project
         // container with an unresolvable plan id fails with WTRuntimeException.
         if (getTargetContainer == null || (!(getTargetContainer instanceof Project2))) {
            projectPlan = ProjMgmtIxUtils.findProjectPlan(element.getElement("projectPlanId"), importer);
            if (projectPlan == null)
               throw new WTRuntimeException("Can't import deliverable outside project context");
         }
         else
            projectPlan = ProjMgmtIxUtils.getProjectPlan((Project2)getTargetContainer);

         storableObj = Deliverable.newDeliverable(projectPlan);
         // Each helper returns the deliverable to continue with, so the result is reassigned after
         // every step.
         storableObj = ProjMgmtIxUtils.setOwner((Deliverable) storableObj, element, importer);
         storableObj = ProjMgmtIxUtils.importExecObjectAttributes((Deliverable) storableObj, element.getElement("executionInfo"), importer);

         // targetConfig is optional; when present, its text becomes the target configuration.
         // Neither export method in this class writes it.
         IxbElement configElem = element.getElement("targetConfig");
         if (configElem != null) {
            String config = configElem.getValue();
            ( (Deliverable) storableObj).setTargetConfiguration(config);
         }

         if ( VERBOSE)
            System.out.println("   createObject (deliverable) - OUT");
      }
      catch (WTPropertyVetoException ex) {
         throw new WTException( ex);
      }

      return storableObj;
   }

   public Object storeObject(Object storableObj, IxbElement element, Importer importer) throws WTException {
      if ( VERBOSE)
         System.out.println("=> Deliverable.storeObject");

      Deliverable storableDeliv = (Deliverable) storableObj;
      // The deliverable is saved before the target, holder links and object identifier are set up,
      // so all of them refer to the persisted object.
      storableDeliv = (Deliverable)PersistenceHelper.manager.save(storableDeliv);
      Persistable targetObj = getTargetObject(element, importer);

      if (targetObj != null) {
         storableDeliv = ProjResourceHelper.service.setTarget(storableDeliv, (WTObject) targetObj, false);
      }

      IxbElement activityId = element.getElement("activityID");

      // The activity is resolved from the ObjectID nested in activityID and linked through
      // addDeliverable.
      if (activityId != null) {
         ProjectActivity projectActivity = (ProjectActivity) ProjMgmtIxUtils.getObjFromObjectIDElement( activityId.getElement("ObjectID"), importer);

         addDeliverable(projectActivity, storableDeliv);
      }

      Enumeration enu = element.getElements("mileStoneId");
      boolean isDirectDeliv = true;

      // Checked before the loop consumes the enumeration. With no activityID and no mileStoneId,
      // the deliverable is linked to its plan; with one activityID and two mileStoneIds, it is
      // linked to the activity and both milestones but not to the plan.
      if (enu.hasMoreElements() || (activityId != null))
         isDirectDeliv = false;

      Milestone mil;

      while (enu.hasMoreElements()) {
         mil = (Milestone) ProjMgmtIxUtils.getObjFromObjectIDElement( ((IxbElement)enu.nextElement()).getElement("ObjectID"), importer);

         addDeliverable(mil, storableDeliv);
      }

      if(isDirectDeliv) {
         addDeliverable(storableDeliv.getPlan(), storableDeliv);
      }

      // The exported localId is mapped to the new object identifier in the NMHandler, so later
      // elements that reference that localId resolve to this deliverable; without an
      // ObjectID/localId, no mapping is made.
      ObjectIdentifier obId = PersistenceHelper.getObjectIdentifier(storableDeliv);

      IxbElement idEl = element.getElement( "ObjectID");
      IxbElement localIdEl = null;
      String localId = null;

      if ( idEl != null) {
         localIdEl = idEl.getElement( "localId");

         if (localIdEl != null) {
            localId = localIdEl.getValue();

            ((NMHandler)importer.getApplicationImportHandler()).setObjectIdentifier(localId, obId.toString());
         }
      }

      IxbElement subscriptionPolicyElement = element.getElement( "subscriptionPolicy");

      // An explicit subscriptionPolicy element takes precedence; otherwise subscriptions are taken
      // at the project-plan level.
      if ( subscriptionPolicyElement != null)
         storableDeliv = (Deliverable) ProjMgmtIxUtils.importSubscriptions(storableDeliv, subscriptionPolicyElement, importer);
      else
         storableDeliv = (Deliverable) ProjMgmtIxUtils.importProjectPlanLevelSubscriptions(storableDeliv, element, importer);

      storableDeliv = (Deliverable) ProjMgmtIxUtils.importDuration(storableDeliv, element, importer);

      // <NotebookSpec> in <Deliverable>

      IxbElement notebookSpec;
      NotebookIXHandler nr;

      // Standard Note Book

      enu = element.getElements("NotebookSpec");
      // Notebooks are imported onto the saved deliverable, one per NotebookSpec element.
      while(enu.hasMoreElements()){
         notebookSpec = (IxbElement) enu.nextElement();

         if(notebookSpec != null) {
            nr = new NotebookIXHandler();

            nr.importNotebook( notebookSpec, storableDeliv, importer);
         }
      }

      // During save-as-new-project, the deliverable is reported to the copy summary; localIdEl is
      // null here when the element carried no ObjectID/localId.
      if (ProjMgmtHelper.service.isSaveAsNewProject())
         ProjMgmtIxUtils.contributeToCopySummaryEvent(localIdEl, storableDeliv);

      if (VERBOSE)
         System.out.println("   storeObject: " + storableDeliv.getName() + ", id = " + getOid(storableDeliv));

      return storableDeliv;
   }

   /**
    * Resolution order: no targetReference gives null; an ObjectID child is resolved directly;
    * otherwise a createFromRule child is imported and its result looked up. With neither child,
    * the result is null.
    */
   private WTObject getTargetObject(IxbElement root, Importer importer)
   throws WTException {
      IxbElement targetReferenceElement = root.getElement("targetReference");
      if (targetReferenceElement == null) {
         if ( VERBOSE)
            System.out.println("null targetRef in NMProjectDeliverablesIXHandler.getTargetObject, returning null");
         return null;
      }

      //First see if contain ObjectID element
      IxbElement objectIDElement = targetReferenceElement.getElement("ObjectID");
      if (objectIDElement != null) {
         return (WTObject) ProjMgmtIxUtils.getObjFromObjectIDElement(objectIDElement, importer);
      }

      //If no ObjectID get from createFromRule
      IxbElement createFromRule = targetReferenceElement.getElement("createFromRule");
      if (createFromRule == null) {
         if (VERBOSE)
            System.out.println("createFromRule element is null");
         return null;
      }
      // Importing the rule element must happen first; the identifier registered under
      // "CREATE_FROM_RULE" is then read back and turned into a reference by ReferenceFactory.
      importer.importElement( createFromRule);
      String rulePersistable = ((NMHandler) importer.getApplicationImportHandler()).getObjectIdentifier( "CREATE_FROM_RULE");

      ReferenceFactory referenceFactory = new ReferenceFactory();
      wt.fc.WTReference oref = referenceFactory.getReference (rulePersistable);

      return (WTObject) oref.getObject();
   }

   /**
    * Collects the milestones named by the mileStoneId children, silently skipping any whose
    * ObjectID does not resolve.
    */
   private Enumeration getMilestones( IxbElement importRoot, Importer importer)
   throws WTException {
      Vector milestones = new Vector();

      Enumeration enu = importRoot.getElements("mileStoneId");

      while ( enu.hasMoreElements()) {
         IxbElement idEl  = ((IxbElement) enu.nextElement()).getElement( "ObjectID");
         Milestone mil = (Milestone) ProjMgmtIxUtils.getObjFromObjectIDElement( idEl, importer);

         if (mil != null)
            milestones.add(mil);
      }

      return milestones.elements();
   }

   /**
    * Marks the holder as having deliverables and saves it before linking; the returned holder is
    * the saved instance, not the argument.
    */
   public static ExecutionObject addDeliverable(ExecutionObject deliverableHolder, Deliverable deliverable)
   throws WTException {
      deliverableHolder.getConfiguration().setHasDeliverables(true);
      deliverableHolder = (ExecutionObject)PersistenceHelper.manager.save(deliverableHolder);

      // A DeliverableLink is created only for holders that implement DeliverableHolder.
      if (deliverableHolder instanceof DeliverableHolder) {
         DeliverableLink deliverableLink = DeliverableLink.newDeliverableLink(
                                           (DeliverableHolder) deliverableHolder, deliverable);
         PersistenceHelper.manager.save(deliverableLink);
      }

      // A deliverable held by an activity is flagged as not a project deliverable and saved again;
      // plan and milestone holders leave that flag unchanged.
      if (deliverableHolder instanceof ProjectActivity) {
         deliverable.setProjectDeliverable(false);
         PersistenceHelper.manager.save(deliverable);
      }

      return deliverableHolder;
   }

   /**
    * Finalizes the instance importing process.
    */
   @Override
   public Object finalizeImportObject(boolean isImpl, Object obj,
                                      IxbElement root, Importer importer)
   throws WTException {

      // Superclass finalization runs first; the object passed in is returned unchanged.
      super.finalizeImportObject(isImpl, obj, root, importer);

      if (ProjMgmtIxUtils.importDynAttrs(importer)) {
         Deliverable deliv = (Deliverable) obj;
      }
      return obj;
   }
}
