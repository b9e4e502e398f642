/*
 * Exports and imports preference categories, with a separate path when the importer is in BAC
 * mode. Export writes the name on the main element and the parent name, display name, description
 * and hierarchy depth on the element returned by PreferenceIxbHelper.setBACInfo. On import,
 * existing categories are matched by id or by business identity, and in BAC mode conflicts are
 * raised for stale targets, missing parents and same-name categories. New or matched categories
 * are then filled from element values and saved in one batch through PreferenceHelper. In BAC mode
 * the saved categories get their modify stamps rewritten from the element, and each element's
 * status is recorded in the BACIXBHelper import cache under its identity string.
 */
package wt.preference.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.clients.ixb.ixbResource;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.bac.BACIXHandlerIfc;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.preference.AbstractPreference;
import wt.preference.PreferenceCategory;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceIxbHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

@ExportableType(
   handlerType = "Class",
   className = PreferenceCategory.class,
   rootTag = "PreferenceCategory"
)
public class ExpImpForPreferenceCategory extends _ExpImpForPreferenceCategory implements BACIXHandlerIfc {
   /**
    * Keys of the map built by findAmongExistingObjectsInternalForBAC; callers look entries up with
    * equal string literals.
    */
   private static final String FOUNDBYID = "FOUNDBYID";
   private static final String FOUNDBYBUSINESSID = "FOUNDBYBUSINESSID";
   private static final String ALLFOUNDOBJECTS = "ALLFOUNDOBJECTS";
   private static final Logger logger = LogR.getLogger(ExpImpForPreferenceCategory.class.getName());
   private static final String COLON = ":";

   /**
    * Parent name is written only when a parent exists, and a null description is written as an
    * empty string. additionalImportPriority holds the category's depth, which
    * getAdditionalImportPriority reads back on import.
    */
   public void exportAttributes(Object object, IxbElement element, Exporter exporter) throws WTException {
      logger.info("ExpImpForPreferenceCategory:exportAttributes - Start");
      PreferenceCategory preferenceCategory = (PreferenceCategory) object;
      element.addValue("name", preferenceCategory.getName());
      IxbElement baccElement = PreferenceIxbHelper.setBACInfo(element, preferenceCategory, exporter);

      if (preferenceCategory.getParentPreferenceCategory() != null) {
         baccElement.addValue("parentName", preferenceCategory.getParentPreferenceCategory().getName());
      }

      baccElement.addValue("displayName", preferenceCategory.getDisplayName());
      baccElement.addValue("description", preferenceCategory.getShortDescription() == null ? "" : preferenceCategory.getShortDescription());
      baccElement.addValue("additionalImportPriority", getPriority(preferenceCategory));
      logger.info("ExpImpForPreferenceCategory:exportAttributes - End");
   }

