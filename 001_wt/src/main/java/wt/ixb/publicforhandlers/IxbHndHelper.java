package wt.ixb.publicforhandlers;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.facade.ixb.IxbDocument;
import wt.fc.QueryResult;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

/**
 * Helpers for import/export handlers: calling attribute handlers, object ids and federation
 * identifiers (ufids) of exported objects, and the objects made on import for the old ids.
 */
public class IxbHndHelper {

   /** The element path of an object's local id (its object identifier where it was exported). */
   public static final String LOCAL_ID_TAG = "ObjectID/localId";

   /** An imported element and the object made or found for it. */
   public static class ElementObjectPair {
      public IxbElement element;
      public Object object;

      public ElementObjectPair(IxbElement element, Object object) {
         this.element = element;
         this.object = object;
      }
   }

   // ---- attribute handlers

   private static AttributeExporterImporterTemplate handler(AttributeExporterImporterManager m, String name)
         throws WTException {
      // The handler registered under the name must extend AttributeExporterImporterTemplate, or
      // the cast fails. It shares the manager's cache with the class handlers.
      return (AttributeExporterImporterTemplate) m.getHandler(name);
   }

   public static void exportAttribute(Class<?> handlerClass, Object object, IxbElement element, Exporter exporter)
         throws WTException {
      handler(exporter.attributeExporterImporterManager, handlerClass.getName()).exportAttribute(object, element, exporter);
   }

   public static void exportAttribute(String handlerName, Object object, IxbElement element, Exporter exporter)
         throws WTException {
      handler(exporter.attributeExporterImporterManager, handlerName).exportAttribute(object, element, exporter);
   }

   public static Object importAttribute(Class<?> handlerClass, Object object, IxbElement element, Importer importer)
         throws WTException {
      return handler(importer.attributeExporterImporterManager, handlerClass.getName()).importAttribute(object, element, importer);
   }

   public static void importAttributeBatch(Class<?> handlerClass, List<ElementObjectPair> pairs, Importer importer)
         throws WTException {
      importAttributeBatch(handlerClass.getName(), pairs, importer);
   }

   public static void importAttributeBatch(String handlerName, List<ElementObjectPair> pairs, Importer importer)
         throws WTException {
      // With no handler name, the call is logged and skipped, leaving the pairs' objects
      // unchanged.
      if (handlerName == null) {
         LogHelper.devLog("importAttributeBatch: no attribute handler registered");
         return;
      }
      handler(importer.attributeExporterImporterManager, handlerName).importAttributeBatch(pairs, importer);
   }

   public static void checkConflictForAttribute(Class<?> handlerClass, Object existing, IxbElement element,
         Importer importer) throws WTException {
      handler(importer.attributeExporterImporterManager, handlerClass.getName()).checkConflictForAttribute(existing, element, importer);
   }

   public static void checkConflictForAttributeBatch(Class<?> handlerClass, List<ElementObjectPair> pairs,
         Importer importer, ElementImporter caller) throws WTException {
      handler(importer.attributeExporterImporterManager, handlerClass.getName()).checkConflictForAttributeBatch(pairs, importer, caller);
   }

   public static void checkConflictForAttributeBatch(String handlerName, List<ElementObjectPair> pairs,
         Importer importer, ElementImporter caller) throws WTException {
      handler(importer.attributeExporterImporterManager, handlerName).checkConflictForAttributeBatch(pairs, importer, caller);
   }

   // ---- identities

   public static String getPathOfContainer(WTContainerRef containerRef) throws WTException {
      return containerRef == null ? null : WTContainerHelper.getPath(containerRef);
   }

   public static String getObjectIdImage(Persistable object) {
      // This image is what export writes for an object and what getNewObjectByOldObjectId is keyed
      // by on import. A null object gives null.
      return object == null ? null : PersistenceHelper.getObjectIdentifier(object).getStringValue();
   }

