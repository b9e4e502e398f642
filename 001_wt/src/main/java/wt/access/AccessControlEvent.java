package wt.access;

import wt.events.KeyedEvent;

/**
 * An event of the access control service, such as MODIFY_SECURITY_LABELS (the security labels of
 * the objects of the target collection were changed).
 */
public class AccessControlEvent extends KeyedEvent {

    /**
     * The fixed serialVersionUID keeps serialized events readable while this class changes in
     * compatible ways.
     */
    static final long serialVersionUID = 1L;

    public static final String MODIFY_SECURITY_LABELS = "MODIFY_SECURITY_LABELS";

    public AccessControlEvent(String eventType, Object eventTarget) {
        super(eventType, eventTarget);
    }

    /**
     * The key is built from this class, not KeyedEvent, together with the event type.
     */
    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(AccessControlEvent.class, eventType);
    }
}
