package wt.workflow.engine;

import java.sql.Timestamp;

import wt.events.KeyedEvent;
import wt.workflow.definer.UserEventVector;

/**
 * An event of the workflow engine about a process, activity or other execution object (the
 * target): its type is a WfEventAuditType. It carries the time of the event, information that
 * depends on the type (the new state, the changed data, an exception...), and the user events
 * that came with it.
 */
public class WfEngineServiceEvent extends KeyedEvent {
    static final long serialVersionUID = 1;

    /**
     * Transient, so the sending service is not serialized and is null in a deserialized event.
     */
    private final transient Object source;
    private final WfEventAuditType eventAuditType;
    private final Timestamp eventTime;
    private final Object info;
    private final UserEventVector userEvents;

    public WfEngineServiceEvent(Object source, Object target, WfEventAuditType eventAuditType, Timestamp eventTime,
        Object info, UserEventVector userEvents) {
        // The event key is the audit type's text, so the type must not be null. generateEventKey
        // below builds keys from the same text.
        super(eventAuditType.toString(), target);
        this.source = source;
        this.eventAuditType = eventAuditType;
        this.eventTime = eventTime;
        this.info = info;
        this.userEvents = userEvents;
    }

    /**
     * Returns the service that sent the event.
     */
    public Object getSource() {
        return source;
    }

    public WfEventAuditType getEventAuditType() {
        return eventAuditType;
    }

    public Timestamp getEventTime() {
        return eventTime;
    }

    /**
     * Returns what the event is about, as its type gives it (a state, data, an exception...).
     */
    public Object getInfo() {
        return info;
    }

    public UserEventVector getUserEvents() {
        return userEvents;
    }

    /**
     * Gives the key for events of one audit type, built from this class's name and the type's
     * text.
     */
    public static String generateEventKey(WfEventAuditType eventAuditType) {
        return generateEventKey(WfEngineServiceEvent.class.getName(), eventAuditType.toString());
    }
}
