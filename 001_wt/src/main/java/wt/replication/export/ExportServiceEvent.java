package wt.replication.export;

import wt.events.KeyedEvent;
import wt.replication.unit.WTUnit;

/**
 * An event of the export service (PRE_EXPORT, POST_EXPORT, EXPORT_SCHEDULED); its target is the unit.
 */
public class ExportServiceEvent extends KeyedEvent {
    static final long serialVersionUID = 1;

    public ExportServiceEvent(ExportService service, String eventType, WTUnit unit) {
        super(eventType, unit);
    }

    /**
     * The key joins this class's name with the event type, so export listeners do not match other
     * events of the same type name.
     */
    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(ExportServiceEvent.class.getName(), eventType);
    }

    public WTUnit getUnit() {
        // The cast holds because the constructor only accepts a WTUnit target.
        return (WTUnit) getEventTarget();
    }
}
