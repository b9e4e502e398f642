package wt.lifecycle;

import wt.services.ServiceFactory;

/**
 * Gives access to the server-side life cycle service.
 */
public class LifeCycleServerHelper {

    /**
     * Looked up once, when the class loads, and shared by every caller.
     */
    public static final LifeCycleServiceSvr service = ServiceFactory.getService(LifeCycleServiceSvr.class);
}
