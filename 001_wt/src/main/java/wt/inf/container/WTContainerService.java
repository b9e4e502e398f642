package wt.inf.container;

import wt.org.DirectoryContextProvider;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * The container service.
 */
public interface WTContainerService {

    /** The site container. */
    ExchangeContainer getExchangeContainer() throws WTException;

    /** The reference to the site container. */
    WTContainerRef getExchangeRef() throws WTException;

    /** Stores the new container (in its parent container) and returns it as stored. */
    WTContainer create(WTContainer container) throws WTException;

    /** The container whose namespace holds the identities of objects of the class made in the container. */
    WTContainer getNamespace(Class objectClass, WTContainer container) throws WTException;

    /** The container of an organization, or null when it has none. */
    OrgContainer getOrgContainer(WTOrganization organization) throws WTException;

    /** The organization container of the object's organization, or null. */
    OrgContainer getOrgContainer(WTContained object) throws WTException;

    /** The container of the user's organization, or null. */
    OrgContainer getOrgContainer(wt.org.WTUser user) throws WTException;

    /** The reference to the organization container of the object's organization, or null. */
    WTContainerRef getOrgContainerRef(WTContained object) throws WTException;

    /** The reference to the container of an organization, or null when it has none. */
    WTContainerRef getOrgContainerRef(WTOrganization organization) throws WTException;

    /** Tells whether the principal administers the container. */
    boolean isAdministrator(WTContainerRef container, WTPrincipal principal) throws WTException;

    /** Tells whether the principal administers the container; the flag tells whether the
     *  administrators of the containers above count too (this container is checked first). */
    default boolean isAdministrator(WTContainerRef container, WTPrincipal principal, boolean inherited) throws WTException {
        // This default ignores the flag and answers as the two-argument form. The containers above
        // count only in an override.
        return isAdministrator(container, principal);
    }

    /** Tells whether the group is the administrators group of an organization container. */
    boolean isOrgAdministrator(WTGroup group) throws WTException;

    /** The reference to the container at the path ("/class=name/class=name..."), or null. */
    WTContainerRef getByPath(String path) throws WTException;

    /** The containers that the spec covers. */
    wt.fc.QueryResult getContainers(ContainerSpec spec) throws WTException;

    /** The reference to the classic container (the one for objects made outside any other). */
    WTContainerRef getClassicRef() throws WTException;

    /** The directory context in which the container's principals are kept. */
    DirectoryContextProvider getContextProvider(WTContainer container) throws WTException;

    /** The directory context in which the referenced container's principals are kept. */
    DirectoryContextProvider getContextProvider(WTContainerRef containerRef) throws WTException;

    /** The directory contexts of the public containers, selected by the criteria. */
    DirectoryContextProvider[] getPublicContextProviders(PrincipalSpec spec) throws WTException;

    /** The internet domain of the container's organization. */
    String getInternetDomain(WTContainer container) throws WTException;

    /** The objects the lookup finds, from the container up through its parents. */
    wt.fc.QueryResult lookup(LookupSpec spec) throws WTException;

    /** The role of the administrators of containers of the class. */
    wt.project.Role getAdminRole(Class containerClass) throws WTException;

    /** The identification object of the container (its name within its parent container). */
    wt.fc.IdentificationObject getIdentificationObject(WTContainer container) throws WTException;

    /** The type of an internal group of a container (its name), or null for a group that is not internal. */
    String getInternalGroupType(WTGroup group) throws WTException;

    /**
     * The profile groups of the container: under TRUE the members of its "Profile Groups" group,
     * under FALSE those of its "Disabled Profile Groups" group (each an Enumeration of WTGroup).
     */
    java.util.Map getProfileGroups(WTContainer container) throws WTException;

    /** Whether the group is a profile group of its container (enabled or disabled). */
    boolean isProfileGroup(WTGroup group) throws WTException;

    /**
     * The internal groups of the criteria's container, of the internal group set it names ("ALL"
     * or none: every one); the provider, when given, narrows them to its directory service.
     */
    WTPrincipal[] getInternalGroups(PrincipalSpec spec, DirectoryContextProvider provider) throws WTException;
}
