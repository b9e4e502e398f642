/*
 * Exports a project milestone into a "Milestone" document and rebuilds it on import. createObject
 * makes an unsaved milestone in the plan resolved from the element, with owner and activityInfo
 * attributes. storeObject creates its template and saves it in one transaction, records its local
 * id in the NMHandler and the importer's general context, then imports variables, duration and
 * subscriptions and saves again.
 */
package wt.projmgmt.ix;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.netmarkets.NMHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.definer.ProjDefinerServerHelper;
import wt.projmgmt.execution.Milestone;
import wt.util.WTException;
import wt.util.WTProperties;

@ExportableType( handlerType  = "Class", className = Milestone.class, generateCode = false, superClass = ExecObjIxHandler.class, rootTag = "Milestone")
public class MilestoneIxHandler extends _MilestoneIxHandler {
   private static final String RESOURCE = "wt.projmgmt.ix.ProjMgmtIxResource";
   private static final boolean VERBOSE;

   static {
      try {
         // Read once when the class loads; when true, the methods print trace lines to standard
         // output.
         VERBOSE = WTProperties.getLocalProperties().getProperty("wt.projmgmt.ix.verbose", false);
      } catch (Throwable t) {
         System.err.println("Error initializing " + MilestoneIxHandler.class.getName());
         t.printStackTrace(System.err);
         throw new ExceptionInInitializerError(t);
      }
   }

   /**
    * Failures are logged, then rethrown: a WTException as is, any other exception wrapped in a
    * WTException.
    */
   public void exportObject(Object obj, Exporter exporter) throws WTException {
      try {
         Milestone mil = (Milestone) obj;

         IxbDocument doc = IxbHelper.newIxbDocument();
         IxbElement root = doc.createRootElement("Milestone");
         exportMilestone(mil, root, exporter, 0);

         exporter.storeDocument(doc);
      } catch (Exception ex) {
         LogHelper.devExc(ex, "exportObject: could not export object = <" + obj + ">");
         throw (ex instanceof WTException) ? (WTException) ex : new WTException(ex);
      }
   }

   /**
    * The index is handed to exportProjectNodeAttributes along with the activityInfo element;
    * exportObject always passes 0. The owner is written unconditionally here.
    */
   public void exportMilestone(Milestone mil, IxbElement root, Exporter exporter, int index) throws WTException {
      if (VERBOSE) {
         System.out.println("=> exportMilestone: " + mil.getName() + ", id = " + getOid(mil));
      }

      ExpImpForLocalIdAttr idAtrHdl = new ExpImpForLocalIdAttr();
      idAtrHdl.exportAttribute(mil, root, exporter);

      ProjMgmtIxUtils.exportSubscriptions(mil, root, exporter);

      IxbElement projPlanElement = root.addElement("projectPlanId");

      idAtrHdl.exportAttribute(mil.getPlan(), projPlanElement, exporter);

      ProjMgmtIxUtils.exportOwner(mil, root, exporter);

      IxbElement activityInfoElement = root.addElement("activityInfo");

      ProjMgmtIxUtils.exportProjectNodeAttributes(mil, activityInfoElement, exporter, index);

      // <duration> in <Milestone>

      ProjMgmtIxUtils.exportDuration(mil, root, exporter);

      // <variables> in <Milestone>

      ProjMgmtIxUtils.exportProjectVariables(mil, root, exporter);

      if (VERBOSE) {
         System.out.println("   exportMilestone - OUT");
      }
   }

