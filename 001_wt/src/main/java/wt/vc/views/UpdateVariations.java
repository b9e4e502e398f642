/*
 * Moves every iteration of a view-managed object, across its view and variations, to a new pair of
 * variation values. The constructor checks up front that variations are enabled, that the object
 * has a view and that the caller may modify all iterations. An update then writes each iteration
 * and its control branch together in one transaction. During that update, access checks are
 * switched off.
 */
package wt.vc.views;

import java.util.Iterator;

import wt.access.AccessControlHelper;
import wt.access.AccessControlManager;
import wt.access.AccessPermission;
import wt.fc.PersistenceManagerSvr;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerService;
import wt.pom.Transaction;
import wt.session.SessionManagerSvr;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ControlBranch;
import wt.vc.VersionControlServerHelper;

public class UpdateVariations {

   private static final String RESOURCE = "wt.vc.views.viewsResource";
   private ViewManageable viewManageable;
   private Variation1 newVariation1;
   private Variation2 newVariation2;
   private boolean variationsEnabled;


   /**
    * Validation runs here, so an instance only exists once the enablement, view and MODIFY-access
    * checks have passed.
    */
   protected UpdateVariations( ViewManageable viewManageable,
        Variation1 newVariation1, Variation2 newVariation2)
        throws WTPropertyVetoException, WTException {
      this.viewManageable = viewManageable;
      this.newVariation1 = newVariation1;
      this.newVariation2 = newVariation2;
      validateUpdateVariations();
   }


   protected void updateVariations()
      throws WTException, WTPropertyVetoException {
      updateAndReturnVariations();
   }


   protected WTCollection updateAndReturnVariations()
      throws WTException, WTPropertyVetoException {
      // This empty set is returned unchanged when the new variations do not differ from the
      // object's current ones, and nothing is written then.
      WTHashSet updatedBusinessObjects = new WTHashSet();

      if (ViewHelper.areVariationsDifferent(newVariation1, newVariation2,
            viewManageable.getVariation1(), viewManageable.getVariation2())) {
         Transaction transaction = new Transaction();
         // Access enforcement is turned off only for the update. MODIFY access was already checked
         // on the iterations in validateUpdateVariations, and the finally block restores the
         // earlier setting.
         boolean backup = getSessionManagerSvr().setAccessEnforced(false);
         try {
           WTCollection allIterations = getViewService().getAllIterationsInViewAndVariations(viewManageable, false);
           //Get all control branch objects.
           WTValuedMap controlBranchMap = getControlBranchMap(allIterations);
           // The capacity is sized for both kinds of object added below, which is one entry per
           // control branch plus one per iteration.
           updatedBusinessObjects =
              new WTHashSet(WTHashSet.getInitialCapacity(controlBranchMap.wtValues().size() + allIterations.size()));


          for (Iterator iter=allIterations.persistableIterator();iter.hasNext();) {
              ViewManageable iterationManageable = (ViewManageable)iter.next();
              iterationManageable.setVariation1(newVariation1);
              iterationManageable.setVariation2(newVariation2);
              updatedBusinessObjects.add(iterationManageable);
              ControlBranch controlBranch =
                 (ControlBranch)controlBranchMap.getPersistable(iterationManageable);
              // The control branch takes its business fields from the iteration after the new
              // variations are set, so the branch and the iteration are stored with matching
              // values.
              controlBranch.setUntrustedBusinessFields(iterationManageable);
              updatedBusinessObjects.add(controlBranch);
          }

           // Start transaction, storing objects
           transaction.start();

           getPersistenceManagerSvr().update(updatedBusinessObjects, true);
           transaction.commit();
           // Setting the transaction to null marks a successful commit. The finally block rolls
           // back only while the reference is still set, which happens when an earlier step threw.
           transaction = null;

         } finally {
            getSessionManagerSvr().setAccessEnforced(backup);
            if (transaction != null) {
               transaction.rollback();
            }
         }
      }

      return updatedBusinessObjects;

   }

   protected void validateUpdateVariations()
      throws WTException, WTPropertyVetoException {
         WTContainerRef wtContainerRef = null;
         // Objects that are not WTContained pass a null container reference to
         // areVariationsEnabled.
         if (viewManageable instanceof WTContained) {
            wtContainerRef = getWTContainerService().getOrgContainerRef((WTContained)viewManageable);
         }

         variationsEnabled = getViewService().areVariationsEnabled(wtContainerRef);

         if (!variationsEnabled)
            throw new ViewException(RESOURCE, "26", null);

        //Get the view
        View view = ViewHelper.getView(viewManageable);
        if (view == null)
           throw new ViewException(RESOURCE, "11", null);

        // Get all iterations in all variations including itself and validate
        // that user has access to all of them.
        WTCollection allIterations = getViewService().getAllIterationsInViewAndVariations(viewManageable, true);
        // One check covers the whole collection, so a single unmodifiable iteration fails
        // validation for all of them.
        getAccessControlManager().checkAccess(allIterations, AccessPermission.MODIFY);
   }

   protected WTValuedMap getControlBranchMap(WTCollection collection) throws WTException {

      WTValuedMap controlBranchMap =
         VersionControlServerHelper.getControlBranchMap(collection);

      // Restore the control branches before they are modified.
      CollectionsServerHelper.manager.restore(controlBranchMap.wtValues());
      return controlBranchMap;

   }

   /**
    * Each of these service accessors is protected, so a subclass can return another instance in
    * place of the helper's shared service.
    */
   protected ViewService getViewService() {
      return ViewHelper.service;
   }

   protected WTContainerService getWTContainerService() {
      return WTContainerHelper.service;
   }

   protected AccessControlManager getAccessControlManager() {
      return AccessControlHelper.manager;
   }

   protected SessionManagerSvr getSessionManagerSvr() {
      return SessionServerHelper.manager;
   }

   protected PersistenceManagerSvr getPersistenceManagerSvr() {
      return PersistenceServerHelper.manager;
   }
}
