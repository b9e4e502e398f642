package wt.fc;

import java.util.Map;

import wt.events.KeyedEvent;

/**
 * An event of an identity change (PRE_CHANGE_IDENTITY, POST_CHANGE_IDENTITY). It carries, for
 * each access permission the change needs, the collection of objects it needs it on.
 */
public class IdentityServiceEvent extends KeyedEvent {

   static final long serialVersionUID = 1;

   private final Map permissionToIdentifiedMap;

   public IdentityServiceEvent(String eventType, Object eventTarget, Map permissionToIdentifiedMap) {
      super(eventType, eventTarget);
      // The map passed in is kept as given, so changes made through the getter are seen by every
      // listener.
      this.permissionToIdentifiedMap = permissionToIdentifiedMap;
   }

   public static String generateEventKey(String eventType) {
      // Keys are formed from this class name and the event type, so each event type has its own
      // key.
      return KeyedEvent.generateEventKey(IdentityServiceEvent.class.getName(), eventType);
   }

   public Map getPermissionToIdentifiedMap() {
      return permissionToIdentifiedMap;
   }
}
