package wt.fc;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.fc.collections.WTCollection;
import wt.fc.manifest.Manifest;
import wt.pom.NewPersistedObjectListener;
import wt.pom.Transaction;
import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Server-side persistence helpers, and the server-side persistence service.
 */
public class PersistenceServerHelper {

   /** The server-side persistence service. */
   public static final PersistenceManagerSvr manager = ServiceFactory.getService(PersistenceManagerSvr.class);

   /**
    * Stores each object of the collection with the create and modify stamps the maps hold for
    * it; a null map, or no entry, leaves the stamp to the datastore.
    */
   public static void store(WTCollection objects, Map createStamps, Map modifyStamps) throws WTException {
      for (Iterator i = objects.persistableIterator(); i.hasNext();) {
         Persistable obj = (Persistable) i.next();
         Timestamp create = createStamps == null ? null : (Timestamp) createStamps.get(obj);
         Timestamp modify = modifyStamps == null ? null : (Timestamp) modifyStamps.get(obj);
         manager.store(obj, create, modify);
      }
   }

   /**
    * @return the manifest kept under the key in the current transaction's global map; it is
    * created there the first time (outside a transaction it is kept nowhere)
    */
   /** @return true if the object was inserted in the current transaction */
   /** Updates the stored rows of the objects (their modify stamps change). */
   public static void update(WTCollection objects) throws WTException {
      manager.update(objects);
   }

   public static boolean isPersistedInTransaction(ObjectIdentifier oid) throws WTException {
      Set persisted = NewPersistedObjectListener.getPersistedSet(false);
      return persisted != null && persisted.contains(oid);
   }

   public static Manifest getGlobalTransactionManifest(Object key) throws WTException {
      Map map = Transaction.getGlobalMap();
      Manifest manifest = map == null ? null : (Manifest) map.get(key);
      if (manifest == null) {
         manifest = new Manifest();
         if (map != null)
            map.put(key, manifest);
      }
      return manifest;
   }
}
