package wt.enterprise;

import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.implementation.UnableToLoadServiceProperties;
import wt.util.WTException;

/**
 * Makes the action delegate of an action, as registered for the ActionDelegate service in the
 * service properties under the action's name.
 */
public class ActionDelegateFactory {

    private final ApplicationContextServices services;

    public ActionDelegateFactory() throws UnableToLoadServiceProperties {
        services = ApplicationContextFactory.getDefaultApplicationContextServices();
        // Fails at construction when no application context services exist, rather than on the
        // first lookup.
        if (services == null) {
            throw new UnableToLoadServiceProperties("service.properties");
        }
    }

    public ActionDelegate getDelegate(String action) throws WTException {
        try {
            return (ActionDelegate) services.getService(null, null, ActionDelegate.class, action);
        } catch (RuntimeException e) {
            // Runtime failures of the lookup are wrapped, including a ClassCastException from a
            // registration of the wrong type, so callers see a WTException naming the action.
            throw new WTException(e, "No action delegate for action " + action);
        }
    }
}
