package wt.replication.receiver;

import wt.events.KeyedEvent;
import wt.replication.unit.WTUnit;

/**
 * An event of the unit receiver (PRE_RECEIVE, POST_RECEIVE); its target is the unit.
 */
public class ReceiverServiceEvent extends KeyedEvent {
    static final long serialVersionUID = 1;

    public ReceiverServiceEvent(ReplicationRecvService service, String eventType, WTUnit unit) {
        super(eventType, unit);
    }

    /**
     * The key joins this class's name with the event type, so receive listeners do not match other
     * events of the same type name.
     */
    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(ReceiverServiceEvent.class.getName(), eventType);
    }

    /**
     * The cast holds because the constructor only accepts a WTUnit target.
     */
    public WTUnit getUnit() {
        return (WTUnit) getEventTarget();
    }
}
