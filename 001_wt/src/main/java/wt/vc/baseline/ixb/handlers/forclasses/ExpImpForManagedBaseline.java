/*
 * Moves managed baselines into and out of the XML import/export framework. On export,
 * prepareForExport first caches the UFIDs of local baselines, then exportAttributes writes each
 * baseline's identity, its flags, the UFID of its top object, one UFID per member and the shared
 * attribute handlers. On import, the framework matches elements to existing baselines, by UFID
 * through the superclass and then by number, and checks conflicts. createObject,
 * importObjectAttributes and importObjectAttributesAfterStore then build the baseline and bring
 * its membership in line with the file. Static counters add up the time spent in each phase, but
 * only while isTestingPerformance is set.
 */
package wt.vc.baseline.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.ixb.handlers.forattributes.ExpImpForSecurityLabelsAttr;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.IdentityHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.ixb.handlers.forattributes.ExpImpForContainerPathAttr;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLifecycleAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTeamAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.logging.IxLoggingIfc;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.log4j.LogR;
import wt.part.WTPart;
import wt.pds.AbstractPersistableList;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.BaselineMember;
import wt.vc.baseline.Baselineable;
import wt.vc.baseline.ManagedBaseline;
import wt.vc.baseline.ManagedBaselineIdentity;

@ExportableType(handlerType = "Class", className = ManagedBaseline.class, generateCode = false, superClass = ClassExporterImporterTemplate.class, rootTag = "ManagedBaseline")
public class ExpImpForManagedBaseline extends _ExpImpForManagedBaseline {
   /**
    * Goes to the server log; ixLogger also reports warnings to the import/export log, so the user
    * running the job sees them.
    */
   private static final Logger logger = LogR.getLogger(ExpImpForManagedBaseline.class.getName());
   /**
    * Its value is the same bundle name that warn passes literally to WTMessage.
    */
   private static final String RESOURCE = "wt.vc.baseline.ixb.handlers.forclasses.ixbManagedBaselineResource";
   /**
    * Maps each local baseline to its UFID string. setCacheForExport replaces it for every export
    * batch, and exportAttributes reads it to fill describedBy. A baseline that is not in the map
    * yields a null value.
    */
   protected WTKeyedHashMap ufidFromObjectCache = new WTKeyedHashMap();
   /**
    * The performance counters are static, so all handler instances and threads add to the same
    * totals. They grow only while isTestingPerformance is true and return to zero only through
    * resetPerformance.
    */
   private static long performanceCheckConflictsTime = 0L;
   private static long performanceCreateObjectTime = 0L;
   private static long performanceExportAttributesTime = 0L;
   private static long performanceGetImportPriorityTime = 0L;
   private static long performanceImportObjectAttributesTime = 0L;
   private static long performanceImportObjectAttributesAfterStoreTime = 0L;
   private static long performancePrepareForExportTime = 0L;
   private static IxLoggingIfc ixLogger = LogHelper.getLogger(ExpImpForManagedBaseline.class);
   /**
    * The mutable static flag that turns on time accounting in every timed method.
    */
   public static boolean isTestingPerformance;

   public ExpImpForManagedBaseline() {
   }

   protected String getRootTag() {
      return "ManagedBaseline";
   }

   /**
    * Builds a label for messages from the element's tag, number and name. For example, tag
    * ManagedBaseline, number B-1 and name Rel give "ManagedBaseline: B-1 ( Rel ) ".
    */
   public String getObjectDisplayID(IxbElement element, Importer importer) throws WTException {
      String tag = element.getTag();
      String name = element.getValue("name");
      String number = element.getValue("number");
      return tag + ": " + number + " ( " + name + " ) ";
   }

