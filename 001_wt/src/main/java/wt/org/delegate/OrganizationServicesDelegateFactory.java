package wt.org.delegate;

import wt.services.ac.DefaultServices;
import wt.services.applicationcontext.ServiceNotFoundException;
import wt.util.WTException;

/**
 * Gives the delegates of the organization services registered in service.properties for a
 * requestor (its class) and selector.
 */
public class OrganizationServicesDelegateFactory {

    /** @return the principal match delegate registered for the requestor and selector, or null */
    public PrincipalMatchDelegate getPrincipalMatchDelegate(Object requestor, String selector) throws WTException {
        try {
            return (PrincipalMatchDelegate) DefaultServices.getService(requestor, PrincipalMatchDelegate.class, selector);
        }
        catch (ServiceNotFoundException e) {
            // A missing registration yields null rather than an exception, so callers must handle
            // null as "no delegate".
            return null;
        }
    }
}
