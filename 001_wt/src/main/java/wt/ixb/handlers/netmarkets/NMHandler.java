package wt.ixb.handlers.netmarkets;

import java.util.HashMap;
import java.util.Map;

import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;

/**
 * The import handler of container templates: it keeps the object identifiers of the objects
 * made on import under the local ids the template gives them.
 */
public class NMHandler extends ApplicationImportHandlerTemplate {

   /**
    * Setting the same local id again replaces the earlier identifier.
    */
   private final Map<String, String> objectIdentifiers = new HashMap<String, String>();
   private String tmpId;

   public void setObjectIdentifier(String localId, String objectIdentifier) {
      objectIdentifiers.put(localId, objectIdentifier);
   }

   public String getObjectIdentifier(String localId) {
      // An unknown local id gives null.
      return objectIdentifiers.get(localId);
   }

   /** The local id of the object being imported. */
   public void setTmpId(String id) {
      // Holds a single value, overwritten by each object imported.
      tmpId = id;
   }

   public String getTmpId() {
      return tmpId;
   }
}
