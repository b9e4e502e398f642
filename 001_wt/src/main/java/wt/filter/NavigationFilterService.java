package wt.filter;

import java.util.List;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The remote interface of the navigation filter service.
 */
@RemoteInterface
public interface NavigationFilterService {

    /**
     * The filter arguments (in their order) that the navigation criteria keep: those whose
     * supporting objects all pass the criteria's config specs.
     */
    public List filter(List filterArguments, NavigationCriteria criteria) throws WTException;
}