   /**
    * In BAC mode only the combined list of business-identity and id matches is returned; the
    * per-kind lists in the map are not used here.
    */
   protected List<ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elements, Importer importer) throws WTException {
      if (BACIXBHelper.isBAC(importer)) {
         Map<String, List<ElementObjectPair>> objs = findAmongExistingObjectsInternalForBAC(elements, importer, false);
         return (List)objs.get("ALLFOUNDOBJECTS");
      } else {
         return super.findAmongExistingObjectsInternal(elements, importer);
      }
   }

   /**
    * With forConflictCheck true, the business-identity lookup runs only when the sub-context is
    * INDEPENDENT_SYSTEM or SELECTIVEMODE. Otherwise each element not matched by id is paired with
    * a null object, so it counts as not found.
    */
   private Map<String, List<ElementObjectPair>> findAmongExistingObjectsInternalForBAC(List<IxbElement> elements, Importer importer, boolean forConflictCheck) throws WTException {
      logger.info("ExpImpForPreferenceCategory:findAmongExistingObjectsInternalForBAC - start");
      Map<String, List<ElementObjectPair>> objs = new HashMap();
      List<ElementObjectPair> result = new ArrayList();
      List<IxbElement> elementsWithoutId = new ArrayList();
      List<ElementObjectPair> foundByBusinessId = new ArrayList();
      List<ElementObjectPair> allFound = new ArrayList();
      // setAccessEnforced returns the previous setting, which the finally block restores even when
      // a lookup throws.
      boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

      try {
         // elementsWithoutId starts empty and is read after this call, so the call fills it with
         // the elements it could not match by id.
         List<ElementObjectPair> foundById = IxbHndHelper.findAdminObjects(elements, importer, elementsWithoutId, this);
         objs.put("FOUNDBYID", foundById);
         IXApplicationContext context;
         if (forConflictCheck) {
            context = importer.getContextData().getIXApplicationContext().getSubContext();
            // A null sub-context, or any value other than the two named, takes the null-object
            // branch.
            if (context == null || !context.equals(IXApplicationContext.INDEPENDENT_SYSTEM) && !context.equals(IXApplicationContext.SELECTIVEMODE)) {
               for(int i = 0; i < elementsWithoutId.size(); ++i) {
                  foundByBusinessId.add(new ElementObjectPair((IxbElement)elementsWithoutId.get(i), null));
               }
            } else {
               foundByBusinessId.addAll(findObjectByBusinessIdentity(elementsWithoutId, importer));
            }
         } else {
            foundByBusinessId.addAll(findObjectByBusinessIdentity(elementsWithoutId, importer));
         }

         objs.put("FOUNDBYBUSINESSID", foundByBusinessId);
         // The map holds the list reference, so the additions below still show through it.
         // Business-identity matches come first, then id matches.
         objs.put("ALLFOUNDOBJECTS", allFound);
         allFound.addAll(foundByBusinessId);
         allFound.addAll(foundById);
      } finally {
         SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
      }

      logger.info("ExpImpForPreferenceCategory:findAmongExistingObjectsInternalForBAC - end");
      return objs;
   }

   /**
    * Each pair with a found object gets the localized search label recorded in the import report
    * cache. Pairs with a null object are returned unchanged.
    */
   private Collection<ElementObjectPair> findObjectByBusinessIdentity(List<IxbElement> elementsWithoutId, Importer importer) throws WTException {
      logger.info("ExpImpForPreferenceCategory:findObjectByBusinessIdentity - start");
      Collection<ElementObjectPair> objs = PreferenceIxbHelper.getPreferenceCategories(elementsWithoutId, importer);
      Iterator pairIterator = objs.iterator();

      while(pairIterator.hasNext()) {
         ElementObjectPair eop = (ElementObjectPair)pairIterator.next();
         if (eop.object != null) {
            String searchingLbl = (new WTMessage(ixbResource.class.getName(), "330", (Object[])null)).getLocalizedMessage();
            IxbHndHelper.populateSearchMechObjTypeInImportReportCache(eop.element, searchingLbl, this);
         }
      }

      return objs;
   }

   /**
    * Non-BAC imports use the inherited conflict check unchanged.
    */
   public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException {
      if (BACIXBHelper.isBAC(importer)) {
         this.checkConflictsForBAC(elements, importer);
      } else {
         super.checkConflicts(elements, importer);
      }

   }

   /**
    * The identity string is built with the selector "PreferenceCategory" and the type "Preference"
    * is stored under it. The string is returned so conflict entries can refer to the same cache
    * key.
    */
   private String setObjectTypeInImportCache(IxbElement element) throws WTException {
      String identityStringForObject = BACIXBHelper.getIdentityFromElement(element, this.getSelectorForIdentityDelegate());
      String objType = this.getObjectType();
      BACIXBHelper.setObjectTypeInImportCache(identityStringForObject, objType);
      return identityStringForObject;
   }

   /**
    * Runs the lookup in conflict-check mode and raises three kinds of conflict: target changed
    * since export, parent missing, and a category with the same name already present.
    */
   private void checkConflictsForBAC(List<IxbElement> elements, Importer importer) throws WTException {
      logger.info("ExpImpForPreferenceCategory:checkConflictsForBAC - start");
      Map<String, List<ElementObjectPair>> objs = this.findAmongExistingObjectsInternalForBAC(elements, importer, true);
      List<ElementObjectPair> allFound = (List)objs.get("ALLFOUNDOBJECTS");
      List<ElementObjectPair> foundById = (List)objs.get("FOUNDBYID");
      String identityStringForObject = null;

      ElementObjectPair eop;
      PreferenceCategory preferenceCategory;
      // The loop's update clause removes the element from MethodContext after each pass, so the
      // TRUE marker set below lasts only while that element is checked.
      for(Iterator pairIterator = allFound.iterator(); pairIterator.hasNext(); MethodContext.getContext().remove(eop.element)) {
         eop = (ElementObjectPair)pairIterator.next();
         IxbElement element = eop.element;
         identityStringForObject = this.setObjectTypeInImportCache(element);
         if (eop.object != null) {
            MethodContext.getContext().put(element, Boolean.TRUE);
            preferenceCategory = (PreferenceCategory)eop.object;
            // The stamp check applies only to id matches. Business-identity matches are reported
            // as same-name conflicts in the second loop.
            if (foundById.contains(eop)) {
               this.checkConflictForModifyStamp(element, preferenceCategory, importer, preferenceCategory.getName(), identityStringForObject);
            }
         }

         String preferenceCategoryName = element.getValue("name");
         String parentPreferenceCategoryName = element.getValue("parentName");
         // The parent check runs for every element, matched or not. A null result from the lookup
         // by name is reported as a missing parent.
         if (parentPreferenceCategoryName != null && parentPreferenceCategoryName.length() > 0) {
            PreferenceCategory parentPreferenceCategory = PreferenceHelper.service.getPreferenceCategory(parentPreferenceCategoryName);
            if (parentPreferenceCategory == null) {
               IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "PARENT_PREFERENCE_CATEGORY_DOES_NOT_EXIST", new Object[]{parentPreferenceCategoryName, preferenceCategoryName}, "parentName", parentPreferenceCategoryName, identityStringForObject, true);
               importer.generalConflictSet.addConflict(IXBConflictType.PARENT_OBJECT_DOES_NOT_EXIST, conflict, element, importer, null);
            }
         }
      }

      // Works on a copy so the caller's list is not changed. After the loop it holds only the
      // elements not matched by id.
      List<IxbElement> ixbElementsNotFoundById = new ArrayList(elements);

      for(int j = 0; j < foundById.size(); ++j) {
         IxbElement ixbElement = ((ElementObjectPair)foundById.get(j)).element;
         ixbElementsNotFoundById.remove(ixbElement);
      }

      List<ElementObjectPair> updatedFoundByBusinessId = new ArrayList();
      // In synchronized mode the business-identity lookup is re-run on all non-id elements without
      // the sub-context limit. Otherwise the earlier list is reused, which may hold only
      // null-object pairs.
      if (BACIXBHelper.isSynchronized(importer)) {
         updatedFoundByBusinessId = (List)this.findObjectByBusinessIdentity(ixbElementsNotFoundById, importer);
      } else {
         updatedFoundByBusinessId = (List)objs.get("FOUNDBYBUSINESSID");
      }

      ((List)updatedFoundByBusinessId).removeAll(foundById);

      for(Iterator pairIterator = ((List)updatedFoundByBusinessId).iterator(); pairIterator.hasNext(); ) {
         eop = (ElementObjectPair)pairIterator.next();
         IxbElement element = eop.element;
         preferenceCategory = (PreferenceCategory)eop.object;
         // Pairs with no existing object raise nothing here. The element is marked in
         // MethodContext only while its conflict is added.
         if (preferenceCategory != null) {
            String categoryName = preferenceCategory.getName();
            identityStringForObject = this.setObjectTypeInImportCache(element);
            MethodContext.getContext().put(element, Boolean.TRUE);
            importer.generalConflictSet.addConflict(IXBConflictType.PREFERENCE_CATEGORY_WITH_SAME_NAME_ALREADY_EXISTS, new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "PREFERENCE_CATEGORY_WITH_SAME_NAME_ALREADY_EXISTS", new Object[]{categoryName}, "name", categoryName, identityStringForObject, true), element, importer, null);
            MethodContext.getContext().remove(element);
         }
      }

      logger.info("ExpImpForPreferenceCategory:checkConflictsForBAC - end");
   }

   /**
    * The element must carry BACInfo/modifyStamp in a form Timestamp.valueOf accepts, or valueOf
    * throws IllegalArgumentException. A conflict is raised only when the target's stamp is
    * strictly later. Equal stamps pass.
    */
   private void checkConflictForModifyStamp(IxbElement e, PreferenceCategory preferenceCategory, Importer importer, String label, String identityStringForObject) throws WTException {
      IxbElement ixbBACInfoElement = e.getElement("BACInfo/modifyStamp");
      String baseLastModified = ixbBACInfoElement.getValue();
      Timestamp baseLastModifiedTimestamp = Timestamp.valueOf(baseLastModified);
      if (preferenceCategory.getPersistInfo().getModifyStamp().after(baseLastModifiedTimestamp)) {
         IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "PREFERENCE_CATEGORY_ON_TARGET_HAS_BEEN_UPDATED", new Object[]{label}, "name", label, identityStringForObject, true);
         importer.generalConflictSet.addConflict(IXBConflictType.OBJECT_ON_TARGET_HAS_BEEN_UPDATED, conflict, e, importer, null);
      }
   }

   /**
    * Fixed base priority for every category. The per-element ordering comes from
    * getAdditionalImportPriority.
    */
   public int getImportPriority() throws WTException {
      return 50;
   }

   // Depth of the category in the category hierarchy, so parents are imported first
   private int getPriority(PreferenceCategory preferenceCategory) throws WTException {
      // Counts parent hops up to a category with no parent. A top-level category gives 0, and a
      // category whose parent has no parent gives 1.
      int priority;
      PreferenceCategory preferenceCat;
      for(priority = 0; preferenceCategory.getParentPreferenceCategory() != null; ++priority) {
         preferenceCat = preferenceCategory.getParentPreferenceCategory();
         preferenceCategory = preferenceCat;
      }

      return priority;
   }

   public int getAdditionalImportPriority(IxbElement element) throws WTException {
      // Integer.parseInt throws NumberFormatException if the value is missing or not numeric.
      return Integer.parseInt(element.getValue("additionalImportPriority"));
   }

   /**
    * Matched categories are refilled with isNew false, so their name and display name are kept,
    * and all are saved in one call. Each pair in the caller's list is then replaced with the saved
    * object and its element.
    */
   public WTList updateObjects(List<ElementObjectPair> elementObjectPairs, Importer importer) throws WTException {
      logger.info("ExpImpForPreferenceCategory.updateObjects() start");
      int lth = elementObjectPairs == null ? 0 : elementObjectPairs.size();
      String updatedFromIxb = (new WTMessage(ixbResource.class.getName(), "325", (Object[])null)).getLocalizedMessage();
      String statusUpdateSuccessful = "UPDATE_SUCCESSFUL";
      List preferenceCategoryList = new ArrayList();
      // The saved list holds different objects, so elements are found again by category name. If
      // two elements share a name, the later one wins.
      Map<String, IxbElement> nameIxbElementMap = new HashMap();

      int i;
      for(i = 0; i < lth; ++i) {
         ElementObjectPair eop = (ElementObjectPair)elementObjectPairs.get(i);
         PreferenceCategory preferenceCategory = (PreferenceCategory)eop.object;
         preferenceCategory = this.setAttributes(preferenceCategory, eop.element, false);
         preferenceCategoryList.add(preferenceCategory);
         nameIxbElementMap.put(preferenceCategory.getName(), eop.element);
      }

      // The result replaces the local list. The loop below reads it by index up to the input size.
      preferenceCategoryList = PreferenceHelper.createOrUpdatePreferenceCategory((List)preferenceCategoryList);
      logger.debug("Preference catogories updated : " + preferenceCategoryList);

      for(i = 0; i < lth; ++i) {
         PreferenceCategory preferenceCategory = (PreferenceCategory)((List)preferenceCategoryList).get(i);
         IxbElement ixbElement = (IxbElement)nameIxbElementMap.get(preferenceCategory.getName());
         ElementObjectPair objectPair = new ElementObjectPair(ixbElement, preferenceCategory);
         elementObjectPairs.set(i, objectPair);
         // Records the localized "updated" label as the status and UPDATE_SUCCESSFUL as the
         // summary for this element.
         this.populateStatusObjTypeInImportReport(ixbElement, updatedFromIxb, statusUpdateSuccessful);
      }

      // Stamps are applied after the save, so the imported values override whatever the save set.
      if (BACIXBHelper.isBAC(importer)) {
         this.updateModifystamp(elementObjectPairs, importer);
      }

      logger.info("ExpImpForPreferenceCategory.updateObjects() end");
      return new WTArrayList((List)preferenceCategoryList);
   }

   /**
    * Builds a new category with isNew true, so the name and display name are set too. Nothing is
    * stored until storeObjects.
    */
   public Object createObject(IxbElement element, Importer importer) throws WTException {
      return this.setAttributes(new PreferenceCategory(), element, true);
   }

   /**
    * Expects objects already built by createObject. Saves them in one batch, replaces each pair in
    * the given list in place and returns that same list.
    */
   public List<ElementObjectPair> storeObjects(List<ElementObjectPair> elements, Importer importer) throws WTException {
      logger.info("ExpImpForPreferenceCategory.storeObjects() start");
      int lth = elements == null ? 0 : elements.size();
      List preferenceCategoryList = new ArrayList();
      Map<String, IxbElement> preferenceCategoryNameIxbElementMap = new HashMap();

      for(int i = 0; i < lth; ++i) {
         ElementObjectPair eop = (ElementObjectPair)elements.get(i);
         PreferenceCategory preferenceCategory = (PreferenceCategory)eop.object;
         preferenceCategoryList.add(preferenceCategory);
         // The save returns new objects, so elements are matched back to them by category name.
         preferenceCategoryNameIxbElementMap.put(preferenceCategory.getName(), eop.element);
      }

      preferenceCategoryList = PreferenceHelper.createOrUpdatePreferenceCategory((List)preferenceCategoryList);
      logger.debug("Preference catogory Created : " + preferenceCategoryList);

      String createdFromIxb = (new WTMessage(ixbResource.class.getName(), "324", (Object[])null)).getLocalizedMessage();
      String statusCreateSuccessful = "CREATE_SUCCESSFUL";

      for(int i = 0; i < lth; ++i) {
         PreferenceCategory preferenceCategory = (PreferenceCategory)((List)preferenceCategoryList).get(i);
         IxbElement ixbPreferenceCategoryElement = (IxbElement)preferenceCategoryNameIxbElementMap.get(preferenceCategory.getName());
         ElementObjectPair objectPair = new ElementObjectPair(ixbPreferenceCategoryElement, preferenceCategory);
         elements.set(i, objectPair);
         this.populateStatusObjTypeInImportReport(ixbPreferenceCategoryElement, createdFromIxb, statusCreateSuccessful);
      }

      if (BACIXBHelper.isBAC(importer)) {
         this.updateModifystamp(elements, importer);
      }

      logger.info("ExpImpForPreferenceCategory.storeObjects() end.");
      return elements;
   }

   /**
    * Writes the status message, object type and summary code under the element's identity string.
    * The identity string uses the same selector as the conflict checks, so all entries share one
    * key.
    */
   private void populateStatusObjTypeInImportReport(IxbElement element, String importStatus, String importSummary) throws WTException {
      String selector = this.getSelectorForIdentityDelegate();
      String objType = this.getObjectType();
      String identityStringForObject = BACIXBHelper.getIdentityFromElement(element, selector);
      BACIXBHelper.setImportStatusInImportCache(identityStringForObject, importStatus);
      BACIXBHelper.setObjectTypeInImportCache(identityStringForObject, objType);
      BACIXBHelper.setImportSummaryInImportCache(identityStringForObject, importSummary);
   }

   /**
    * Name and display name are set only for new categories. Description and parent are applied on
    * every call.
    */
   private PreferenceCategory setAttributes(PreferenceCategory preferenceCategory, IxbElement element, boolean isNew) throws WTException {
      String name = element.getValue("name");
      String parentCategoryName = element.getValue("parentName");
      String nameResource = element.getValue("displayName");
      String descResource = element.getValue("description");
      if (logger.isDebugEnabled()) {
         logger.debug("Setting Preference category Attributes : name=" + name + ", parent=" + parentCategoryName + ", nameResource=" + nameResource + ", descriptionResource=" + descResource);
      }

      String resourceKey;
      String resourceBundleName;
      try {
         if (isNew) {
            preferenceCategory.setName(name);
            // The element value is split into a bundle name and a key and joined again with a
            // colon. For example, bundle "b" and key "k" give "b:k", bundle "b" alone gives "b",
            // and both empty give ":".
            resourceBundleName = AbstractPreference.resourceName(nameResource);
            resourceKey = AbstractPreference.resourceKey(nameResource);
            PreferenceIxbHelper.validateNameResource(resourceBundleName, resourceKey);
            if (resourceBundleName != null && !"".equals(resourceBundleName)) {
               if (resourceKey != null && !"".equals(resourceKey)) {
                  preferenceCategory.setDisplayName(resourceBundleName + ":" + resourceKey);
               } else {
                  preferenceCategory.setDisplayName(resourceBundleName);
               }
            } else if (resourceKey != null && !"".equals(resourceKey)) {
               preferenceCategory.setDisplayName(resourceKey);
            } else {
               preferenceCategory.setDisplayName(":");
            }
         }

         // When both the bundle and the key are empty, the short description is left as it was, so
         // an update keeps the existing value.
         resourceBundleName = AbstractPreference.resourceName(descResource);
         resourceKey = AbstractPreference.resourceKey(descResource);
         PreferenceIxbHelper.validateDescriptionResource(resourceBundleName, resourceKey);
         if (resourceBundleName != null && !"".equals(resourceBundleName)) {
            if (resourceKey != null && !"".equals(resourceKey)) {
               preferenceCategory.setShortDescription(resourceBundleName + ":" + resourceKey);
            } else {
               preferenceCategory.setShortDescription(resourceBundleName);
            }
         } else if (resourceKey != null && !"".equals(resourceKey)) {
            preferenceCategory.setShortDescription(resourceKey);
         }

         // The parent is looked up in stored categories by name. A missing or empty parentName
         // clears any existing parent.
         if (parentCategoryName != null && parentCategoryName.length() > 0) {
            preferenceCategory.setParentPreferenceCategory(PreferenceHelper.service.getPreferenceCategory(parentCategoryName));
         } else {
            preferenceCategory.setParentPreferenceCategory((PreferenceCategory)null);
         }

         return preferenceCategory;
      } catch (WTPropertyVetoException e) {
         // Property veto errors from the setters are rethrown wrapped in WTException.
         throw new WTException(e);
      }
   }

   public String getObjectType() throws WTException {
      // This type string is what setObjectTypeInImportCache and
      // populateStatusObjTypeInImportReport store in the import cache.
      return "Preference";
   }

   public String getSelectorForIdentityDelegate() throws WTException {
      return "PreferenceCategory";
   }

   // Applies the modify stamps carried in the imported BACInfo to the stored categories
   private void updateModifystamp(List<ElementObjectPair> elementObjectPairs, Importer importer) throws WTException {
      // Each element must carry BACInfo/modifyStamp. The stamp is set on the object and also
      // passed in the map, keyed by the category, to the modify call.
      int lth = elementObjectPairs == null ? 0 : elementObjectPairs.size();
      Map<PreferenceCategory, Timestamp> pcToTimestampMap = new HashMap();
      WTSet preferenceCategorySet = new WTHashSet();

      for(int i = 0; i < lth; ++i) {
         ElementObjectPair eop = (ElementObjectPair)elementObjectPairs.get(i);
         IxbElement e = eop.element;
         PreferenceCategory preferenceCategory = (PreferenceCategory)eop.object;
         String lastModified = e.getElement("BACInfo/modifyStamp").getValue();
         Timestamp timestamp = Timestamp.valueOf(lastModified);
         preferenceCategory.getPersistInfo().setModifyStamp(timestamp);
         pcToTimestampMap.put(preferenceCategory, timestamp);
         preferenceCategorySet.add(preferenceCategory);
      }

      // All stamp changes are written in one transaction. Setting trx to null after commit marks
      // success, so the finally block rolls back only when start, modify or commit throws.
      Transaction trx = new Transaction();

      try {
         trx.start();
         PersistenceServerHelper.modify(preferenceCategorySet, pcToTimestampMap);
         trx.commit();
         trx = null;
      } finally {
         if (trx != null) {
            trx.rollback();
         }

      }

   }
}
