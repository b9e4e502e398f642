package wt.fc.collections;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;

/**
 * A WTKeyedMap whose values are persistent objects too, held as references. get() gives the
 * value's reference, getPersistable() the value object.
 */
public interface WTValuedMap extends WTKeyedMap {

   /** An entry whose key and value are both references. */
   public interface WTValuedEntry extends WTKeyedMap.WTEntry {

      public Persistable getValueAsPersistable();

      public WTReference getValueAsReference();

      public QueryKey getValueAsQueryKey();
   }

   /**
    * The value object, or null when the key is absent or maps to null.
    */
   public Persistable getPersistable(Object key);

   /** The query key of the value of the key, or null if the key has none. */
   public QueryKey getQueryKey(Object key);

   /** The reference of the value of the key. */
   public WTReference getReference(Object key);

   /** The values, as a WTCollection. */
   public WTCollection wtValues();

   /**
    * The mask values are turned into references with, never 0 in WTValuedHashMap.
    */
   public int getValueMask();

   /** The values' references, as a WTCollection. */
   public WTCollection values();
}
