package wt.fc;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares the objects and references built while reading one query result: an object or
 * reference read twice is given back as the first instance.
 */
public class ObjectTable {

   private final Map<ObjectIdentifier, Persistable> objects = new HashMap<ObjectIdentifier, Persistable>();
   private final Map<QueryKey, ObjectReference> references = new HashMap<QueryKey, ObjectReference>();

   /** Keeps the object under its object identifier. */
   public void put(Persistable obj) {
      ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(obj);
      // An object without an identifier is not kept.
      if (oid != null)
         objects.put(oid, obj);
   }

   public Persistable get(ObjectIdentifier oid) {
      return objects.get(oid);
   }

   /**
    * @return the identifiers of the objects kept, for a query that reads them in full (their
    *         rows are put back here); null when none is kept
    */
   public wt.pds.OidArray getOidArray() {
      // Null tells the caller that there is nothing to read.
      if (objects.isEmpty())
         return null;
      return new wt.pds.ObjectVectorOidArray(new ObjectVector(new java.util.Vector(objects.values())), 1);
   }

   /** Forgets the objects and references kept. */
   public void clear() {
      objects.clear();
      references.clear();
   }

   /** @return the reference kept for the same key, or the given one, which is then kept */
   public ObjectReference getRef(ObjectReference ref) {
      QueryKey key = ref.getKey();
      // An empty reference (no class name in its key) refers to nothing and is not shared
      if (key == null || key.getClassname() == null)
         return ref;
      ObjectReference shared = references.get(key);
      // A reference of another class under the same key replaces the kept one. Lookups that
      // alternate between classes therefore keep replacing each other.
      if (shared == null || shared.getClass() != ref.getClass()) {
         references.put(key, ref);
         shared = ref;
      }
      return shared;
   }
}
