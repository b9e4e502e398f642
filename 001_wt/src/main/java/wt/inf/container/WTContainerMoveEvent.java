package wt.inf.container;

import wt.events.KeyedEvent;

/**
 * An event of moving objects to another container; the target is the collection moved.
 */
public class WTContainerMoveEvent extends KeyedEvent implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    public static final String PRE_MOVE = "PRE_MOVE";
    public static final String POST_MOVE = "POST_MOVE";

    private final WTContainerRef destination;

    public WTContainerMoveEvent(String eventType, wt.fc.collections.WTCollection objects, WTContainerRef destination) {
        // The moved collection is the event target. getContainedToDestinations reads it back.
        super(eventType, objects);
        this.destination = destination;
    }

    /** The container the objects move to. */
    public WTContainerRef getDestination() {
        return destination;
    }

    /** Each moved object (as a reference) with the container it moves to. */
    public wt.fc.collections.WTValuedMap getContainedToDestinations() {
        wt.fc.collections.WTCollection objects = (wt.fc.collections.WTCollection) getEventTarget();
        wt.fc.collections.WTValuedMap pairs = new wt.fc.collections.WTValuedHashMap(objects.size());
        for (java.util.Iterator i = objects.iterator(); i.hasNext();) {
            // Every object maps to this event's single destination, so three moved objects give
            // three entries with the same container.
            pairs.put(i.next(), destination);
        }
        return pairs;
    }

    public static String generateEventKey(String eventType) {
        // Keys combine this class with the event type, so PRE_MOVE and POST_MOVE get separate
        // keys.
        return KeyedEvent.generateEventKey(WTContainerMoveEvent.class, eventType);
    }
}
