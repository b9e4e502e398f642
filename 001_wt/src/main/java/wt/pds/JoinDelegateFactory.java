package wt.pds;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ServiceNotFoundException;

/**
 * Gives the join delegate of a reference type: the JoinDelegate service registered for the type (or
 * a supertype) in the application context services. A type with none is not joined.
 */
public class JoinDelegateFactory implements ApplicationContextChild {

    /**
     * A shared instance. Its cache serves every caller.
     */
    public static final JoinDelegateFactory FACTORY = new JoinDelegateFactory();

    /** Holds the factory itself for a type that has no delegate. */
    private final Map<Class, Object> delegates = new ConcurrentHashMap<Class, Object>();
    private ApplicationContext applicationContext;

    protected JoinDelegateFactory() {
    }

    /** @return the delegate of the reference type, or null if it has none */
    public JoinDelegate getJoinDelegate(Class referenceType) {
        // A null type gives null and is not cached, because ConcurrentHashMap rejects null keys.
        if (referenceType == null) {
            return null;
        }
        Object delegate = delegates.get(referenceType);
        // Two threads may both look up a type not yet cached. Each stores what it found.
        if (delegate == null) {
            try {
                delegate = ApplicationContextFactory.getDefaultApplicationContextServices().getService(this, referenceType,
                        JoinDelegate.class, null);
            } catch (ServiceNotFoundException e) {
                delegate = null;
            }
            // ConcurrentHashMap rejects null values, so the factory itself marks "no delegate" and
            // the lookup is not repeated.
            delegates.put(referenceType, delegate == null ? this : delegate);
        }
        // The marker, or any other non-delegate value, comes back as null.
        return delegate instanceof JoinDelegate ? (JoinDelegate) delegate : null;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
