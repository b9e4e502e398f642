package wt.ixb.publicforhandlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.ImportEvent;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.util.WTException;

/**
 * Base of the handlers that export the objects of a class to documents and import them back.
 * Export: a document with the handler's root tag, filled by exportAttributes. Import of an
 * element: find the object already there (findAmongExistingObjectsInternal) or createObject,
 * importObjectAttributes, storeObject, importObjectAttributesAfterStore, finalizeImportObject;
 * the new object is remembered under the element's old local id, and an ImportEvent is sent.
 */
public abstract class ClassExporterImporterTemplate implements ElementImporter {

   protected String getRootTag() {
      ExportableType t = getClass().getAnnotation(ExportableType.class);
      // Same fallback as for attribute handlers: an empty or absent rootTag gives the simple class
      // name.
      return t != null && t.rootTag().length() > 0 ? t.rootTag() : getClass().getSimpleName();
   }

   public int getImportPriority() throws WTException {
      return 0;
   }

   public int getAdditionalImportPriority(IxbElement element) throws WTException {
      return 0;
   }

   // ---- export

   public void prepareForExport(WTCollection objects, Exporter exporter) throws WTException {
   }

   public void exportObject(Object object, Exporter exporter) throws WTException {
      IxbDocument doc = IxbHelper.newIxbDocument();
      // The root element must exist before exportAttributes writes under it.
      doc.createRootElement(getRootTag());
      exportAttributes(object, doc, exporter);
      exporter.storeDocument(doc);
   }

   /**
    * Writes the object's attributes into its element. The handlers write them all, their local
    * id included (ExpImpForLocalIdAttr), so the template writes nothing.
    */
   protected void exportAttributes(Object object, IxbElement element, Exporter exporter) throws WTException {
   }

   /** The document form that exportObject calls; handlers override either form. */
   protected void exportAttributes(Object object, IxbDocument document, Exporter exporter) throws WTException {
      // The document itself is handed to the element form, so this cast needs it to implement
      // IxbElement as well.
      exportAttributes(object, (IxbElement) document, exporter);
   }

   // ---- import

   public void prepareForImport(List<IxbElement> elements, Importer importer) throws WTException {
   }

   public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException {
      _findAmongExistingObjects(elements, importer);
   }

   /** Finds the objects already there for the elements and remembers them in the importer. */
   protected List<IxbHndHelper.ElementObjectPair> _findAmongExistingObjects(List<IxbElement> elements, Importer importer)
         throws WTException {
      List<IxbHndHelper.ElementObjectPair> pairs = findAmongExistingObjectsInternal(elements, importer);
      // Only objects that were found are remembered, so importElement searches again for the rest.
      for (IxbHndHelper.ElementObjectPair pair : pairs)
         if (pair.object != null)
            importer.putExistingObject(pair.element, pair.object);
      return pairs;
   }

   /** The object already there for the element, remembered in the importer. */
   protected Object _findAmongExistingObjects(IxbElement element, Importer importer) throws WTException {
      Object o = findAmongExistingObjectsInternal(element, importer);
      if (o != null)
         importer.putExistingObject(element, o);
      return o;
   }

