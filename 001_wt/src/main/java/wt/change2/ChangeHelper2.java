package wt.change2;

import wt.services.ServiceFactory;

/**
 * Gives access to the change management service.
 */
public class ChangeHelper2 {

    /**
     * Looked up once, when the class is initialized, and shared by all callers.
     */
    public static final ChangeService2 service = ServiceFactory.getService(ChangeService2.class);
}
