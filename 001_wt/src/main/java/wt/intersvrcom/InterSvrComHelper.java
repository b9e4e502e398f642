package wt.intersvrcom;

import wt.services.ServiceFactory;

/**
 * Access to the inter-server communication service.
 */
public class InterSvrComHelper {

    /**
     * Looked up once when the class loads and shared by all callers.
     */
    public static final InterSvrComService service = (InterSvrComService) ServiceFactory.getService(InterSvrComService.class);
}
