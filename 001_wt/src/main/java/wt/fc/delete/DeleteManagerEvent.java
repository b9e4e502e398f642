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

   public static String generateEventKey(String eventType) {
      return KeyedEvent.generateEventKey(DeleteManagerEvent.class.getName(), eventType);
   }
}
