package wt.content;

import wt.events.KeyedEvent;

/**
 * An event of the content service, such as CONTENT_COPY_FORWARD (target: a map of each new
 * holder to the list of the content items carried forward to it, which listeners may shorten).
 */
public class ContentServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1L;

    public static final String CONTENT_COPY_FORWARD = "CONTENT_COPY_FORWARD";

    /**
     * The target is whatever the event type calls for; for CONTENT_COPY_FORWARD, see the class
     * comment.
     */
    public ContentServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    /**
     * The key ties the event type to this class; listeners register under it.
     */
    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(ContentServiceEvent.class, eventType);
    }
}
