/*
 * Maps persistent keys to values. Each key is turned into a reference under the map's key mask,
 * and its identity comes from CollectionsHelper.keyOf, so an object, its reference and its
 * identifier reach the same entry. A LinkedHashMap of entries keeps insertion order. Each entry
 * holds the first reference given for its key and the current value. Changes through put, the
 * entries, the entry iterator and the key view all pass checkWritable. wtKeySet is a live view,
 * while values() is a copy. Key references can be deflated when the map is serialized.
 */
package wt.fc.collections;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.util.WTException;

/**
 * A WTKeyedMap backed by a LinkedHashMap from each key's identity (its query key, or the object
 * itself when it is not stored yet) to an entry holding the key's reference and the value.
 */
public class WTKeyedHashMap extends AbstractMap implements WTKeyedMap, Serializable {

   static final long serialVersionUID = 1;

   /**
    * Maps each key's identity to its KeyedEntry; the key's reference is stored inside the entry.
    */
   protected final LinkedHashMap entries;
   protected final int keyMask;
   /**
    * Set by CollectionsHelper.unmodifiableWTKeyedMap after the copy is filled; checkWritable reads
    * it before every change.
    */
   protected boolean readOnly;
   /**
    * When set, writeObject calls deflate on the map's own ObjectReference keys before writing
    * them.
    */
   private boolean deflatedOnSerialization;

   public WTKeyedHashMap() {
      this(16, CollectionsHelper.OBJECT_IDENTIFIER);
   }

   public WTKeyedHashMap(int initialCapacity) {
      this(initialCapacity, CollectionsHelper.OBJECT_IDENTIFIER);
   }

   public WTKeyedHashMap(int initialCapacity, int keyMask) {
      // The capacity is at least 1. A key mask of 0 falls back to OBJECT_IDENTIFIER, so key
      // conversion always has a key type.
      this.entries = new LinkedHashMap(Math.max(initialCapacity, 1));
      this.keyMask = keyMask == 0 ? CollectionsHelper.OBJECT_IDENTIFIER : keyMask;
   }

   public WTKeyedHashMap(Map map) {
      // For example, 12 entries give max(12 / 0.75 + 1, 16), which is max(17, 16) = 17.
      this(getInitialCapacity(map.size()), map instanceof WTKeyedMap ? ((WTKeyedMap) map).getKeyMask() : CollectionsHelper.OBJECT_IDENTIFIER);
      // AbstractMap.putAll calls put for each entry, so every key is converted here; readOnly is
      // still false at this point.
      putAll(map);
   }

   public static int getInitialCapacity(int size) {
      return WTHashSet.getInitialCapacity(size);
   }

   /** An entry of the map: the key's reference and the value. */
   class KeyedEntry implements WTKeyedMap.WTEntry, Serializable {

      static final long serialVersionUID = 1;

      /**
       * Final: a later put for the same key only replaces the value, and the first reference
       * stays.
       */
      final WTReference keyRef;
      Object value;

      KeyedEntry(WTReference keyRef, Object value) {
         this.keyRef = keyRef;
         this.value = value;
      }

      public Object getKey() {
         return keyRef;
      }

      public Object getValue() {
         return value;
      }

      /**
       * Writing through an entry from entrySet keeps both the read-only rule and the toValue
       * conversion.
       */
      public Object setValue(Object newValue) {
         checkWritable();
         Object old = value;
         value = toValue(newValue);
         return old;
      }

      public Persistable getKeyAsPersistable() {
         return keyRef.getObject();
      }

      public WTReference getKeyAsReference() {
         return keyRef;
      }

      public QueryKey getKeyAsQueryKey() {
         return keyRef.getKey();
      }

      public String toString() {
         return keyRef + "=" + value;
      }

      public boolean equals(Object o) {
         if (!(o instanceof Map.Entry))
            return false;
         Map.Entry e = (Map.Entry) o;
         Object k = e.getKey();
         Object v = e.getValue();
         // Follows the Map.Entry contract, comparing the key reference with the other entry's key;
         // hashCode is computed to match.
         return (keyRef == null ? k == null : keyRef.equals(k)) && (value == null ? v == null : value.equals(v));
      }

      public int hashCode() {
         return (keyRef == null ? 0 : keyRef.hashCode()) ^ (value == null ? 0 : value.hashCode());
      }
   }

   /**
    * Hooks used by put; for example, this class stores values exactly as they are given.
    */
   KeyedEntry newEntry(WTReference keyRef, Object value) {
      return new KeyedEntry(keyRef, value);
   }

   /** The form in which a value is held; values are held as given. */
   Object toValue(Object value) {
      return value;
   }

   void checkWritable() {
      if (readOnly)
         throw new UnsupportedOperationException("unmodifiable map");
   }

   Object keyOf(Object key) {
      // The same conversion that put uses, so a lookup reaches the entry put made.
      return CollectionsHelper.keyOf(CollectionsHelper.toReference(key, keyMask));
   }

   public Object put(Object key, Object value) {
      checkWritable();
      WTReference ref = CollectionsHelper.toReference(key, keyMask);
      Object k = CollectionsHelper.keyOf(ref);
      // For an existing key, the old value is returned and the first reference is kept.
      KeyedEntry entry = (KeyedEntry) entries.get(k);
      if (entry != null)
         return entry.setValue(value);
      // A new key goes last in iteration order. The null returned looks the same as an old null
      // value.
      entries.put(k, newEntry(ref, toValue(value)));
      return null;
   }

