package wt.replication.sender;

import wt.events.KeyedEvent;

/**
 * An event of the sender service; its target is the unit send record.
 */
public class SenderServiceEvent extends KeyedEvent {
    static final long serialVersionUID = 1;

    /**
     * The service argument is not kept; the record is the event's only target.
     */
    public SenderServiceEvent(SenderService service, String eventType, UnitSendRecord record) {
        super(eventType, record);
    }

    /**
     * Listeners subscribe under this key, built from this class name and the event type.
     */
    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(SenderServiceEvent.class.getName(), eventType);
    }

    public UnitSendRecord getUnitSendRecord() {
        return (UnitSendRecord) getEventTarget();
    }
}
