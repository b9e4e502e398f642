package wt.project;

import java.io.Serializable;

import wt.events.KeyedEvent;

/**
 * An event of the project service (REPROJECT) on a project managed object.
 */
public class ProjectServiceEvent extends KeyedEvent implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * The field is transient, so after deserialization getSource returns null.
     */
    private final transient Object source;

    public ProjectServiceEvent(ProjectService source, String eventType, ProjectManaged target) {
        super(eventType, target);
        this.source = source;
    }

    /** The service that raised the event. */
    public Object getSource() {
        return source;
    }

    /**
     * The key combines this class and the event type, so listeners must subscribe with the same
     * event type.
     */
    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(ProjectServiceEvent.class, eventType);
    }
}