   public Object get(Object key) {
      // Returns early because toReference throws ClassCastException for null.
      if (key == null)
         return null;
      KeyedEntry entry = (KeyedEntry) entries.get(keyOf(key));
      return entry == null ? null : entry.value;
   }

   public boolean containsKey(Object key) {
      return key != null && entries.containsKey(keyOf(key));
   }

   public Object remove(Object key) {
      checkWritable();
      // checkWritable runs first, so a read-only map throws even for a null key.
      if (key == null)
         return null;
      KeyedEntry entry = (KeyedEntry) entries.remove(keyOf(key));
      return entry == null ? null : entry.value;
   }

   public void clear() {
      checkWritable();
      entries.clear();
   }

   public int size() {
      return entries.size();
   }

   /**
    * Puts a query row: its first column as key, its second as value; a row of (class name, id,
    * class name, id) as the reference of the key and the identifier of the value (its reference
    * in a valued map).
    */
   public void addElement(Object queryRow) throws wt.util.WTException {
      Object[] row = (Object[]) queryRow;
      // A row of (class name, id, class name, id) is told apart from a plain row by a String in
      // the first column and a Number in the second. For example, ("A", 7, "B", 9) maps the
      // reference of A 7 to the identifier B 9. A null third column gives a null value.
      if (row.length == 4 && row[0] instanceof String && row[1] instanceof Number) {
         put(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier((String) row[0], ((Number) row[1]).longValue())),
               row[2] == null ? null : ObjectIdentifier.newObjectIdentifier((String) row[2], ((Number) row[3]).longValue()));
         return;
      }
      // A plain row uses its first two columns; a row with one column puts a null value.
      put(row[0], row.length > 1 ? row[1] : null);
   }

   public Set entrySet() {
      return new AbstractSet() {
         public Iterator iterator() {
            // Gives the entries themselves, so setValue on one of them writes into the map.
            final Iterator i = entries.values().iterator();
            return new Iterator() {
               public boolean hasNext() {
                  return i.hasNext();
               }

               public Object next() {
                  return i.next();
               }

               public void remove() {
                  checkWritable();
                  i.remove();
               }
            };
         }

         public int size() {
            return entries.size();
         }
      };
   }

   /** The keys' references, as a WTSet. */
   public Set keySet() {
      return wtKeySet();
   }

   /** The keys, as a WTSet backed by the map: removing a key removes its entry. */
   public WTSet wtKeySet() {
      // Each call makes a new view that reads the map's entries directly.
      return new KeySetView();
   }

   /** The keys of the map, as a WTSet view; keys are added through put only. */
   class KeySetView extends AbstractWTCollection implements WTSet {

      static final long serialVersionUID = 1;

      KeySetView() {
         // The view uses the map's key mask, so its key conversions match the map's. It copies the
         // read-only flag as it stands when the view is made.
         super(WTKeyedHashMap.this.keyMask);
         readOnly = WTKeyedHashMap.this.readOnly;
      }

      Collection refs() {
         return new java.util.AbstractCollection() {
            public Iterator iterator() {
               final Iterator i = entries.values().iterator();
               return new Iterator() {
                  public boolean hasNext() {
                     return i.hasNext();
                  }

                  public Object next() {
                     // Yields the key references in the map's order.
                     return ((KeyedEntry) i.next()).keyRef;
                  }

                  public void remove() {
                     checkWritable();
                     i.remove();
                  }
               };
            }

            public int size() {
               return entries.size();
            }
         };
      }

      AbstractWTCollection newEmpty() {
         return new WTHashSet(16, keyMask);
      }

      public boolean add(Object obj) {
         throw new UnsupportedOperationException("keys are added to the map by put");
      }

      public boolean contains(Object obj) {
         // Delegates to containsKey, so a null argument gives false.
         return containsKey(obj);
      }

      public boolean remove(Object obj) {
         // Removes through the map, so the whole entry goes and the read-only rule still holds.
         return obj != null && WTKeyedHashMap.this.remove(obj) != null;
      }

      public void clear() {
         WTKeyedHashMap.this.clear();
      }
   }

   public Collection values() {
      // A snapshot list: changes to it are not written back to the map.
      Collection values = new java.util.ArrayList(entries.size());
      for (Iterator i = entries.values().iterator(); i.hasNext();)
         values.add(((KeyedEntry) i.next()).value);
      return values;
   }

   public int getKeyMask() {
      return keyMask;
   }

   public boolean isEnabled(int keyType) {
      // A bit test: for example, a mask of 3 enables both OBJECT_IDENTIFIER (1) and
      // VERSION_FOREIGN_KEY (2).
      return (keyMask & keyType) != 0;
   }

   public void setDeflatedOnSerialization(boolean deflate) {
      this.deflatedOnSerialization = deflate;
   }

   public void inflate() throws WTException {
      // Only key references are touched; values are left as they are.
      for (Iterator i = entries.values().iterator(); i.hasNext();)
         ((KeyedEntry) i.next()).keyRef.getObject();
   }

   private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
      if (deflatedOnSerialization) {
         for (Iterator i = entries.values().iterator(); i.hasNext();) {
            KeyedEntry entry = (KeyedEntry) i.next();
            if (entry.keyRef instanceof wt.fc.ObjectReference)
               ((wt.fc.ObjectReference) entry.keyRef).deflate();
         }
      }
      // Writes the entries, the key mask, the read-only flag and the deflation flag.
      out.defaultWriteObject();
   }
}
