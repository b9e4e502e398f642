package wt.fc;

import wt.util.WTException;

/**
 * A reference to any persistent object, kept by its object identifier.
 */
public class PersistentReference extends ObjectReference {

   static final long serialVersionUID = 1;

   public static PersistentReference newPersistentReference(Persistable obj) throws WTException {
      PersistentReference instance = new PersistentReference();
      instance.initialize(obj);
      return instance;
   }

   /** A reference to the object that another reference names (or to the persistable given). */
   public static PersistentReference newPersistentReference(Object obj) throws WTException {
      // A reference is resolved to its object first; a null obj reaches the Persistable overload
      // as null, anything else that is not persistable fails the cast.
      if (obj instanceof WTReference)
         obj = ((WTReference) obj).getObject();
      return newPersistentReference((Persistable) obj);
   }

   public static PersistentReference newPersistentReference(ObjectIdentifier oid) throws WTException {
      PersistentReference instance = new PersistentReference();
      instance.initialize(oid);
      return instance;
   }
}
