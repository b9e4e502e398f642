package wt.fc;

import wt.events.KeyedEvent;

/**
 * An event of the persistence service (PRE_STORE, POST_STORE, PRE_MODIFY, UPDATE, PRE_DELETE,
 * PRE_REMOVE, PRE_INSERT, ...); its target is the object or collection concerned.
 */
public class PersistenceManagerEvent extends KeyedEvent {

   static final long serialVersionUID = 1;

   public PersistenceManagerEvent(String eventType, Object eventTarget) {
      super(eventType, eventTarget);
   }

   /** The objects of the event: the target's members when it is a collection, else the target. */
   public Object[] getOperableObjectArray() {
      Object target = getEventTarget();
      if (target instanceof wt.fc.collections.WTCollection)
         return ((wt.fc.collections.WTCollection) target).persistableCollection().toArray();
      if (target instanceof Object[])
         return (Object[]) target;
      return target == null ? new Object[0] : new Object[] { target };
   }

   public static String generateEventKey(String eventType) {
      return KeyedEvent.generateEventKey(PersistenceManagerEvent.class.getName(), eventType);
   }
}
