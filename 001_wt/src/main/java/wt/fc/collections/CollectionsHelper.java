package wt.fc.collections;

import java.util.Iterator;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.fcResource;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;

/**
 * Constants and static helpers of the WT collections, and the collections service.
 */
public class CollectionsHelper {

   private static final String RESOURCE = "wt.fc.fcResource";

   /** Key type: members keyed by their object identifier. */
   public static final int OBJECT_IDENTIFIER = 1;
   /** Key type: iterations keyed by their version foreign key (their branch). */
   public static final int VERSION_FOREIGN_KEY = 2;

   /** An empty set that cannot be changed. */
   public static final WTSet EMPTY_SET = unmodifiableWTSet(new WTHashSet(1));

   /** An empty collection that cannot be changed. */
   public static final WTCollection EMPTY_COLLECTION = unmodifiableWTCollection(new WTArrayList(1));

   /** An empty list that cannot be changed. */
   public static final WTList EMPTY_LIST = emptyWTList();

   /** An empty keyed map that cannot be changed. */
   public static final WTKeyedMap EMPTY_KEYED_MAP = unmodifiableWTKeyedMap(new WTKeyedHashMap(1));

   public static final CollectionsManager manager = ServiceFactory.getService(CollectionsManager.class);

   /**
    * The reference under which an object or reference is held in a collection of the given key
    * mask: iterations in a version-keyed collection get a VersionReference (also when given by an
    * ObjectReference), other objects, object identifiers and version references an ObjectReference,
    * and a version foreign key (a branch) its VersionReference.
    */
   static WTReference toReference(Object obj, int keyMask) {
      boolean versionKeyed = (keyMask & VERSION_FOREIGN_KEY) != 0 && (keyMask & OBJECT_IDENTIFIER) == 0;
      if (versionKeyed && obj instanceof ObjectReference && ((ObjectReference) obj).getReferencedClass() != null
            && Iterated.class.isAssignableFrom(((ObjectReference) obj).getReferencedClass()))
         obj = ((ObjectReference) obj).getObject();
      else if (!versionKeyed && obj instanceof WTReference && !(obj instanceof ObjectReference))
         obj = ((WTReference) obj).getObject();
      if (obj instanceof WTReference)
         return (WTReference) obj;
      if (!(obj instanceof Persistable) && !(obj instanceof ObjectIdentifier) && !(obj instanceof VersionForeignKey))
         throw new ClassCastException("Not a Persistable or WTReference: " + (obj == null ? null : obj.getClass().getName()));
      try {
         if (obj instanceof ObjectIdentifier)
            return ObjectReference.newObjectReference((ObjectIdentifier) obj);
         if (obj instanceof VersionForeignKey)
            return VersionReference.newVersionReference((VersionForeignKey) obj);
         if (versionKeyed && obj instanceof Iterated && wasStored((Persistable) obj))
            return VersionReference.newVersionReference((Iterated) obj);
         return ObjectReference.newObjectReference((Persistable) obj);
      }
      catch (WTException e) {
         throw new WTRuntimeException(e);
      }
   }

   /**
    * Whether the object is or was stored (it was deleted since): it has a create stamp. A copy not
    * stored yet has none, even when it still holds its source's identifier.
    */
   static boolean wasStored(Persistable obj) {
      return PersistenceHelper.isPersistent(obj) || PersistenceHelper.getCreateStamp(obj) != null;
   }

   /**
    * The key that identifies a reference in a collection. An object never stored is told apart by
    * identity.
    */
   static Object keyOf(WTReference ref) {
      Persistable held = ref instanceof ObjectReference ? ((ObjectReference) ref).getCurrentEffectiveObject() : null;
      if (ref.getKey() != null && (held == null || wasStored(held)))
         return ref.getKey();
      if (held != null)
         return new IdentityKey(held);
      return new IdentityKey(ref);
   }

   /**
    * @throws WTRuntimeException if a member is not an instance of the given class
    */
   public static void validate(WTCollection collection, Class theClass) {
      for (Iterator i = collection.classIterator(); i.hasNext();) {
         Class memberClass = (Class) i.next();
         if (memberClass == null || !theClass.isAssignableFrom(memberClass))
            throw new WTRuntimeException(new WTException(RESOURCE, fcResource.INVALID_COLLECTION_MEMBER, new Object[] { memberClass == null ? null : memberClass.getName(), theClass.getName() }));
      }
   }

