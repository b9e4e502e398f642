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

   public static PersistentReference newPersistentReference(ObjectIdentifier oid) throws WTException {
      PersistentReference instance = new PersistentReference();
      instance.initialize(oid);
      return instance;
   }
}
