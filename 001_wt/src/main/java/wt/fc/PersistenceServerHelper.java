package wt.fc;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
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
         // Stamps are looked up with the object itself as the map key.
         Timestamp create = createStamps == null ? null : (Timestamp) createStamps.get(obj);
         Timestamp modify = modifyStamps == null ? null : (Timestamp) modifyStamps.get(obj);
         // One store call per object, in the collection's iteration order.
         manager.store(obj, create, modify);
      }
   }

   /**
    * @return the manifest kept under the key in the current transaction's global map; it is
    * created there the first time (outside a transaction it is kept nowhere)
    */
   /** @return true if the object was inserted in the current transaction */
   /**
    * Updates the stored rows of the objects with the modify stamps the map holds for them; an
    * object with no entry gets a new stamp.
    */
   public static void modify(WTCollection objects, Map modifyStamps) throws WTException {
      for (Iterator i = objects.persistableIterator(); i.hasNext();) {
         Persistable obj = (Persistable) i.next();
         // With a stamp, it is set on the object before the update, and the update is told to keep
         // it (false); with none, true lets the update set a new stamp.
         Timestamp modify = modifyStamps == null ? null : (Timestamp) modifyStamps.get(obj);
         if (modify != null)
            obj.getPersistInfo().setModifyStamp(modify);
         manager.update(obj, modify == null);
      }
   }

   /** Updates the stored rows of the objects (their modify stamps change). */
   public static void update(WTCollection objects) throws WTException {
      manager.update(objects);
   }

   public static boolean isPersistedInTransaction(ObjectIdentifier oid) throws WTException {
      // No recorded set means the object was not inserted in this transaction.
      Set persisted = NewPersistedObjectListener.getPersistedSet(false);
      return persisted != null && persisted.contains(oid);
   }

   public static Manifest getGlobalTransactionManifest(Object key) throws WTException {
      // Outside a transaction the map is null, so each call gets a new Manifest and changes to it
      // are not shared between calls.
      Map map = Transaction.getGlobalMap();
      Manifest manifest = map == null ? null : (Manifest) map.get(key);
      if (manifest == null) {
         manifest = new Manifest();
         if (map != null)
            map.put(key, manifest);
      }
      return manifest;
   }

   /** expand(objects, role, linkClass, false): the links. */
   public static WTKeyedMap expand(WTCollection objects, String role, Class linkClass) throws WTException {
      return expand(objects, role, linkClass, false);
   }

   /**
    * Navigates the links of the class from each object to the objects in the role, without access
    * checks.
    *
    * @return a map from each object that has links, keyed by the reference the links hold to it, to
    * a WTList of its links (or of the objects in the role, when onlyOtherSide); null when no object
    * has links
    */
   public static WTKeyedMap expand(WTCollection objects, String role, Class linkClass, boolean onlyOtherSide) throws WTException {
      // The sources play the role other than role: with role B, they sit in role A and the key is
      // read from roleA.
      boolean sourceIsA = !WTIntrospector.getLinkInfo(linkClass).isRoleA(role);
      WTKeyedMap result = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(objects.size()));
      for (Iterator i = objects.persistableIterator(); i.hasNext();) {
         // Links are always fetched (false), because the key comes from the link; the other side
         // is taken from the link below when onlyOtherSide.
         QueryResult links = manager.expand((Persistable) i.next(), role, linkClass, false);
         while (links.hasMoreElements()) {
            Object row = links.nextElement();
            // A row may be an Object[] with the link first.
            BinaryLink link = (BinaryLink) (row instanceof Object[] ? ((Object[]) row)[0] : row);
            WTReference key = sourceIsA ? link.getRoleAObjectRef() : link.getRoleBObjectRef();
            WTList list = (WTList) result.get(key);
            if (list == null) {
               list = new WTArrayList();
               result.put(key, list);
            }
            list.add(onlyOtherSide ? link.getObject(role) : link);
         }
      }
      // Null instead of an empty map; copyLinks takes null as no links.
      return result.isEmpty() ? null : result;
   }

   /**
    * The copy-link map (original link to its copy) of links copied with one role moved: for each
    * index, the stored links of the class of copies[i] between sources[i], playing the role that
    * roleIdents[i] names ("roleAObject" or "roleBObject"), and targets[i], each mapped to copies[i].
    */
   public static WTValuedMap buildCopyLinkMap(WTList copies, WTList sources, List roleIdents, WTList targets) throws WTException {
      WTValuedMap map = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(copies.size()));
      // sources, roleIdents and targets need at least as many entries as copies, since all are
      // indexed by the same i.
      for (int i = 0; i < copies.size(); i++) {
         Persistable copy = copies.getPersistable(i);
         LinkInfo info = WTIntrospector.getLinkInfo(copy.getClass());
         // Any ident other than "roleAObject" selects role B.
         String role = "roleAObject".equals(roleIdents.get(i)) ? info.getRoleA().getName() : info.getRoleB().getName();
         QueryResult links = PersistenceHelper.manager.find(copy.getClass(), PersistenceHelper.getObjectIdentifier(sources.getPersistable(i)),
               role, PersistenceHelper.getObjectIdentifier(targets.getPersistable(i)));
         while (links.hasMoreElements()) {
            Object row = links.nextElement();
            // Several found links may map to the same copy.
            map.put(row instanceof Object[] ? ((Object[]) row)[0] : row, copy);
         }
      }
      return map;
   }

   /**
    * Copies links onto copies of the objects they join: for each object of linksByObject (a map
    * from an object to a WTList of its links, as expand gives; null for none), each link is copied
    * with the role set to the object's copy in copies (a map from the object to its copy), and the
    * copies are stored.
    *
    * @return the stored link copies
    */
   public static WTCollection copyLinks(WTKeyedMap linksByObject, String role, WTKeyedMap copies) throws WTException {
      WTArrayList linkCopies = new WTArrayList();
      if (linksByObject == null)
         return linkCopies;
      for (Iterator i = linksByObject.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = (Map.Entry) i.next();
         // The copies map may hold a reference or the object; an object without a copy is skipped
         // with its links.
         Object target = copies.get(entry.getKey());
         if (target instanceof WTReference)
            target = ((WTReference) target).getObject();
         if (target == null)
            continue;
         for (Iterator l = ((WTList) entry.getValue()).persistableIterator(); l.hasNext();) {
            BinaryLink copy = (BinaryLink) new wt.pds.PersistenceCloner((BinaryLink) l.next()).getClone();
            // A new PersistInfo so the clone does not carry the original's persistence state into
            // the store.
            copy.setPersistInfo(new PersistInfo());
            copy.setRoleObject(target, role);
            linkCopies.add(copy);
         }
      }
      // Nothing is stored when no link was copied; an empty list is returned.
      if (!linkCopies.isEmpty())
         PersistenceHelper.manager.store(linkCopies);
      return linkCopies;
   }
}
