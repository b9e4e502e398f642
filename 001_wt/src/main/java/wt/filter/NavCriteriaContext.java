package wt.filter;

import java.io.Serializable;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * The parameters of a navigation for which the config specs are looked up: the seed objects, the
 * applicable type, the application, and the container (and project) it happens in.
 */
public class NavCriteriaContext implements Serializable {

    static final long serialVersionUID = 1;

    private WTCollection seeds = new WTArrayList();
    private Class applicableType;
    private String applicationName;
    private WTContainerRef containerRef;
    private WTContainerRef projectContainerRef;

    public WTCollection getSeeds() {
        return seeds;
    }

    public void setSeeds(WTCollection seeds) {
        // Null becomes an empty list, so seeds is never null.
        this.seeds = seeds != null ? seeds : new WTArrayList();
    }

    public Class getApplicableType() {
        return applicableType;
    }

    public void setApplicableType(Class applicableType) {
        this.applicableType = applicableType;
    }

    /** The applicable type, else Iterated. */
    public Class getApplicableTypeOrDefault() {
        // Leaves the field unchanged; only calculateDerivedParameters sets it.
        return applicableType != null ? applicableType : Iterated.class;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public WTContainerRef getContainerRef() {
        return containerRef;
    }

    public void setContainerRef(WTContainerRef containerRef) {
        this.containerRef = containerRef;
    }

    public WTContainerRef getProjectContainerRef() {
        return projectContainerRef;
    }

    public void setProjectContainerRef(WTContainerRef projectContainerRef) {
        this.projectContainerRef = projectContainerRef;
    }

    /** Without an applicable type, takes the class of the first seed. */
    public void calculateDerivedParameters() throws WTException {
        // An explicitly set type is kept. Otherwise only the first seed's class counts, even when
        // the seeds differ in class. With no seeds the type stays null.
        if (applicableType == null && !seeds.isEmpty()) {
            applicableType = seeds.persistableIterator().next().getClass();
        }
    }

    public String toString() {
        // Uses the defaulted type so that a null type does not fail here.
        return "NavCriteriaContext[type=" + getApplicableTypeOrDefault().getName() + ", application=" + applicationName
                + ", seeds=" + seeds.size() + ", container=" + containerRef + ", project=" + projectContainerRef + "]";
    }
}
