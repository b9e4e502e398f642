package wt.ownership;

import wt.events.KeyedEvent;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;

/**
 * Event of the ownership service, sent before (PRE_CHANGEOWNER) and after (POST_CHANGEOWNER)
 * the ownership of objects changes. Its target is the collection of the objects; it carries the
 * new Ownership (null when the objects are released) and whether the change runs in its own
 * transaction.
 */
public class OwnershipServiceEvent extends KeyedEvent {
   static final long serialVersionUID = 1;

   private final Ownership ownership;
   private final boolean useTransaction;

   public OwnershipServiceEvent(String eventType, WTCollection objects, Ownership ownership, boolean useTransaction) {
      // The target is wrapped unmodifiable, so listeners cannot add or remove objects through the
      // event.
      super(eventType, CollectionsHelper.unmodifiableWTCollection(objects));
      this.ownership = ownership;
      this.useTransaction = useTransaction;
   }

   public WTCollection getTargetCollection() {
      // The cast holds because the constructor always stores a WTCollection as the target.
      return (WTCollection) getEventTarget();
   }

   public Ownership getOwnership() {
      return ownership;
   }

   public boolean isUseTransaction() {
      return useTransaction;
   }

   public static String generateEventKey(String eventType) {
      // The key combines this class with the event type, so listeners register per event type.
      return KeyedEvent.generateEventKey(OwnershipServiceEvent.class, eventType);
   }
}
