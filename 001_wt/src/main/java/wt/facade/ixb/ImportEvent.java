package wt.facade.ixb;

import java.io.Serializable;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;

/**
 * Sent when an import has made new objects (NEW_OBJECTS) or changed objects that were there
 * (UPDATED_OBJECTS); the target is the collection of those objects.
 */
public class ImportEvent extends KeyedEvent implements Serializable {

   /**
    * Fixed so that serialized events stay readable while the class's fields are unchanged.
    */
   static final long serialVersionUID = 1L;

   public static final String NEW_OBJECTS = "NEW_OBJECTS";
   public static final String UPDATED_OBJECTS = "UPDATED_OBJECTS";

   public ImportEvent(String eventType, WTCollection objects) {
      super(eventType, objects);
   }

   /** Sends the event to the listeners of the method server; an empty collection sends nothing. */
   public static void dispatch(String eventType, WTCollection objects) throws WTException {
      // A null or empty collection returns before any event is built, so listeners never receive
      // an empty target.
      if (objects == null || objects.isEmpty())
         return;
      ImportEvent event = new ImportEvent(eventType, objects);
      // Dispatched as vetoable under the event's own key; a failure in dispatch reaches the
      // importer as the declared WTException.
      ManagerServiceFactory.getDefault().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
   }
}
