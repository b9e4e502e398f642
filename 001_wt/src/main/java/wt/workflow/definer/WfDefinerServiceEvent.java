package wt.workflow.definer;

import wt.events.KeyedEvent;

/**
 * An event of the workflow definer service, about a process template (for example
 * PRE_DISABLE_TEMPLATE, sent before a template is disabled).
 */
public class WfDefinerServiceEvent extends KeyedEvent {
    static final long serialVersionUID = 1;

    /**
     * Transient, so a serialized event drops its source and getSource then returns null.
     */
    private final transient Object source;

    public WfDefinerServiceEvent(Object source, String eventType, Object target) {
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
     * Keys are prefixed with this class name, so a listener must register with the key made here.
     */
    public static String generateEventKey(String eventType) {
        return generateEventKey(WfDefinerServiceEvent.class.getName(), eventType);
    }
}
