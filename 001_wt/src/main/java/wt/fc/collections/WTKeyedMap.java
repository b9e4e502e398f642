package wt.fc.collections;

import java.util.Map;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.util.WTException;

/**
 * A map whose keys are persistent objects, held as references. Keys can be given as objects or
 * references; keySet() and the entries give the references. As a ResultProcessor it takes the
 * rows of a query, putting the first column as key and the second as value.
 */
public interface WTKeyedMap extends Map, ResultProcessor {

   /** A map entry whose key is a reference. */
   public interface WTEntry extends Map.Entry {

      public Persistable getKeyAsPersistable();

      public WTReference getKeyAsReference();

      public QueryKey getKeyAsQueryKey();
   }

   /** The keys, as a WTSet. */
   public WTSet wtKeySet();

   public int getKeyMask();

   /**
    * Whether keyType shares a bit with the key mask.
    */
   public boolean isEnabled(int keyType);

   /**
    * May veto the setting. WTKeyedHashMap accepts any value and never throws.
    */
   public void setDeflatedOnSerialization(boolean deflate) throws wt.util.WTPropertyVetoException;

   /** Fetches every key object not held yet. */
   public void inflate() throws WTException;
}
