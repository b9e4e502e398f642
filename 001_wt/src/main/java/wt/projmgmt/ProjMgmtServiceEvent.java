package wt.projmgmt;

import wt.events.KeyedEvent;

/**
 * An event of the project management services, on a plan, an activity or a deliverable.
 */
public class ProjMgmtServiceEvent extends KeyedEvent implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    private final Object eventData;

    public ProjMgmtServiceEvent(String eventType, Object eventTarget, Object eventData) {
        super(eventType, eventTarget);
        this.eventData = eventData;
    }

    /** Data that goes with the event (for example the old value of a changed attribute). */
    public Object getEventData() {
        return eventData;
    }

    public static String generateEventKey(wt.projmgmt.monitor.ProjectEventType eventType) {
        return generateEventKey(eventType.toString());
    }

    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(ProjMgmtServiceEvent.class, eventType);
    }
}
