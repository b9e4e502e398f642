/*
 * Keeps a map whose keys and values are both persistent-object references, so each entry gives its
 * key and value as object, reference or query key. Values pass through toValue, and newEntry
 * builds ValuedEntry instances. connectAllEntries rebuilds the entries around a collection's
 * references, and wtValues copies the non-null values into a new list.
 */
package wt.fc.collections;

import java.util.Iterator;
import java.util.Map;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;

/**
 * A WTValuedMap backed like WTKeyedHashMap; each value is held as a reference.
 */
public class WTValuedHashMap extends WTKeyedHashMap implements WTValuedMap {

   static final long serialVersionUID = 1;

   /**
    * Mask that toValue uses to turn values into references; it is set once, in the main
    * constructor, and is never 0.
    */
   private final int valueMask;

   public WTValuedHashMap() {
      this(16, CollectionsHelper.OBJECT_IDENTIFIER, CollectionsHelper.OBJECT_IDENTIFIER);
   }

   public WTValuedHashMap(int initialCapacity) {
      this(initialCapacity, CollectionsHelper.OBJECT_IDENTIFIER, CollectionsHelper.OBJECT_IDENTIFIER);
   }

   /** A copy of the map, keyed by the given masks. */
   public WTValuedHashMap(Map map, int keyMask, int valueMask) {
      this(getInitialCapacity(map.size()), keyMask, valueMask);
      putAll(map);
   }

   /** Keys and values both keyed by the mask. */
   public WTValuedHashMap(int initialCapacity, int mask) {
      this(initialCapacity, mask, mask);
   }

   public WTValuedHashMap(int initialCapacity, int keyMask, int valueMask) {
      super(initialCapacity, keyMask);
      // A value mask of 0 falls back to OBJECT_IDENTIFIER; the key mask goes to the superclass as
      // given.
      this.valueMask = valueMask == 0 ? CollectionsHelper.OBJECT_IDENTIFIER : valueMask;
   }

   public WTValuedHashMap(Map map) {
      // The masks come from the source when it is a keyed or valued map; a plain HashMap gives
      // OBJECT_IDENTIFIER for both.
      this(getInitialCapacity(map.size()), map instanceof WTKeyedMap ? ((WTKeyedMap) map).getKeyMask() : CollectionsHelper.OBJECT_IDENTIFIER,
            map instanceof WTValuedMap ? ((WTValuedMap) map).getValueMask() : CollectionsHelper.OBJECT_IDENTIFIER);
      putAll(map);
   }

   /** An entry whose value is a reference. */
   class ValuedEntry extends KeyedEntry implements WTValuedMap.WTValuedEntry {

      static final long serialVersionUID = 1;

      ValuedEntry(WTReference keyRef, Object value) {
         super(keyRef, value);
      }

      public Persistable getValueAsPersistable() {
         return value == null ? null : ((WTReference) value).getObject();
      }

      public WTReference getValueAsReference() {
         return (WTReference) value;
      }

      public QueryKey getValueAsQueryKey() {
         return value == null ? null : ((WTReference) value).getKey();
      }
   }

   KeyedEntry newEntry(WTReference keyRef, Object value) {
      return new ValuedEntry(keyRef, value);
   }

   Object toValue(Object value) {
      // A null value stays null; any other value becomes a reference under the value mask.
      return value == null ? null : CollectionsHelper.toReference(value, valueMask);
   }

   public Persistable getPersistable(Object key) {
      Object value = get(key);
      return value == null ? null : ((WTReference) value).getObject();
   }

   public QueryKey getQueryKey(Object key) {
      Object value = get(key);
      return value == null ? null : ((WTReference) value).getKey();
   }

   public WTReference getReference(Object key) {
      return (WTReference) get(key);
   }

   /**
    * Makes the map share the references the collection holds: a key or value reference for the
    * same object as one of the collection's is replaced by the collection's.
    */
   public void connectAllEntries(WTCollection collection) {
      // Indexes the collection's references by identity key; when two share a key, the later one
      // wins.
      java.util.Map shared = new java.util.HashMap();
      for (Iterator i = collection.referenceIterator(); i.hasNext();) {
         WTReference ref = (WTReference) i.next();
         shared.put(CollectionsHelper.keyOf(ref), ref);
      }
      // The entries are copied out before clear, since values() is a live view that clear would
      // empty. Each entry is then rebuilt with the collection's key and value references where
      // they match, and keeps its own otherwise.
      java.util.List keyed = new java.util.ArrayList(entries.values());
      entries.clear();
      for (Iterator i = keyed.iterator(); i.hasNext();) {
         KeyedEntry entry = (KeyedEntry) i.next();
         WTReference key = (WTReference) shared.get(CollectionsHelper.keyOf(entry.keyRef));
         Object value = entry.value == null ? null : shared.get(CollectionsHelper.keyOf((WTReference) entry.value));
         KeyedEntry connected = newEntry(key == null ? entry.keyRef : key, value == null ? entry.value : value);
         // Reinserted under the identity key of the reference it now uses, which equals the key it
         // had before.
         entries.put(CollectionsHelper.keyOf(connected.keyRef), connected);
      }
   }

   public WTCollection wtValues() {
      WTArrayList values = new WTArrayList(size(), valueMask);
      for (Iterator i = entries.values().iterator(); i.hasNext();) {
         Object value = ((KeyedEntry) i.next()).value;
         // Null values are skipped, so the list can be shorter than size(). The list is new, so
         // changing it leaves the map unchanged.
         if (value != null)
            values.add(value);
      }
      return values;
   }

   /** The values' references, as a WTCollection. */
   public WTCollection values() {
      return wtValues();
   }

   public int getValueMask() {
      return valueMask;
   }
}
