package wt.fc.collections;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import wt.fc.QueryResult;
import wt.fc.WTReference;

/**
 * A WTSet backed by a LinkedHashMap from each member's key to its reference.
 */
public class WTHashSet extends AbstractWTCollection implements WTSet {

   static final long serialVersionUID = 1;

   private LinkedHashMap map;

   public WTHashSet() {
      this(16, CollectionsHelper.OBJECT_IDENTIFIER);
   }

   public WTHashSet(int initialCapacity) {
      this(initialCapacity, CollectionsHelper.OBJECT_IDENTIFIER);
   }

   public WTHashSet(int initialCapacity, int keyMask) {
      super(keyMask);
      // LinkedHashMap keeps the members in the order they were added. The capacity is at least 1.
      map = new LinkedHashMap(Math.max(initialCapacity, 1));
   }

   public WTHashSet(Collection c) {
      this(c, c instanceof WTCollection ? ((WTCollection) c).getKeyMask() : CollectionsHelper.OBJECT_IDENTIFIER);
   }

   public WTHashSet(Collection c, int keyMask) {
      this(getInitialCapacity(c.size()), keyMask);
      addFrom(c);
   }

   public WTHashSet(QueryResult qr) {
      this(getInitialCapacity(qr.size()), CollectionsHelper.OBJECT_IDENTIFIER);
      addFrom(qr);
   }

   /** The capacity a hash collection needs to hold the given number of members without growing. */
   public static int getInitialCapacity(int size) {
      // Example: size 12 gives 12 / 0.75 = 16, plus 1 = 17. Any size up to 11 gives the minimum of
      // 16.
      return Math.max((int) (size / 0.75f) + 1, 16);
   }

   Collection refs() {
      // The references in the order they were added.
      return map.values();
   }

   AbstractWTCollection newEmpty() {
      return new WTHashSet(16, keyMask);
   }

   public boolean add(Object obj) {
      checkWritable();
      WTReference ref = toReference(obj);
      Object key = CollectionsHelper.keyOf(ref);
      // The first reference for a key is kept; adding again gives false and does not replace it.
      if (map.containsKey(key))
         return false;
      map.put(key, ref);
      return true;
   }

   public boolean contains(Object obj) {
      // Null gives false rather than reaching toReference, which would throw.
      return obj != null && map.containsKey(CollectionsHelper.keyOf(toReference(obj)));
   }

   public boolean remove(Object obj) {
      checkWritable();
      // checkWritable comes before the null check, so a read-only set rejects even null.
      return obj != null && map.remove(CollectionsHelper.keyOf(toReference(obj))) != null;
   }

   /** The reference the set holds for the object (the one added first), or null. */
   public WTReference getReference(Object obj) {
      return obj == null ? null : (WTReference) map.get(CollectionsHelper.keyOf(toReference(obj)));
   }
}
