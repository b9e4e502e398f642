package wt.ixb.handlers.netmarkets;

import wt.facade.ixb.IxbElement;
import wt.fc.ReferenceFactory;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

/**
 * Finds the objects that imported template elements name: by the local id the import gave them,
 * or by object identifier.
 */
public class WfImportOrgUtils {

   /** The object made on this import for the local id in the element. */
   public static Object getObjectFromApplication(IxbElement localIdElement, Importer importer) throws WTException {
      // The element's own text is the local id.
      String localId = localIdElement.getValue();
      // The NMHandler's id mapping is tried first. Only when it has no OID for the id, or the
      // handler is of another type, does the lookup go to IxbHndHelper.
      if (importer.getApplicationImportHandler() instanceof NMHandler) {
         String oid = ((NMHandler) importer.getApplicationImportHandler()).getObjectIdentifier(localId);
         if (oid != null)
            return getObjectFromOID(oid);
      }
      return IxbHndHelper.getNewObjectByOldObjectId(localId, importer);
   }

   public static Object getObjectFromOID(String oid) throws WTException {
      // A null OID gives null without making a reference.
      return oid == null ? null : new ReferenceFactory().getReference(oid).getObject();
   }
}
