package wt.enterprise;

import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.implementation.UnableToLoadServiceProperties;
import wt.util.WTException;

/**
 * Makes the URL delegate of an action, as registered for the URLActionDelegate service in the
 * service properties under the action's name (and, when given, the class of the object).
 */
public class URLActionDelegateFactory {

    private final ApplicationContextServices services;

    public URLActionDelegateFactory() throws UnableToLoadServiceProperties {
        services = ApplicationContextFactory.getDefaultApplicationContextServices();
        // Without a default application context no delegate can be found, so this fails here
        // rather than on each lookup.
        if (services == null) {
            throw new UnableToLoadServiceProperties("service.properties");
        }
    }

    public URLActionDelegate getDelegate(String action) throws WTException {
        // The delegate is chosen by the action alone, with no object class.
        return getDelegate(action, null);
    }

    public URLActionDelegate getDelegate(String action, Class objectClass) throws WTException {
        try {
            // A null objectClass selects by action only. Runtime failures of the lookup come back
            // as a WTException naming the action.
            return (URLActionDelegate) services.getService(null, objectClass, URLActionDelegate.class, action);
        } catch (RuntimeException e) {
            throw new WTException(e, "No URL action delegate for action " + action);
        }
    }
}