   public static String getDisplayIdentityForIxb(Object object) {
      // Persistent objects show as their simple class name followed by the object id; anything
      // else goes through String.valueOf, which gives "null" for null.
      if (object instanceof Persistable && PersistenceHelper.isPersistent(object))
         return object.getClass().getSimpleName() + " " + getObjectIdImage((Persistable) object);
      return String.valueOf(object);
   }

   /** The object made or found on this import for the local id it had where it was exported. */
   public static Persistable getNewObjectByOldObjectId(String oldObjectId, Importer importer) throws WTException {
      // Null when no object was remembered for the id on this importer.
      return importer.getNewObject(oldObjectId);
   }

   // ---- ufids

   public static String getUfidOfObject(Object object) throws WTException {
      // Objects that are not Federatable have no ufid.
      if (!(object instanceof Federatable))
         return null;
      return IxbHndCommonHelper.getUfidXmlImage(FederatableServerHelper.service.getUfid((Federatable) object));
   }

   public static String getUfidString(Federatable object, Exporter exporter) throws WTException {
      return getUfidOfObject(object);
   }

   public static Object getObjectOfUfid(String ufidImage) throws WTException {
      Ufid ufid = IxbHndCommonHelper.getUfidOfUfidXmlImage(ufidImage);
      // An image that yields no ufid gives null, as does a ufid with no corresponding object here.
      return ufid == null ? null : FederatableServerHelper.service.findCorrespondingObject(ufid);
   }

   public static Ufid getUfidOfUfidXmlImage(String ufidImage) throws WTException {
      return IxbHndCommonHelper.getUfidOfUfidXmlImage(ufidImage);
   }

   public static HashMap<String, Federatable> getObjectsOfUfids(Collection<String> ufidImages) throws WTException {
      HashMap<String, Federatable> map = new HashMap<String, Federatable>();
      // Images with no object map to null, and a repeated image keeps a single entry. The cast
      // needs the object found to be Federatable.
      for (String image : ufidImages)
         map.put(image, (Federatable) getObjectOfUfid(image));
      return map;
   }

   /** The ufid images of the objects, keyed by object. */
   public static WTKeyedHashMap getUfidsOfObjectsMap(WTCollection objects) throws WTException {
      WTKeyedHashMap ufids = FederatableServerHelper.service.getUfids(objects);
      WTKeyedHashMap images = new WTKeyedHashMap();
      for (Object o : ufids.entrySet()) {
         Map.Entry e = (Map.Entry) o;
         // Each ufid is turned into its XML image, the form that the elements carry.
         images.put(e.getKey(), IxbHndCommonHelper.getUfidXmlImage((Ufid) e.getValue()));
      }
      return images;
   }

   // ---- embedded objects

   /**
    * Registers objects exported inside others (key: the embedded object, value: its holder), so
    * that they are not exported again on their own.
    */
   public static void registerEmbeddedObjects(Exporter exporter, WTKeyedMap embedded) throws WTException {
      // There is one map per exporter, kept in its general context under EMBEDDED_OBJECTS and
      // created on the first call. LinkedHashMap keeps the registration order.
      Map<Object, Object> registered = (Map<Object, Object>) exporter.generalContext.get("EMBEDDED_OBJECTS");
      if (registered == null) {
         registered = new LinkedHashMap<Object, Object>();
         exporter.generalContext.put("EMBEDDED_OBJECTS", registered);
      }
      for (Object o : embedded.entrySet()) {
         Map.Entry e = (Map.Entry) o;
         // Registering the same embedded object again replaces its holder.
         registered.put(e.getKey(), e.getValue());
      }
   }

   public static Object getObjectOfUfid(String ufidImage, boolean mustExist) throws WTException {
      Object o = getObjectOfUfid(ufidImage);
      // With mustExist false, null stands for an unknown ufid.
      if (o == null && mustExist)
         throw new WTException("No object found for ufid " + ufidImage);
      return o;
   }

   /** Writes the master's ufid under masterUfid, for the version to be found again on import. */
   public static void addMasterUfidInfoToExport(Mastered master, IxbElement element, Exporter exporter)
         throws WTException {
      // A master that is not Federatable gives null here.
      element.addValue("masterUfid", getUfidOfObject(master));
   }

