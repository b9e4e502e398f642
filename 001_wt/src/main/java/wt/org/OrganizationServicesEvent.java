package wt.org;

import java.io.Serializable;

import wt.events.KeyedEvent;

/**
 * The events of the organization service: before and after a principal is disabled; the target is
 * the principal (or, as a multi-object event, a collection of principals).
 */
public class OrganizationServicesEvent extends KeyedEvent implements Serializable {

    static final long serialVersionUID = 1;

    public static final String PRE_DISABLE = "PRE_DISABLE";
    public static final String POST_DISABLE = "POST_DISABLE";

    public OrganizationServicesEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public WTPrincipal getPrincipal() {
        // For a multi-object event the target is a collection and this cast fails; read
        // getEventTarget instead.
        return (WTPrincipal) getEventTarget();
    }

    public static String generateEventKey(String eventType) {
        // Listeners register under this key, built from this class name and PRE_DISABLE or
        // POST_DISABLE.
        return KeyedEvent.generateEventKey(OrganizationServicesEvent.class.getName(), eventType);
    }
}
