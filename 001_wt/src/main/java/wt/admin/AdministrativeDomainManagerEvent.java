package wt.admin;

import wt.events.KeyedEvent;
import wt.fc.collections.WTList;

/**
 * An event of the administrative domain service. The target is the list of objects whose domain
 * changes; the domain references are the new domains, in the same order.
 */
public class AdministrativeDomainManagerEvent extends KeyedEvent implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    public static final String PRE_CHANGE_DOMAIN = "PRE_CHANGE_DOMAIN";
    public static final String POST_CHANGE_DOMAIN = "POST_CHANGE_DOMAIN";

    private final WTList domainRefs;

    public AdministrativeDomainManagerEvent(String eventType, WTList targets, WTList domainRefs) {
        super(eventType, targets);
        this.domainRefs = domainRefs;
    }

    /** The new domains of the targets, in the same order. */
    public WTList getDomainRefs() {
        return domainRefs;
    }

    /** The new domain of the target; for an event on several targets, that of the first. */
    public AdminDomainRef getDomainRef() {
        return (domainRefs == null || domainRefs.isEmpty()) ? null : (AdminDomainRef) domainRefs.get(0);
    }

    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(AdministrativeDomainManagerEvent.class, eventType);
    }
}
