package wt.lifecycle;

import wt.services.ServiceFactory;

/**
 * Gives access to the light-weight life cycle workflow service.
 */
public class LifeCycleLWHelper {

    /**
     * Looked up once, when the class loads, and shared by every caller.
     */
    public static final LifeCycleLWService service = ServiceFactory.getService(LifeCycleLWService.class);
}
