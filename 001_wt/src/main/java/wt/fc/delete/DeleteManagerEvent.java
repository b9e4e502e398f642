package wt.fc.delete;

import wt.events.KeyedEvent;
import wt.fc.Persistable;

/**
 * An event of marking an object for delete, or of its removal (PRE_MARK_FOR_DELETE, ...); its
 * target is the object.
 */
public class DeleteManagerEvent extends KeyedEvent {

   static final long serialVersionUID = 1;

   public DeleteManagerEvent(String eventType, Persistable target) {
      super(eventType, target);
   }

   public Persistable getTarget() {
      return (Persistable) getEventTarget();
   }

   /** The objects of the event: its target collection, or its one target in a collection. */
   public wt.fc.collections.WTCollection getTargets() {
      if (getEventTarget() instanceof wt.fc.collections.WTCollection)
         return (wt.fc.collections.WTCollection) getEventTarget();
      wt.fc.collections.WTCollection targets = new wt.fc.collections.WTArrayList();
      // A null target gives an empty list, not null.
      if (getEventTarget() != null)
         targets.add(getEventTarget());
      return targets;
   }

   public static String generateEventKey(String eventType) {
      return KeyedEvent.generateEventKey(DeleteManagerEvent.class.getName(), eventType);
   }
}
