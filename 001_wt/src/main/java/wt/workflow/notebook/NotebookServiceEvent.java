package wt.workflow.notebook;

import wt.events.KeyedEvent;

/**
 * An event of the notebook service, about a notebook or one of its components.
 */
public class NotebookServiceEvent extends KeyedEvent {
    static final long serialVersionUID = 1;

    /**
     * Transient, so an event that is serialized and read back has a null source.
     */
    private final transient Object source;

    public NotebookServiceEvent(Object source, String eventType, Object target) {
        super(eventType, target);
        this.source = source;
    }

    /**
     * Returns the service that sent the event.
     */
    public Object getSource() {
        return source;
    }

    /**
     * Builds the key from this class name and the event type.
     */
    public static String generateEventKey(String eventType) {
        return generateEventKey(NotebookServiceEvent.class.getName(), eventType);
    }
}
