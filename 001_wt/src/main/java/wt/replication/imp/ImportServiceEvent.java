package wt.replication.imp;

import wt.events.KeyedEvent;
import wt.replication.unit.WTUnit;

/**
 * An event of the import service (PRE_IMPORT, POST_IMPORT, IMPORT_SCHEDULED); its target is the unit.
 */
public class ImportServiceEvent extends KeyedEvent {
    static final long serialVersionUID = 1;

    public ImportServiceEvent(ImportService service, String eventType, WTUnit unit) {
        super(eventType, unit);
    }

    /**
     * The key joins this class's name with the event type, so import listeners do not match other
     * events of the same type name.
     */
    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(ImportServiceEvent.class.getName(), eventType);
    }

    /**
     * The cast holds because the constructor only accepts a WTUnit target.
     */
    public WTUnit getUnit() {
        return (WTUnit) getEventTarget();
    }
}
