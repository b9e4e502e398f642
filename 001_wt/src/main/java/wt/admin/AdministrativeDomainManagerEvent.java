package wt.admin;

import wt.events.KeyedEvent;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.util.WTException;

/**
 * An event of the administrative domain service. The target is the list of objects whose domain
 * changes; the domain references are the new domains, in the same order.
 */
public class AdministrativeDomainManagerEvent extends KeyedEvent implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    public static final String PRE_CHANGE_DOMAIN = "PRE_CHANGE_DOMAIN";
    public static final String POST_CHANGE_DOMAIN = "POST_CHANGE_DOMAIN";

    /**
     * The list is kept as given, not copied.
     */
    private final WTList domainRefs;

    /** The target is the list of objects, or one object for the event on one of them. */
    public AdministrativeDomainManagerEvent(String eventType, Object targets, WTList domainRefs) {
        super(eventType, targets);
        this.domainRefs = domainRefs;
    }

    /**
     * The events on each target, with its new domain (one domain for all targets, or one each):
     * the form that the dispatcher hands to the listeners of single objects.
     */
    @Override
    public KeyedEvent[] toSingleObjectEvents() throws WTException {
        // A target that is not a list is already a single-object event and is returned as is.
        if (!(getEventTarget() instanceof WTList))
            return new KeyedEvent[] { this };
        WTList targets = (WTList) getEventTarget();
        KeyedEvent[] events = new KeyedEvent[targets.size()];
        for (int i = 0; i < events.length; i++) {
            // Each single event carries a list holding exactly one domain.
            WTList domain = new WTArrayList(1);
            // With one domain, every target gets it. Otherwise domainRefs needs an entry for each
            // index: 3 targets with 1 domain give three events with that domain, while 3 targets
            // need 3 domains.
            domain.add(domainRefs.get(domainRefs.size() == 1 ? 0 : i));
            events[i] = new AdministrativeDomainManagerEvent(getEventType(), targets.getPersistable(i), domain);
        }
        return events;
    }

    /** The new domains of the targets, in the same order. */
    public WTList getDomainRefs() {
        return domainRefs;
    }

    /** The new domain of the target; for an event on several targets, that of the first. */
    public AdminDomainRef getDomainRef() {
        // A null or empty list gives null.
        return (domainRefs == null || domainRefs.isEmpty()) ? null : (AdminDomainRef) domainRefs.get(0);
    }

    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(AdministrativeDomainManagerEvent.class, eventType);
    }
}
