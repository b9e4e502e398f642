package wt.workflow.forum;

import wt.events.KeyedEvent;

/**
 * An event of the forum service, about a forum, topic or posting.
 */
public class ForumServiceEvent extends KeyedEvent {
    static final long serialVersionUID = 1;

    /**
     * This field is transient, so getSource returns null once the event has been serialized and
     * read back.
     */
    private final transient Object source;

    public ForumServiceEvent(Object source, String eventType, Object target) {
        super(eventType, target);
        this.source = source;
    }

    /**
     * Returns the service that sent the event.
     */
    public Object getSource() {
        return source;
    }

    public static String generateEventKey(String eventType) {
        // This builds the key from the class name and event type, the same key DiscussionTopic
        // builds for NEW_DISCUSSION.
        return generateEventKey(ForumServiceEvent.class.getName(), eventType);
    }
}