   /** The prefix that repository guids take on import (property wt.ixb.import.reposGuidPrefix). */
   public static String getReposGuidPrefixForImport() throws WTException {
      try {
         // The prefix is empty when the property is not set; a failure reading the properties
         // becomes a WTException.
         return WTProperties.getLocalProperties().getProperty("wt.ixb.import.reposGuidPrefix", "");
      }
      catch (java.io.IOException e) {
         throw new WTException(e);
      }
   }

   // ---- versions

   /**
    * The iteration of the master that the element names (versionInfo/versionId and
    * versionInfo/iterationId, as ExpImpForVersionAttr writes them); without them, the latest.
    */
   public static Iterated getMatchingVersionedObject(Mastered master, IxbElement element, Importer importer)
         throws WTException {
      if (master == null)
         return null;
      // A null element behaves like one without version data and so gives the latest iteration.
      String versionId = element == null ? null : element.getValue("versionInfo/versionId");
      String iterationId = element == null ? null : element.getValue("versionInfo/iterationId");
      Iterated latest = null;
      for (QueryResult qr = VersionControlHelper.service.allIterationsOf(master); qr.hasMoreElements();) {
         Iterated it = (Iterated) qr.nextElement();
         // The first iteration the query returns is the fallback used when no version is named.
         if (latest == null)
            latest = it;
         // iterationId counts only together with versionId; without it, the first iteration of
         // that version in query order matches. For example, versionId B with iterationId 2
         // matches only B.2.
         if (versionId != null && it instanceof Versioned
               && versionId.equals(VersionControlHelper.getVersionIdentifier((Versioned) it).getValue())
               && (iterationId == null || iterationId.equals(VersionControlHelper.getIterationIdentifier(it).getValue())))
            return it;
      }
      // A version that is named but not found gives null, not the latest iteration.
      return versionId == null ? latest : null;
   }

   /** For each master, the iterations matching its elements (only the elements that matched). */
   public static Map<Mastered, Map<IxbElement, Iterated>> getMatchingVersionedObject(
         Map<Mastered, List<IxbElement>> masters, Importer importer) throws WTException {
      Map<Mastered, Map<IxbElement, Iterated>> result = new LinkedHashMap<Mastered, Map<IxbElement, Iterated>>();
      for (Map.Entry<Mastered, List<IxbElement>> e : masters.entrySet()) {
         Map<IxbElement, Iterated> m = new LinkedHashMap<IxbElement, Iterated>();
         for (IxbElement el : e.getValue()) {
            Iterated it = getMatchingVersionedObject(e.getKey(), el, importer);
            // Elements with no match are left out, but every master keeps an entry, which may be
            // empty.
            if (it != null)
               m.put(el, it);
         }
         result.put(e.getKey(), m);
      }
      return result;
   }

   // ---- objects and containers

   /** The object of the class whose attribute has the value, or null. */
   public static Persistable getWTObject(Class<?> c, String attribute, String value) throws WTException {
      QuerySpec qs = new QuerySpec(c);
      // Index 0 points the condition at the single class the spec selects.
      qs.appendWhere(new SearchCondition(c, attribute, SearchCondition.EQUAL, value), new int[] { 0 });
      QueryResult qr = PersistenceHelper.manager.find(qs);
      // Only the first match is returned; the query sets no order among several matches.
      return qr.hasMoreElements() ? (Persistable) qr.nextElement() : null;
   }

   public static Folder getFolder(String path) throws WTException {
      return FolderHelper.service.getFolder(path);
   }

   /** The container the element names (objectContainerPath), else the import's target container. */
   public static WTContainerRef getContainerRefFromImporter(IxbElement element, Importer importer) throws WTException {
      String path = element == null ? null : element.getValue("objectContainerPath");
      // Without a path, the result is the importer's target container, which may be null.
      return importer.getContainerRefFromPath(path);
   }

   public static void exportContainerPathAttribute(Exporter exporter, IxbElement element, String tag, String path)
         throws WTException {
      // A null path writes no tag.
      if (path != null)
         element.addValue(tag, path);
   }

