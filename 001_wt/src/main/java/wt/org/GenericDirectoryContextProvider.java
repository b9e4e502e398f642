/*
 * Answers directory questions from per-service tables filled by its setters, falling back to
 * adapter defaults: a missing creation base becomes the search base, a missing search base the
 * adapter's JNDI search base, and a missing scope "subtree". The service array is copied in and
 * out, so callers cannot change it afterward.
 */
package wt.org;

import java.util.Hashtable;

import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.PrincipalSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A directory context over a list of directory services. The first service is the primary one;
 * with no services the default adapter is used. Bases and scopes not set here are the adapter's
 * own search base and a subtree search.
 */
public class GenericDirectoryContextProvider implements DirectoryContextProvider {

    static final long serialVersionUID = 1L;

    private final String[] services;
    private final Hashtable<String, String> creationBases = new Hashtable<String, String>(2);
    private final Hashtable<String, String> searchBases = new Hashtable<String, String>(2);
    private final Hashtable<String, String> searchScopes = new Hashtable<String, String>(2);
    private PrincipalSpec userDefinedPrincipalsSearchCriteria;
    private PrincipalSpec internalGroupsSearchCriteria;

    public GenericDirectoryContextProvider(String[] services) {
        // A null array is kept as null; the getters treat it like an empty one.
        this.services = (services == null) ? null : (String[]) services.clone();
    }

    public String getPrimaryService() throws WTException {
        // A first entry of null also falls back: {null, "b"} gives the default adapter, not "b".
        if (services != null && services.length > 0 && services[0] != null) {
            return services[0];
        }
        try {
            return DirContext.getDefaultJNDIAdapter();
        }
        catch (java.io.IOException e) {
            // An IOException from the adapter lookup is wrapped in a WTException.
            throw new WTException(e);
        }
    }

    public String[] getSupportingServices() throws WTException {
        if (services != null && services.length > 0) {
            return (String[]) services.clone();
        }
        // With no services, the single supporting service is the primary one, so the result is
        // never empty.
        return new String[] { getPrimaryService() };
    }

    public String getCreationBase(String service) throws WTException {
        String base = (service == null) ? null : creationBases.get(service);
        // A null service skips the table and reaches getSearchBase, which throws.
        return (base != null) ? base : getSearchBase(service);
    }

    public void setCreationBase(String service, String base) throws WTPropertyVetoException {
        // Hashtable rejects null keys and values, so service and base must both be non-null, here
        // and in the other setters.
        creationBases.put(service, base);
    }

    /** A service is needed: with none (no directory is configured) the directory is not found. */
    public String getSearchBase(String service) throws WTException {
        if (service == null)
            throw new WTException(orgResource.class.getName(), orgResource.NO_DIRECTORY_SERVICE, null);
        String base = searchBases.get(service);
        return (base != null) ? base : DirContext.getJNDIAdapterSearchBase(service);
    }

    public void setSearchBase(String service, String base) throws WTPropertyVetoException {
        searchBases.put(service, base);
    }

    public String getSearchScope(String service) throws WTException {
        // Needs a non-null service, as Hashtable.get throws on a null key.
        String scope = searchScopes.get(service);
        return (scope != null) ? scope : "subtree";
    }

    public void setSearchScope(String service, String scope) throws WTPropertyVetoException {
        searchScopes.put(service, scope);
    }

    public void setInternalGroupsSearchCriteria(PrincipalSpec criteria) throws WTException {
        internalGroupsSearchCriteria = criteria;
    }

    /**
     * Not part of DirectoryContextProvider, so it can be read only through this class.
     */
    public PrincipalSpec getInternalGroupsSearchCriteria() throws WTException {
        return internalGroupsSearchCriteria;
    }

    public PrincipalSpec getUserDefinedPrincipalsSearchCriteria() throws WTException {
        return userDefinedPrincipalsSearchCriteria;
    }

    public void setUserDefinedPrincipalsSearchCriteria(PrincipalSpec spec) throws WTException {
        userDefinedPrincipalsSearchCriteria = spec;
    }
}
