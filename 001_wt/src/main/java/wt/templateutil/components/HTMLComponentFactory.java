package wt.templateutil.components;

import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.UnableToCreateServiceException;
import wt.services.applicationcontext.implementation.UnableToLoadServiceProperties;

/**
 * Makes the HTML component that renders an object, as registered for the HTMLComponent service
 * in the service properties under a selector (a service name, such as
 * "NavigationBarProcessorService.1") and the object's class.
 */
public class HTMLComponentFactory {

    private final ApplicationContextServices services;

    public HTMLComponentFactory() throws UnableToLoadServiceProperties {
        services = ApplicationContextFactory.getDefaultApplicationContextServices();
        // Without service properties no component can be made, so the factory fails here rather
        // than on the first lookup.
        if (services == null) {
            throw new UnableToLoadServiceProperties("service.properties");
        }
    }

    public HTMLComponent getComponent(String selector, Object object) throws UnableToCreateServiceException {
        try {
            // The component comes back uninitialized; the caller must call init before show.
            return (HTMLComponent) services.getService(null, object, HTMLComponent.class, selector);
        } catch (UnableToCreateServiceException e) {
            // Rethrown as it is, so it is not wrapped twice; any other runtime failure becomes the
            // same checked exception, naming the selector and the object.
            throw e;
        } catch (RuntimeException e) {
            throw new UnableToCreateServiceException(null, object, HTMLComponent.class.getName(), e, selector, this);
        }
    }
}