   /** @return true if every member's object is held, so iterating the objects fetches nothing */
   public static boolean isInflated(WTCollection collection) {
      for (Iterator i = collection.referenceIterator(); i.hasNext();) {
         Object ref = i.next();
         if (!(ref instanceof ObjectReference) || ((ObjectReference) ref).getCurrentEffectiveObject() == null)
            return false;
      }
      return true;
   }

   /**
    * @return the concrete classes of theClass (or its subclasses) of which no member of the
    * collection is an instance: those that a query for the members can leave out
    */
   public static java.util.List getExcludedClasses(WTCollection collection, Class theClass) throws WTException {
      java.util.List present = new java.util.ArrayList();
      for (Iterator i = collection.classIterator(); i.hasNext();)
         present.add(i.next());
      java.util.List excluded = new java.util.ArrayList();
      for (Iterator i = wt.pds.DatabaseInfoUtilities.getValidSubClassInfos(theClass).iterator(); i.hasNext();) {
         Class candidate = ((wt.introspection.ClassInfo) i.next()).getBusinessClass();
         boolean used = false;
         for (Iterator p = present.iterator(); p.hasNext() && !used;) {
            Class memberClass = (Class) p.next();
            used = memberClass != null && candidate.isAssignableFrom(memberClass);
         }
         if (!used)
            excluded.add(candidate);
      }
      return excluded;
   }

   public static void inflate(WTKeyedMap map) throws WTException {
      manager.refresh(map);
   }

   public static void inflate(WTCollection collection) throws WTException {
      collection.inflate();
   }

   public static void inflate(WTCollection collection, RefreshSpec spec) throws WTException {
      manager.refresh(collection, spec);
   }

   /** Refreshes the keys of the map and, for a WTValuedMap, its values. */
   public static void inflate(WTKeyedMap map, RefreshSpec spec) throws WTException {
      manager.refresh(map, spec);
   }

   /** The members that are stored in the datastore; with inflate, their objects are fetched. */
   public static WTSet getPersistedSubSet(WTCollection collection, boolean inflate) throws WTException {
      WTHashSet result = new WTHashSet(16, collection.getKeyMask());
      for (Iterator i = collection.referenceIterator(); i.hasNext();) {
         WTReference ref = (WTReference) i.next();
         if (!(keyOf(ref) instanceof IdentityKey))
            result.add(ref);
      }
      if (inflate)
         result.inflate();
      return result;
   }

   /** The members that are not stored yet. */
   public static WTSet getNonPersistedSubSet(WTCollection collection, boolean inflate) throws WTException {
      WTHashSet result = new WTHashSet(16, collection.getKeyMask());
      for (Iterator i = collection.referenceIterator(); i.hasNext();) {
         WTReference ref = (WTReference) i.next();
         if (keyOf(ref) instanceof IdentityKey)
            result.add(ref);
      }
      return result;
   }

   public static WTList singletonWTList(Object obj) {
      WTArrayList list = new WTArrayList(1);
      list.add(obj);
      list.readOnly = true;
      return list;
   }

   private static WTList emptyWTList() {
      WTArrayList list = new WTArrayList(1);
      list.readOnly = true;
      return list;
   }

   /** A copy of the collection that cannot be changed. */
   public static WTCollection unmodifiableWTCollection(WTCollection collection) {
      WTArrayList copy = new WTArrayList(collection, collection.getKeyMask());
      copy.readOnly = true;
      return copy;
   }

   /** An unmodifiable set of the one object. */
   public static WTSet singletonWTSet(wt.fc.Persistable object) {
      WTHashSet set = new WTHashSet(1);
      set.add(object);
      return unmodifiableWTSet(set);
   }

   public static WTSet unmodifiableWTSet(WTSet set) {
      WTHashSet copy = new WTHashSet(set, set.getKeyMask());
      copy.readOnly = true;
      return copy;
   }

   public static WTKeyedMap unmodifiableWTKeyedMap(WTKeyedMap map) {
      WTKeyedHashMap copy = new WTKeyedHashMap(map);
      copy.readOnly = true;
      return copy;
   }

   public static WTValuedMap unmodifiableWTValuedMap(WTValuedMap map) {
      WTValuedHashMap copy = new WTValuedHashMap(map);
      copy.readOnly = true;
      return copy;
   }
}
