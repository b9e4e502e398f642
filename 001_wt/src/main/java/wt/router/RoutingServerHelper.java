package wt.router;

import wt.services.ServiceFactory;

/**
 * Access to the routing service inside the method server.
 */
public class RoutingServerHelper {

    /**
     * Resolved once when the class loads, so the service must be registered by then.
     */
    public static final RoutingService service = (RoutingService) ServiceFactory.getService(RoutingService.class);
}
