package wt.inf.container;

/**
 * Criteria that select principals of a class in a container: which internal groups ("ALL" or
 * none) and whether all directory services are searched.
 */
public class PrincipalSpec implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    private final WTContainerRef container;
    private final Class principalClass;
    private String internalGroupSet;
    private boolean includeAllServices;

    public PrincipalSpec(WTContainerRef container, Class principalClass) {
        this.container = container;
        this.principalClass = principalClass;
    }

    public WTContainerRef getContainer() {
        return container;
    }

    public Class getPrincipalClass() {
        return principalClass;
    }

    public String getInternalGroupSet() {
        return internalGroupSet;
    }

    public void setInternalGroupSet(String internalGroupSet) {
        this.internalGroupSet = internalGroupSet;
    }

    public boolean isIncludeAllServices() {
        return includeAllServices;
    }

    public void setIncludeAllServices(boolean includeAllServices) {
        this.includeAllServices = includeAllServices;
    }
}