   /** Whether the exporting user may read the principal (else it is exported as secured information). */
   public static boolean hasAccess(WTPrincipalReference principal, Exporter exporter) throws WTException {
      // A null principal, or one that gives no object, counts as having no access.
      return principal != null && principal.getObject() != null
            && AccessControlHelper.manager.hasAccess(principal.getObject(), AccessPermission.READ);
   }

   /** Keeps an imported create or modify stamp for the object, for the persistence layer to write. */
   public static void addTimestampToTrxMap(Persistable object, String stamp, Object mapKey) throws WTException {
      // Null or empty stamps are skipped.
      if (stamp == null || stamp.length() == 0)
         return;
      Map<Persistable, Timestamp> map = (Map<Persistable, Timestamp>) Transaction.getInContext(mapKey, true, true);
      if (map == null) {
         // The map is made on the first stamp for this key and put into the transaction's shared
         // map so that later calls find it.
         map = new HashMap<Persistable, Timestamp>();
         Transaction.getSharedMap().put(mapKey, map);
      }
      // The stamp must be in Timestamp.valueOf form (yyyy-mm-dd hh:mm:ss[.f...]), or an
      // IllegalArgumentException is thrown. A later stamp for the same object replaces the earlier
      // one.
      map.put(object, Timestamp.valueOf(stamp));
   }

   // ---- links and admin objects

   /** The object at one end of a link, found by the local id under the role tag. */
   public static Persistable getEndOftheLink(IxbElement element, Importer importer, String roleTag, boolean mustExist,
         Object unused) throws WTException {
      String id = element.getValue(roleTag);
      // Falls back to the local id nested under the role tag; for role tag roleA, that is
      // roleA/ObjectID/localId.
      if (id == null)
         id = element.getValue(roleTag + "/" + LOCAL_ID_TAG);
      Persistable p = id == null ? null : getNewObjectByOldObjectId(id, importer);
      // With mustExist, the message shows a null id when neither tag is present.
      if (p == null && mustExist)
         throw new WTException("No object found for <" + roleTag + "> " + id);
      return p;
   }

   /** The ends found for the elements (elements whose end is not found are left out). */
   public static Map<IxbElement, Persistable> getEndOftheLink(List<IxbElement> elements, Importer importer,
         String roleTag, boolean mustExist, Object unused) throws WTException {
      Map<IxbElement, Persistable> m = new LinkedHashMap<IxbElement, Persistable>();
      for (IxbElement e : elements) {
         Persistable p = getEndOftheLink(e, importer, roleTag, mustExist, unused);
         // Ends that are not found are left out; with mustExist, the first missing end throws
         // instead.
         if (p != null)
            m.put(e, p);
      }
      return m;
   }

   /**
    * Finds administrative objects by the local id of their elements (imported before); the
    * elements not found so are added to notFound, for the caller to search by identity.
    */
   public static List<ElementObjectPair> findAdminObjects(List<IxbElement> elements, Importer importer,
         List<IxbElement> notFound, ElementImporter caller) throws WTException {
      List<ElementObjectPair> found = new ArrayList<ElementObjectPair>();
      for (IxbElement e : elements) {
         String id = e.getValue(LOCAL_ID_TAG);
         // Elements without a local id go to notFound as well.
         Persistable p = id == null ? null : getNewObjectByOldObjectId(id, importer);
         if (p != null)
            found.add(new ElementObjectPair(e, p));
         else if (notFound != null)
            notFound.add(e);
      }
      return found;
   }

   /** Notes, for the import report, how the object of the element was searched for. */
   public static void populateSearchMechObjTypeInImportReportCache(IxbElement element, String searchMechanism,
         ElementImporter caller) throws WTException {
      // The note is written onto the element itself, so it travels with the element to the report.
      element.addAttribute("searchMechanism", searchMechanism);
      LogHelper.devLog("Import report: <" + element.getTag() + "> searched by " + searchMechanism);
   }
}
