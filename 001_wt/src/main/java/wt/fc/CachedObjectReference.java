package wt.fc;

import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * An ObjectReference that also carries display values of the referenced object. A subclass
 * copies those values from the object (or from another reference) in its inflate methods.
 */
public abstract class CachedObjectReference extends ObjectReference {

   static final long serialVersionUID = 1;

   /**
    * Transient, so a deserialized reference reads as not inflated.
    */
   private transient boolean inflated;

   public boolean isInflated() {
      return inflated;
   }

   protected void setInflated(boolean inflated) {
      this.inflated = inflated;
   }

   /** Fills the cached values from the referenced object (fetched if not held). */
   public void inflate() throws WTRuntimeException {
      // getObject may fetch the object. If it returns null, the cached values and the inflated
      // flag stay as they were.
      Persistable obj = getObject();
      if (obj != null)
         inflate(obj);
   }

   public void refresh() throws WTException {
      super.refresh();
      // The flag is cleared before inflating, so the values are copied again from the refreshed
      // object.
      setInflated(false);
      inflate();
   }

   public abstract void inflate(Persistable fromObj) throws WTRuntimeException;

   public abstract void inflate(CachedObjectReference fromRef) throws WTRuntimeException;
}
