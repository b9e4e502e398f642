package wt.inf.container;

/**
 * Criteria that select principals of a class in a container: which internal groups ("ALL" or
 * none) and whether all directory services are searched.
 */
public class PrincipalSpec implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    private WTContainerRef container;
    private Class principalClass;
    /**
     * In getInternalGroups, null or "ALL" selects every internal group of the container, and any
     * other value is taken as the name of the single group wanted.
     */
    private String internalGroupSet;
    private boolean includeAllServices;

    /**
     * Leaves the container null, but getInternalGroups reads the container's object id, so a
     * container must be set before that call.
     */
    public PrincipalSpec() {
    }

    public PrincipalSpec(WTContainerRef container, Class principalClass) {
        this.container = container;
        this.principalClass = principalClass;
    }

    public WTContainerRef getContainer() {
        return container;
    }

    /**
     * Pairs with getContainer despite its name.
     */
    public void setContainerReference(WTContainerRef container) throws wt.util.WTPropertyVetoException {
        this.container = container;
    }

    public Class getPrincipalClass() {
        return principalClass;
    }

    public void setPrincipalClass(Class principalClass) throws wt.util.WTPropertyVetoException {
        this.principalClass = principalClass;
    }

    public String getInternalGroupSet() {
        return internalGroupSet;
    }

    public void setInternalGroupSet(String internalGroupSet) throws wt.util.WTPropertyVetoException {
        this.internalGroupSet = internalGroupSet;
    }

    /** The names of the internal groups selected, when given as a list. */
    private String[] internalGroups;
    /**
     * Like the other flags, it starts false.
     */
    private boolean performLookup;
    private boolean includeOrganizations;
    private boolean restrictedDirectorySearchScope;

    public String[] getInternalGroups() {
        return internalGroups;
    }

    /**
     * This overload fills the list of names read by getInternalGroups and leaves the string set as
     * it is. The two filters apply together: a null list means no name filter.
     */
    public void setInternalGroupSet(String[] internalGroups) throws wt.util.WTPropertyVetoException {
        this.internalGroups = internalGroups;
    }

    /** Whether the principals are looked up in the directory, not only among those stored. */
    public boolean isPerformLookup() {
        return performLookup;
    }

    public void setPerformLookup(boolean performLookup) throws wt.util.WTPropertyVetoException {
        this.performLookup = performLookup;
    }

    public boolean isIncludeOrganizations() {
        return includeOrganizations;
    }

    public void setIncludeOrganizations(boolean includeOrganizations) throws wt.util.WTPropertyVetoException {
        this.includeOrganizations = includeOrganizations;
    }

    /** Whether the search is kept to the directory services of the container. */
    public boolean isRestrictedDirectorySearchScope() {
        return restrictedDirectorySearchScope;
    }

    public void setRestrictedDirectorySearchScope(boolean restrictedDirectorySearchScope) throws wt.util.WTPropertyVetoException {
        this.restrictedDirectorySearchScope = restrictedDirectorySearchScope;
    }

    public boolean isIncludeAllServices() {
        return includeAllServices;
    }

    /**
     * Unlike the other setters, this one declares no veto exception.
     */
    public void setIncludeAllServices(boolean includeAllServices) {
        this.includeAllServices = includeAllServices;
    }
}
