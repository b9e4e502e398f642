package wt.filter;

import wt.services.ServiceFactory;

/**
 * Gives access to the navigation filter service.
 */
public class NavigationFilterHelper {

    /**
     * Looked up once when the class loads and shared by all callers.
     */
    public static final NavigationFilterService service = ServiceFactory.getService(NavigationFilterService.class);
}
