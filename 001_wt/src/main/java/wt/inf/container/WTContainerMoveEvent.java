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
        super(eventType, objects);
        this.destination = destination;
    }

    /** The container the objects move to. */
    public WTContainerRef getDestination() {
        return destination;
    }

    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(WTContainerMoveEvent.class, eventType);
    }
}
