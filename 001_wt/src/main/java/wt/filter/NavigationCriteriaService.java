package wt.filter;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The remote interface of the navigation criteria service.
 */
@RemoteInterface
public interface NavigationCriteriaService {

    /**
     * The navigation criteria that the string names: the reference string ("OR:class:id") of a
     * stored config spec, which the criteria then apply. An empty string gives, when useDefault is
     * set, criteria that select the latest iterations, else null.
     */
    public NavigationCriteria getNavigationCriteria(String criteria, boolean useDefault) throws WTException;
}
