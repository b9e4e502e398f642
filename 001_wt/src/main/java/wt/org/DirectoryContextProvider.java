package wt.org;

import wt.inf.container.PrincipalSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Tells where principals live in the directory services: which service is primary, and the
 * bases and scope used to create and search entries in each service.
 */
public interface DirectoryContextProvider extends java.io.Serializable {

    /**
     * The service that getSupportingServices and getCreationBase treat as first;
     * GenericDirectoryContextProvider falls back to the default directory adapter when it has no
     * services.
     */
    String getPrimaryService() throws WTException;

    String[] getSupportingServices() throws WTException;

    /**
     * The base under which new entries are created in the service; GenericDirectoryContextProvider
     * uses the search base when none is set.
     */
    String getCreationBase(String service) throws WTException;

    String getSearchBase(String service) throws WTException;

    void setSearchBase(String service, String base) throws WTPropertyVetoException;

    /**
     * How deep a search under the search base goes, such as "subtree".
     */
    String getSearchScope(String service) throws WTException;

    void setSearchScope(String service, String scope) throws WTPropertyVetoException;

    /** Criteria that select the groups internal to this context. */
    void setInternalGroupsSearchCriteria(PrincipalSpec criteria) throws WTException;

    /** Criteria that select the principals users defined in this context. */
    PrincipalSpec getUserDefinedPrincipalsSearchCriteria() throws WTException;

    void setUserDefinedPrincipalsSearchCriteria(PrincipalSpec spec) throws WTException;
}
