package wt.filter;

import wt.services.ServiceFactory;

/**
 * Gives access to the navigation criteria service.
 */
public class NavigationCriteriaHelper {

    /**
     * Looked up once when the class loads and shared by all callers.
     */
    public static final NavigationCriteriaService service = ServiceFactory.getService(NavigationCriteriaService.class);
}