   @Override
   public Object createObject(IxbElement element, Importer importer) throws WTException {
      if (VERBOSE) {
         System.out.println("=> Milestone.createObject");
      }

      ProjMgmtIxUtils.checkTag(element, "Milestone");

      // The plan comes from the element through getProjectPlan, and each helper returns the
      // milestone to continue with; nothing is persisted until storeObject.
      Milestone storableMil = Milestone.newMilestone(ProjMgmtIxUtils.getProjectPlan(element, importer));
      storableMil = (Milestone) ProjMgmtIxUtils.setOwner(storableMil, element, importer);
      storableMil = (Milestone) ProjMgmtIxUtils.importProjectNodeAttributes(storableMil, element.getElement("activityInfo"), importer);

      if (VERBOSE) {
         System.out.println("   createObject: " + storableMil.getName());
      }

      return storableMil;
   }

   public Object storeObject(Object storableObj, IxbElement root, Importer importer) throws WTException {
      if (VERBOSE) {
         System.out.println("=> Milestone.storeObject: " + ((Milestone) storableObj).getName());
      }

      Milestone storableMil = (Milestone) storableObj;

      storableMil.getEventConfiguration().isStartComputed();
      // Template creation and the first save happen in one transaction. tx is set to null only
      // after commit, so the finally block rolls back exactly when starting, creating the template
      // or saving threw.
      Transaction tx = new Transaction();

      try {
         tx.start();

         // The template is created for the plan before the milestone is saved.
         ProjDefinerServerHelper.service.createMilestoneTemplate(storableMil.getPlan(), storableMil);
         storableMil = (Milestone) PersistenceHelper.manager.save(storableMil);

         tx.commit();
         tx = null;
      } finally {
         if (tx != null) {
            tx.rollback();
         }
      }

      IxbElement localIdEl = root.getElement("ObjectID").getElement("localId");
      String localId = null;

      // When a localId exists, it is mapped to the milestone's identifier in the NMHandler, so
      // later elements referencing it resolve to this milestone.
      if (localIdEl != null) {
         localId = localIdEl.getValue();
         ((NMHandler) importer.getApplicationImportHandler()).setObjectIdentifier(localId, getOid(storableMil).toString());

         String projectPlanOid = storableMil.getPlan().getPersistInfo().getObjectIdentifier().toString();
         // The key joins the plan's identifier and the milestone id with a colon: plan identifier
         // P and milestone id 7 give "P:7", which maps to the milestone's identifier in
         // generalContext.
         String keyString = projectPlanOid + ":" + Integer.toString(storableMil.getId());
         importer.generalContext.put(keyString, getOid(storableMil));

         // oldProjectNodeList is optional; the local id is appended only if some caller has placed
         // a list under that key.
         List oldProjectNodeList = (List) importer.generalContext.get("oldProjectNodeList");
         if (oldProjectNodeList != null) {
            oldProjectNodeList.add(localId);
         }
      }

      // <variables> in <Milestone>
      storableMil = (Milestone) ProjMgmtIxUtils.importProjectVariables(storableMil, root, importer);

      storableMil = (Milestone) ProjMgmtIxUtils.importDuration(storableMil, root, importer);

      // An explicit subscriptionPolicy element takes precedence; otherwise subscriptions are taken
      // at the project-plan level.
      IxbElement subscriptionPolicyElement = root.getElement("subscriptionPolicy");

      if (subscriptionPolicyElement != null) {
         storableMil = (Milestone) ProjMgmtIxUtils.importSubscriptions(storableMil, subscriptionPolicyElement, importer);
      } else {
         storableMil = (Milestone) ProjMgmtIxUtils.importProjectPlanLevelSubscriptions(storableMil, root, importer);
      }

      // The milestone is saved once more so that it is persisted again after the variable,
      // duration and subscription steps.
      storableMil = (Milestone) PersistenceHelper.manager.save(storableMil);

      // During save-as-new-project, the milestone is reported to the copy summary using the same
      // localId element.
      if (ProjMgmtHelper.service.isSaveAsNewProject()) {
         ProjMgmtIxUtils.contributeToCopySummaryEvent(localIdEl, storableMil);
      }

      if (VERBOSE) {
         System.out.println("   storeObject - OUT: " + getOid(storableMil));
      }

      return storableMil;
   }
}