   /** The objects already there for the elements (see the one-element form). */
   protected List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elements,
         Importer importer) throws WTException {
      List<IxbHndHelper.ElementObjectPair> pairs = new ArrayList<IxbHndHelper.ElementObjectPair>();
      for (IxbElement e : elements)
         pairs.add(new IxbHndHelper.ElementObjectPair(e, findAmongExistingObjectsInternal(e, importer)));
      return pairs;
   }

   /** The object already there for the element: the one imported before under its local id. */
   protected Object findAmongExistingObjectsInternal(IxbElement element, Importer importer) throws WTException {
      String localId = element.getValue(IxbHndHelper.LOCAL_ID_TAG);
      // An element without a local id never matches an earlier object.
      return localId == null ? null : IxbHndHelper.getNewObjectByOldObjectId(localId, importer);
   }

   public Object importElement(IxbElement element, Importer importer) throws WTException {
      // When Importer runs the import, checkConflicts has already put the object found here.
      Object object = importer.getExistingObject(element);
      if (object == null) {
         List<IxbHndHelper.ElementObjectPair> found = findAmongExistingObjectsInternal(Collections.singletonList(element), importer);
         object = found.isEmpty() ? null : found.get(0).object;
      }
      // This is decided before createObject, so a created object counts as new and sends
      // NEW_OBJECTS.
      boolean isNew = object == null;
      if (isNew)
         object = createObject(element, importer);
      // createObject may return null, for example for a link with an ignored or missing end. In
      // that case nothing is stored, remembered or announced.
      if (object == null)
         return null;
      // Each step may return another object, and the next step works on the one returned.
      object = importObjectAttributes(object, element, importer);
      object = storeObject(object, element, importer);
      object = importObjectAttributesAfterStore(object, element, importer);
      object = finalizeImportObject(isNew, object, element, importer);
      // The object is remembered under its old local id only after it is stored, so later elements
      // that refer to it, such as links and admin objects, find the stored object.
      String localId = element.getValue(IxbHndHelper.LOCAL_ID_TAG);
      if (localId != null && object instanceof Persistable)
         importer.rememberNewObject(localId, (Persistable) object);
      if (object instanceof Persistable) {
         WTList imported = new WTArrayList();
         imported.add(object);
         // One event is sent per object; results that are not Persistable send none.
         ImportEvent.dispatch(isNew ? ImportEvent.NEW_OBJECTS : ImportEvent.UPDATED_OBJECTS, imported);
      }
      return object;
   }

   public Object createObject(IxbElement element, Importer importer) throws WTException {
      throw new WTException(getClass().getName() + " creates no objects of <" + element.getTag() + ">");
   }

   public Object importObjectAttributes(Object object, IxbElement element, Importer importer) throws WTException {
      return object;
   }

   public Object importObjectAttributesAfterStore(Object object, IxbElement element, Importer importer)
         throws WTException {
      return object;
   }

   public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> pairs,
         Importer importer) throws WTException {
      for (IxbHndHelper.ElementObjectPair pair : pairs)
         pair.object = importObjectAttributes(pair.object, pair.element, importer);
      return pairs;
   }

   public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(
         List<IxbHndHelper.ElementObjectPair> pairs, Importer importer) throws WTException {
      for (IxbHndHelper.ElementObjectPair pair : pairs)
         pair.object = importObjectAttributesAfterStore(pair.object, pair.element, importer);
      return pairs;
   }

   /** Saves the object: stores a new one, modifies one that is there. */
   public Object storeObject(Object object, IxbElement element, Importer importer) throws WTException {
      if (!(object instanceof Persistable))
         return object;
      Persistable p = (Persistable) object;
      // The object returned by store or modify replaces the one passed in.
      return PersistenceHelper.isPersistent(p) ? PersistenceHelper.manager.modify(p) : PersistenceHelper.manager.store(p);
   }

   /**
    * Gives a stored federatable object the identifier it was born with in the exporting system
    * (the element's ObjectID/ufid), unless an object here already holds that identifier.
    */
   protected void storeObjectsBirthUfid(Object object, IxbElement element, Importer importer) throws WTException {
      String image = element.getValue("ObjectID/ufid");
      if (image == null || !(object instanceof wt.ufid.Federatable))
         return;
      wt.ufid.Ufid ufid = wt.facade.ixb.IxbHndCommonHelper.getUfidOfUfidXmlImage(image);
      // This is skipped when an object here already corresponds to the ufid, so the ufid is not
      // given to a second object.
      if (!wt.ufid.FederatableServerHelper.service.hasCorrespondingObject(ufid))
         wt.ufid.FederatableServerHelper.service.assignAndStoreUfid((wt.ufid.Federatable) object, ufid);
   }

   public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> pairs, Importer importer) throws WTException {
      WTList list = new WTArrayList();
      for (IxbHndHelper.ElementObjectPair pair : pairs)
         if (pair.object instanceof Persistable)
            list.add(PersistenceHelper.manager.modify((Persistable) pair.object));
      return list;
   }

   public Object finalizeImportObject(boolean isNew, Object object, IxbElement element, Importer importer)
         throws WTException {
      return object;
   }

   public String getObjectDisplayID(IxbElement element, Importer importer) throws WTException {
      String id = element.getValue(IxbHndHelper.LOCAL_ID_TAG);
      // For example, tag Part with local id abc gives "Part abc"; without a local id, the result
      // is just "Part".
      return element.getTag() + (id == null ? "" : " " + id);
   }

   /** Forgets what the handler kept between the objects of one import or export. */
   public void reset() throws WTException {
   }
}