   /**
    * Adds a second matching pass to the one the superclass does. Any element still without an
    * existing object is matched to a local baseline that has the same number.
    */
   protected List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elements, Importer importer) throws WTException {
      String[] numbers = null;
      List pairs = super.findAmongExistingObjectsInternal(elements, importer);
      // The map is keyed by number. If two unmatched elements share a number, the later one
      // replaces the earlier, which then stays unmatched.
      HashMap unmatchedByNumber = new HashMap();
      Iterator pairIterator = pairs.iterator();

      while(pairIterator.hasNext()) {
         IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair)pairIterator.next();
         if (pair.object == null) {
            // Only pairs the superclass could not resolve are taken, so a match it made is never
            // overwritten.
            unmatchedByNumber.put(pair.element.getValue("number"), pair);
         }
      }

      if (!unmatchedByNumber.isEmpty()) {
         Object[] keys = unmatchedByNumber.keySet().toArray();
         numbers = Arrays.copyOf(keys, keys.length, String[].class);
         if (logger.isDebugEnabled()) {
            logger.debug("Searching for local Managed Baselines with Number values matching 'to be imported' Managed Baselines.");
         }

         // Turns access checks off so that baselines the user cannot read still count as
         // conflicts. The finally block puts back the previous setting even if the query fails.
         boolean wasAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

         try {
            QuerySpec spec = new QuerySpec(ManagedBaseline.class);
            // A single query fetches every local baseline whose number is among the collected
            // numbers, rather than one query per element.
            spec.appendWhere(new SearchCondition(ManagedBaseline.class, "number", numbers, true), new int[]{0});
            QueryResult result = PersistenceHelper.manager.find((StatementSpec)spec);
            if (logger.isDebugEnabled()) {
               logger.debug("Found " + result.size() + " local Managed Baselines with Number values matching 'to be imported' Managed Baselines.");
            }

            while(result.hasMoreElements()) {
               ManagedBaseline baseline = (ManagedBaseline)result.nextElement();
               String number = baseline.getNumber();
               IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair)unmatchedByNumber.get(number);
               // Writing into the pair changes the same object that sits in the returned list, so
               // the caller sees the match without any rebuilding. If several local baselines
               // share a number, the last one returned wins.
               pair.object = baseline;
               if (logger.isDebugEnabled()) {
                  logger.debug("Managed Baseline with Number " + number + " conflicts with a 'to be imported' Managed Baseline that has the same Number.");
               }
            }
         } finally {
            SessionServerHelper.manager.setAccessEnforced(wasAccessEnforced);
         }
      }

      return pairs;
   }

   /**
    * Writes the baseline's own fields first, then one BaselineMembers/ufid value per member, then
    * the values from the shared attribute handlers.
    */
   public void exportAttributes(Object object, IxbDocument document, Exporter exporter) throws WTException {
      long startTime = System.currentTimeMillis();
      logger.trace("Begin exportAttributes");
      ManagedBaseline baseline = (ManagedBaseline)object;
      if (logger.isDebugEnabled()) {
         logger.debug("name=" + baseline.getName());
         logger.debug("number=" + baseline.getNumber());
         logger.debug("description=" + baseline.getDescription());
         logger.debug("dirty=" + baseline.isDirty());
         logger.debug("strict=" + baseline.isStrict());
      }

      // Reads the UFID from the cache filled in prepareForExport. This relies on that method
      // having run for the same batch.
      document.addValue("describedBy/ObjectReference/ufid", (String)this.ufidFromObjectCache.get(baseline));
      document.addValue("name", baseline.getName());
      document.addValue("number", baseline.getNumber());
      document.addValue("description", baseline.getDescription());
      document.addValue("dirty", baseline.isDirty());
      document.addValue("strict", baseline.isStrict());
      String topObjectUfid;
      if (baseline.getTopObject() == null) {
         // A baseline with no top object is written as an empty string. importObjectAttributes
         // reads an empty value back as "no top object".
         topObjectUfid = "";
      } else {
         topObjectUfid = IxbHndHelper.getUfidString((Federatable)baseline.getTopObject(), exporter);
      }

      if (logger.isDebugEnabled()) {
         logger.debug("topObjectReference=" + topObjectUfid);
      }

      document.addValue("topObject", topObjectUfid);
      Collection memberUfids = this.getBaselineMemberUfids(baseline);
      Iterator memberIterator = memberUfids.iterator();

      while(memberIterator.hasNext()) {
         String memberUfid = (String)memberIterator.next();
         // Uses a repeated path, one value per member. getUfids reads these back as an enumeration
         // on import.
         document.addValue("BaselineMembers/ufid", memberUfid);
      }

      // The profile point wraps only the handler calls. If closing it fails while another error is
      // already on its way out, the close error is added to that error as suppressed, so the first
      // failure is the one reported.
      ProfilePoint profilePoint = ProfilePoint.profileActivity("ProfActivity_ExpImpForManagedBaseline_exportAttributes");
      Throwable primaryError = null;

      try {
         IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, baseline, document, exporter);
         IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, baseline, document, exporter);
         IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, baseline, document, exporter);
         IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, baseline, document, exporter);
         IxbHndHelper.exportAttribute(ExpImpForDomainFolderAttr.class, baseline, document, exporter);
         IxbHndHelper.exportAttribute(ExpImpForLifecycleAttr.class, baseline, document, exporter);
         IxbHndHelper.exportAttribute(ExpImpForSecurityLabelsAttr.class, baseline, document, exporter);
         IxbHndHelper.exportAttribute(ExpImpForTeamAttr.class, baseline, document, exporter);
         IxbHndHelper.exportAttribute(ExpImpForContainerPathAttr.class, baseline, document, exporter);
      } catch (Throwable t) {
         primaryError = t;
         throw t;
      } finally {
         if (profilePoint != null) {
            if (primaryError != null) {
               try {
                  profilePoint.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               profilePoint.close();
            }
         }

      }

      logger.trace("End exportAttributes");
      if (isTestingPerformance) {
         performanceExportAttributesTime += System.currentTimeMillis() - startTime;
      }

   }

   /**
    * Prints each nonzero phase total. It then splits totalTime into the time counted here and the
    * rest. For example, totalTime 1000 with counters summing to 300 gives "Our time = 300" and
    * "Other time = 700".
    */
   public static void printPerformance(long totalTime) {
      print("Check Conflicts time = ", performanceCheckConflictsTime);
      print("Create Object time = ", performanceCreateObjectTime);
      print("Export Attributes time = ", performanceExportAttributesTime);
      print("Get Import Priority time = ", performanceGetImportPriorityTime);
      print("Import Object Attributes time = ", performanceImportObjectAttributesTime);
      print("Import Object Attributes After Store time = ", performanceImportObjectAttributesAfterStoreTime);
      print("Prepare For Exports time = ", performancePrepareForExportTime);
      long otherTime = totalTime - performanceCheckConflictsTime - performanceCreateObjectTime - performanceExportAttributesTime - performanceGetImportPriorityTime - performanceImportObjectAttributesTime - performanceImportObjectAttributesAfterStoreTime - performancePrepareForExportTime;
      System.out.println("Our time = " + (totalTime - otherTime));
      System.out.println("Other time = " + otherTime);
   }

   /**
    * Skips phases that recorded nothing, so untimed phases leave no line in the output.
    */
   private static void print(String label, long time) {
      if (time != 0L) {
         System.out.println(label + time);
      }

   }

   /**
    * Sets every static counter back to zero. It does not change isTestingPerformance.
    */
   public static void resetPerformance() {
      performanceCheckConflictsTime = 0L;
      performanceCreateObjectTime = 0L;
      performanceExportAttributesTime = 0L;
      performanceGetImportPriorityTime = 0L;
      performanceImportObjectAttributesTime = 0L;
      performanceImportObjectAttributesAfterStoreTime = 0L;
      performancePrepareForExportTime = 0L;
   }

   /**
    * Gets the element–object pairs, which for this handler include the number matching, then lets
    * each attribute handler check the whole batch.
    */
   public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException {
      long startTime = System.currentTimeMillis();
      logger.trace("Begin checkConflicts");
      List pairs = this._findAmongExistingObjects(elements, importer);
      ProfilePoint profilePoint = ProfilePoint.profileActivity("ProfActivity_ExpImpForManagedBaseline_checkConflicts");
      Throwable primaryError = null;

      try {
         IxbHndHelper.checkConflictForAttributeBatch(ExpImpForIBAAttr.class, pairs, importer, this);
         IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTypeDefinitionAttr.class, pairs, importer, this);
         IxbHndHelper.checkConflictForAttributeBatch(ExpImpForLocalIdAttr.class, pairs, importer, this);
         IxbHndHelper.checkConflictForAttributeBatch(ExpImpForUfidAttr.class, pairs, importer, this);
         IxbHndHelper.checkConflictForAttributeBatch(ExpImpForDomainFolderAttr.class, pairs, importer, this);
         IxbHndHelper.checkConflictForAttributeBatch(ExpImpForLifecycleAttr.class, pairs, importer, this);
         IxbHndHelper.checkConflictForAttributeBatch(ExpImpForSecurityLabelsAttr.class, pairs, importer, this);
         IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTeamAttr.class, pairs, importer, this);
         IxbHndHelper.checkConflictForAttributeBatch(ExpImpForContainerPathAttr.class, pairs, importer, this);
      } catch (Throwable t) {
         primaryError = t;
         throw t;
      } finally {
         if (profilePoint != null) {
            if (primaryError != null) {
               try {
                  profilePoint.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               profilePoint.close();
            }
         }

      }

      logger.trace("End checkConflicts");
      if (isTestingPerformance) {
         performanceCheckConflictsTime += System.currentTimeMillis() - startTime;
      }

   }

   /**
    * Copies the element's values onto the new or matched baseline before it is stored. It returns
    * whatever object the last attribute handler in the chain returns.
    */
   public Object importObjectAttributes(Object object, IxbElement element, Importer importer) throws WTException {
      long startTime = System.currentTimeMillis();
      logger.trace("Begin importObjectAttributes");
      if (logger.isDebugEnabled()) {
         logger.debug("name import = " + element.getBooleanValue("name"));
         logger.debug("number import = " + element.getBooleanValue("number"));
         logger.debug("description import = " + element.getBooleanValue("description"));
         logger.debug("strict import = " + element.getBooleanValue("strict"));
         logger.debug("dirty import = " + element.getBooleanValue("dirty"));
         logger.debug("top object import = " + element.getBooleanValue("topObject"));
      }

      ManagedBaseline baseline = (ManagedBaseline)object;

      try {
         // A stored baseline can change its name or number only through an identity change. A
         // baseline that is not yet stored takes the values directly. The equals calls here expect
         // name and number to be present in the element.
         if (PersistenceHelper.isPersistent(baseline)) {
            String name = element.getValue("name");
            String number = element.getValue("number");
            if (!name.equals(baseline.getName()) || !number.equals(baseline.getNumber())) {
               ManagedBaselineIdentity identity = ManagedBaselineIdentity.newManagedBaselineIdentity(baseline);
               identity.setName(name);
               identity.setNumber(number);
               // changeIdentity hands back the object to keep using, so the later setters act on
               // that returned baseline.
               baseline = (ManagedBaseline)IdentityHelper.service.changeIdentity(baseline, identity);
            }
         } else {
            baseline.setName(element.getValue("name"));
            baseline.setNumber(element.getValue("number"));
         }

         if (logger.isDebugEnabled()) {
            logger.debug("strict import = " + element.getBooleanValue("strict"));
            logger.debug("dirty import = " + element.getBooleanValue("dirty"));
            logger.debug("strict existing before = " + baseline.isStrict());
            logger.debug("dirty existing before = " + baseline.isDirty());
         }

         baseline.setDescription(element.getValue("description"));
         baseline.setDirty(element.getBooleanValue("dirty"));
         baseline.setStrict(element.getBooleanValue("strict"));
         if (logger.isDebugEnabled()) {
            logger.debug("strict existing after = " + baseline.isStrict());
            logger.debug("dirty existing after = " + baseline.isDirty());
         }

         String topObjectUfid = element.getValue("topObject");
         Baselineable topObject;
         // A missing or empty topObject clears the top object. Otherwise it is looked up by UFID;
         // if nothing is found, the lookup result, which may be null, is still set.
         if (topObjectUfid != null && !topObjectUfid.isEmpty()) {
            topObject = (Baselineable)IxbHndHelper.getObjectOfUfid(topObjectUfid);
            if (logger.isDebugEnabled()) {
               logger.debug("import topObjectUfid = " + topObjectUfid);
               if (topObject != null) {
                  logger.debug("Begin importObjectAttributes topObject=" + ((WTPart)topObject).getNumber());
               } else {
                  logger.debug("Could not find top object");
               }
            }
         } else {
            topObject = null;
         }

         baseline.setTopObject(topObject);
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }

      Object result = null;
      ProfilePoint profilePoint = ProfilePoint.profileActivity("ProfActivity_ExpImpForManagedBaseline_importObjectAttributes");
      Throwable primaryError = null;

      try {
         result = IxbHndHelper.importAttribute(ExpImpForUfidAttr.class, baseline, element, importer);
         // Lifecycle is imported here only when the importer is not set to do it after store. The
         // flag recorded here tells later steps that this has already happened.
         // importObjectAttributesAfterStore covers the other case.
         if (!importer.isImportLifeCycleAfterStore()) {
            result = IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, result, element, importer);
            importer.setLifeCycleAlreadyImported(true);
         }

         result = IxbHndHelper.importAttribute(ExpImpForDomainFolderAttr.class, result, element, importer);
         result = IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, result, element, importer);
         result = IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, result, element, importer);
         result = IxbHndHelper.importAttribute(ExpImpForSecurityLabelsAttr.class, result, element, importer);
         result = IxbHndHelper.importAttribute(ExpImpForContainerPathAttr.class, result, element, importer);
         // Timestamps from the file's FederationInfo are put in the transaction map under the
         // create and modify keys, so the stored rows can keep those dates. Each timestamp is
         // optional.
         IxbElement federationInfo = element.getElement("ObjectID/FederationInfo");
         if (federationInfo != null) {
            IxbElement persistInfo = federationInfo.getElement("additionalPersistInfo");
            if (persistInfo != null) {
               String createStamp = persistInfo.getValue("createStamp");
               String modifyStamp = persistInfo.getValue("modifyStamp");
               if (createStamp != null) {
                  logger.debug("createStamp import = " + createStamp);
                  IxbHndHelper.addTimestampToTrxMap(baseline, createStamp, AbstractPersistableList.CREATE_STAMP_MAP_KEY);
               }

               if (modifyStamp != null) {
                  logger.debug("modifyStamp import = " + modifyStamp);
                  IxbHndHelper.addTimestampToTrxMap(baseline, modifyStamp, AbstractPersistableList.MODIFY_STAMP_MAP_KEY);
               }
            }
         }
      } catch (Throwable t) {
         primaryError = t;
         throw t;
      } finally {
         if (profilePoint != null) {
            if (primaryError != null) {
               try {
                  profilePoint.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               profilePoint.close();
            }
         }

      }

      logger.trace("End importObjectAttributes");
      if (isTestingPerformance) {
         performanceImportObjectAttributesTime += System.currentTimeMillis() - startTime;
      }

      return result;
   }

   /**
    * Brings the stored baseline's members into line with the UFID list in the element, then
    * imports the attributes that need a stored object.
    */
   public Object importObjectAttributesAfterStore(Object object, IxbElement element, Importer importer) throws WTException {
      long startTime = System.currentTimeMillis();
      logger.trace("Begin importObjectAttributesAfterStore");
      ManagedBaseline baseline = (ManagedBaseline)object;
      // Members are compared by UFID string. For example, existing A→u1 and B→u2 with imported u2
      // and u3 remove A, keep B and add u3.
      Collection importedUfids = this.getUfids(element, "BaselineMembers/ufid");
      WTSet membersToRemove = new WTHashSet();
      WTKeyedHashMap existingMemberUfids = this.getBaselineMembersToUfidsMap(baseline);
      Iterator entryIterator = existingMemberUfids.entrySet().iterator();

      // Members present on both sides are kept; existing members absent from the import are removed.
      while(entryIterator.hasNext()) {
         WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)entryIterator.next();
         if (importedUfids.contains(entry.getValue())) {
            // Kept UFIDs are taken out of the imported list, so that only new ones reach
            // addBaselineMembers. An empty list from getUfids is never changed here, because
            // remove runs only on a value it contains.
            importedUfids.remove(entry.getValue());
         } else {
            membersToRemove.add(entry.getKey());
         }
      }

      // Puts the baseline in a transaction-scoped set while members are removed and added. The set
      // is created and placed in the current transaction's local map on first use, so later calls
      // in the same transaction share it. The baseline is taken out again once membership is
      // updated.
      Set preservedBaselines = (Set)Transaction.getInContext("preserveBaselineModifyStamp", false, false);
      if (preservedBaselines == null) {
         preservedBaselines = new HashSet();
         Transaction.getCurrentTransaction().getLocalMap().put("preserveBaselineModifyStamp", preservedBaselines);
      }

      preservedBaselines.add(baseline);
      if (!membersToRemove.isEmpty()) {
         BaselineHelper.service.removeFromBaseline(membersToRemove, baseline);
      }

      this.addBaselineMembers(baseline, importedUfids);
      preservedBaselines.remove(baseline);
      ProfilePoint profilePoint = ProfilePoint.profileActivity("ProfActivity_ExpImpForManagedBaseline_importObjectAttributesAfterStore");
      Throwable primaryError = null;

      try {
         // Runs the lifecycle import only in the after-store mode, the mirror of the check in
         // importObjectAttributes.
         if (importer.isImportLifeCycleAfterStore()) {
            object = IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, object, element, importer);
         }

         object = IxbHndHelper.importAttribute(ExpImpForTeamAttr.class, object, element, importer);
         object = IxbHndHelper.importAttribute(ExpImpForLocalIdAttr.class, object, element, importer);
         // Records the birth UFID after the local ID has been imported. It uses the object
         // returned by the handler chain.
         this.storeObjectsBirthUfid(object, element, importer);
      } catch (Throwable t) {
         primaryError = t;
         throw t;
      } finally {
         if (profilePoint != null) {
            if (primaryError != null) {
               try {
                  profilePoint.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               profilePoint.close();
            }
         }

      }

      if (logger.isDebugEnabled()) {
         logger.debug("importObjectAttributes ob=" + object);
         // The cast and the objectContainerPath element are needed only for debug output.
         logger.debug("objectContainerPath=" + element.getElement("objectContainerPath").getValue());
         logger.debug("container=" + ((ManagedBaseline)object).getContainerName());
      }

      logger.trace("End importObjectAttributesAfterStore");
      if (isTestingPerformance) {
         performanceImportObjectAttributesAfterStoreTime += System.currentTimeMillis() - startTime;
      }

      return object;
   }

   /**
    * Resolves the UFIDs to objects and adds those the user can read to the baseline. A UFID that
    * does not resolve, or an object without read access, causes a warning rather than a failure.
    */
   private void addBaselineMembers(ManagedBaseline baseline, Collection<String> ufids) throws WTException {
      if (!ufids.isEmpty()) {
         int noAccessCount = 0;
         // Resolution runs with access checks off, so unreadable objects still resolve. Read
         // access is then checked one object at a time below.
         boolean wasAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

         Map objectsOfUfids;
         try {
            objectsOfUfids = IxbHndCommonHelper.getObjectsOfUfids(ufids);
         } finally {
            SessionServerHelper.manager.setAccessEnforced(wasAccessEnforced);
         }

         // A size mismatch means some UFIDs did not resolve. removeAll leaves only those
         // unresolved UFIDs in the caller's collection, and a single warning is logged per
         // baseline, however many are missing.
         if (ufids.size() != objectsOfUfids.keySet().size()) {
            ufids.removeAll(objectsOfUfids.keySet());
            this.warn("NON_EXISTENT_BASELINE_MEMBER", IxbHndHelper.getDisplayIdentityForIxb(baseline));
         }

         WTCollection membersToAdd = new WTHashSet(objectsOfUfids.values());
         Iterator entryIterator = objectsOfUfids.entrySet().iterator();

         while(entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            // Objects without READ permission are dropped from the set to add. They are counted so
            // that only one warning is issued.
            if (!this.hasAccess((Federatable)entry.getValue())) {
               ++noAccessCount;
               membersToAdd.remove((Persistable)entry.getValue());
            }
         }

         if (noAccessCount > 0) {
            this.warn("NO_ACCESS_TO_BASELINE_MEMBER", IxbHndHelper.getDisplayIdentityForIxb(baseline));
         }

         // The service is called only if something is left to add, so a baseline whose new members
         // were all missing or unreadable is left unchanged.
         if (membersToAdd.size() > 0) {
            BaselineHelper.service.addToBaseline(membersToAdd, baseline);
         }
      }

   }

   /**
    * Formats the message for the key from the resource bundle with the given display identities as
    * arguments, and logs it to both loggers.
    */
   private void warn(String key, String... args) throws WTException {
      String message = (new WTMessage("wt.vc.baseline.ixb.handlers.forclasses.ixbManagedBaselineResource", key, args)).getLocalizedMessage();
      logger.warn(message);
      ixLogger.warn(message);
   }

   private boolean hasAccess(Federatable federatable) throws WTException {
      return AccessControlHelper.manager.hasAccess(federatable, AccessPermission.READ);
   }

   /**
    * Returns the fixed priority 80. The trace output logs the same literal value.
    */
   public int getImportPriority() throws WTException {
      long startTime = System.currentTimeMillis();
      if (logger.isTraceEnabled()) {
         logger.trace("Begin getImportPriority IxbHndHelper.IMPORT_PRIORITY_LINK");
         logger.trace(80);
         logger.trace("End getImportPriority");
      }

      if (isTestingPerformance) {
         performanceGetImportPriorityTime += System.currentTimeMillis() - startTime;
      }

      return 80;
   }

   /**
    * Returns a new, unstored baseline with nothing set. importObjectAttributes fills it in.
    */
   public Object createObject(IxbElement element, Importer importer) throws WTException {
      long startTime = System.currentTimeMillis();
      logger.trace("Begin createObject");
      ManagedBaseline baseline = ManagedBaseline.newManagedBaseline();
      logger.debug(baseline);
      logger.trace("End createObject");
      if (isTestingPerformance) {
         performanceCreateObjectTime += System.currentTimeMillis() - startTime;
      }

      return baseline;
   }

   /**
    * Turns member references into UFIDs in one service call, then converts each UFID to the string
    * form written in the XML.
    */
   private Collection<String> getBaselineMemberUfids(ManagedBaseline baseline) throws WTException {
      WTCollection references = this.getBaselineableObjectReferences(baseline);
      WTKeyedHashMap ufidMap = FederatableServerHelper.service.getUfids(references, false);
      Collection ufidImages = new ArrayList(ufidMap.values().size());
      Iterator ufidIterator = ufidMap.values().iterator();

      while(ufidIterator.hasNext()) {
         Ufid ufid = (Ufid)ufidIterator.next();
         ufidImages.add(IxbHndCommonHelper.getUfidXmlImage(ufid));
      }

      return ufidImages;
   }

   /**
    * Reads the membership links directly, selecting only the member side's id and class name.
    * Members are therefore never loaded as full objects.
    */
   private WTCollection getBaselineableObjectReferences(ManagedBaseline baseline) throws WTException {
      QuerySpec spec = new QuerySpec();
      spec.addClassList(BaselineMember.class, false);
      spec.appendSelectAttribute("roleBObjectRef.key.id", 0, false);
      spec.appendSelectAttribute("roleBObjectRef.key.classname", 0, false);
      // The two conditions match the link's role A on both the baseline's id and its class name,
      // so an id shared with another class does not match.
      spec.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", "=", baseline.getPersistInfo().getObjectIdentifier().getId()), new int[]{0});
      spec.appendAnd();
      spec.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.classname", "=", baseline.getPersistInfo().getObjectIdentifier().getClassname()), new int[]{0});
      QueryResult result = PersistenceHelper.manager.find((StatementSpec)spec);
      WTCollection references = new WTArrayList(result.size());

      while(result.hasMoreElements()) {
         Object row = result.nextElement();
         if (row instanceof Object[]) {
            Object[] columns = (Object[])row;
            // The column positions follow the order of the select attributes above: 0 is the
            // numeric id, returned as a BigDecimal, and 1 is the class name.
            ObjectReference reference = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier((String)columns[1], ((BigDecimal)columns[0]).longValue()));
            // Only members whose class is Federatable are kept, since only those have UFIDs to
            // export or compare.
            if (Federatable.class.isAssignableFrom(reference.getReferencedClass())) {
               references.add(reference);
            }
         }
      }

      return references;
   }

   /**
    * Builds a map from each federatable member reference to its UFID.
    * importObjectAttributesAfterStore compares this map with the imported list.
    */
   private WTKeyedHashMap getBaselineMembersToUfidsMap(ManagedBaseline baseline) throws WTException {
      return IxbHndCommonHelper.getUfidsOfObjectsMap(this.federatables(baseline, (WTList)this.getBaselineableObjectReferences(baseline)));
   }

   /**
    * Keeps the members that are Federatable and logs a warning naming the baseline and the member
    * for each one that is not.
    */
   private WTList federatables(ManagedBaseline baseline, WTList members) throws WTException {
      WTList federatableMembers = new WTArrayList(members.size());
      Iterator memberIterator = members.iterator();

      while(memberIterator.hasNext()) {
         Object member = memberIterator.next();
         if (this.isFederatable(member)) {
            federatableMembers.add(member);
         } else {
            Object candidate = member;
            if (member instanceof ObjectReference) {
               ObjectReference reference = (ObjectReference)candidate;

               try {
                  reference.getObject();
               } catch (WTRuntimeException e) {
                  e.printStackTrace();
               }
            }

            this.warn("NON_FEDERATABLE_BASELINE_MEMBER", IxbHndHelper.getDisplayIdentityForIxb(baseline), IxbHndHelper.getDisplayIdentityForIxb(member));
         }
      }

      return federatableMembers;
   }

   /**
    * For a reference, only the referenced class is checked, so the object does not need to be
    * loaded. Anything else is checked by its runtime class.
    */
   private boolean isFederatable(Object object) {
      Object candidate = object;
      if (object instanceof ObjectReference) {
         ObjectReference reference = (ObjectReference)candidate;
         return Federatable.class.isAssignableFrom(reference.getReferencedClass());
      } else {
         return Federatable.class.isAssignableFrom(candidate.getClass());
      }
   }

   /**
    * Returns a mutable list of the values when there are any, or an immutable empty list. The path
    * argument is not read; the member path is fixed.
    */
   private Collection<String> getUfids(IxbElement element, String path) throws WTException {
      Enumeration values = element.getValues("BaselineMembers/ufid");
      if (values != null && values.hasMoreElements()) {
         return Collections.list(values);
      } else {
         return Collections.emptyList();
      }
   }

   /**
    * The superclass runs first. Only the time spent filling this handler's cache is counted, and
    * only for the ManagedBaseline members of the batch.
    */
   public void prepareForExport(WTCollection objects, Exporter exporter) throws WTException {
      super.prepareForExport(objects, exporter);
      long startTime = System.currentTimeMillis();
      this.setCacheForExport(objects.subCollection(ManagedBaseline.class), exporter);
      if (isTestingPerformance) {
         performancePrepareForExportTime += System.currentTimeMillis() - startTime;
      }

   }

   /**
    * Only baselines with no federatable info go into the lookup. The result replaces, and does not
    * merge with, the cache from any earlier batch.
    */
   protected void setCacheForExport(WTCollection objects, Exporter exporter) throws WTException {
      WTArrayList localBaselines = new WTArrayList();
      Iterator iterator = objects.persistableIterator();

      while(iterator.hasNext()) {
         ManagedBaseline baseline = (ManagedBaseline)iterator.next();
         if (baseline.getFederatableInfo() == null) {
            localBaselines.add(baseline);
         }
      }

      this.ufidFromObjectCache = IxbHndHelper.getUfidsOfObjectsMap(localBaselines);
   }

}
