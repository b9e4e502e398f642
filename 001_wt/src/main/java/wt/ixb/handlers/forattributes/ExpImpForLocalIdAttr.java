package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

/**
 * Exports the local id (object identifier) of an object under ObjectID/localId; on import, the
 * object made for the element is remembered under that old id, so that links and references
 * to it find it.
 */
public class ExpImpForLocalIdAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      // Only a stored object has an identifier to write; a new, unsaved object adds no localId.
      if (object instanceof Persistable && PersistenceHelper.isPersistent(object))
         element.addValue(IxbHndHelper.LOCAL_ID_TAG, IxbHndHelper.getObjectIdImage((Persistable) object));
   }

   @Override
   public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
      String oldId = element.getValue(IxbHndHelper.LOCAL_ID_TAG);
      // Without a localId there is nothing to map; the object is returned unchanged either way.
      if (oldId != null && object instanceof Persistable)
         rememberNewObjectInfoForOldObjectId((Persistable) object, true, oldId, importer);
      return object;
   }

   /** Remembers the object made on this import under the id it had where it was exported. */
   public void rememberNewObjectInfoForOldObjectId(Persistable object, boolean localIdOnly, String oldObjectId,
         Importer importer) throws WTException {
      // localIdOnly is not read here; the key is the id string as exported.
      importer.rememberNewObject(oldObjectId, object);
   }
}
