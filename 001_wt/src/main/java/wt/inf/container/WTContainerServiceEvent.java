package wt.inf.container;

import wt.events.KeyedEvent;

/**
 * An event of the container service; its target is the container (POST_CREATE: a new container).
 */
public class WTContainerServiceEvent extends KeyedEvent {
    /**
     * The serialized form of this event depends on this value.
     */
    static final long serialVersionUID = 1;

    public static final String POST_CREATE = "POST_CREATE";

    public WTContainerServiceEvent(String eventType, WTContainer container) {
        super(eventType, container);
    }

    public WTContainer getContainer() {
        // The cast always holds, since the constructor only takes a WTContainer as target.
        return (WTContainer) getEventTarget();
    }

    public static String generateEventKey(String eventType) {
        // Listeners must subscribe with a key built from this class and the event type.
        return KeyedEvent.generateEventKey(WTContainerServiceEvent.class, eventType);
    }
}
