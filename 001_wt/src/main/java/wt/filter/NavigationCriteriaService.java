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

    /** The criteria with their configuration specifications read in (stored criteria are read again). */
    public NavigationCriteria getPopulatedNavigationCriteria(NavigationCriteria criteria) throws WTException;

    /** A new, unstored copy of the criteria that shares no part with them. */
    public NavigationCriteria getDeepCopy(NavigationCriteria criteria) throws WTException;

    /** Stores the criteria (or saves their changes) and returns them as stored. */
    public NavigationCriteria saveNavigationCriteria(NavigationCriteria criteria) throws WTException;

    /**
     * The standard implementation leaves null and unstored criteria alone.
     */
    public void deleteNavigationCriteria(NavigationCriteria criteria) throws WTException;

    /** The stored criteria that the object owns. */
    public wt.fc.collections.WTCollection getOwnedNavigationCriterias(NavigationCriteriaOwner owner) throws WTException;
}
