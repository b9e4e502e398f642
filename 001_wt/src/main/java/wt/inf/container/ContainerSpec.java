package wt.inf.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wt.util.WTPropertyVetoException;

/**
 * Which containers a search or a container lookup covers: containers of given classes, given
 * containers, and the delete state they must be in (0: any).
 */
public class ContainerSpec implements Serializable {

    static final long serialVersionUID = 1;

    /**
     * The lists are returned as they are, so callers add to them directly. Adding classes after
     * construction goes through getContainerClasses.
     */
    private final List<Class> containerClasses = new ArrayList<Class>();
    private final List<WTContainerRef> searchContainers = new ArrayList<WTContainerRef>();
    private int deleteState;

    public ContainerSpec() {
    }

    public ContainerSpec(Class[] containerClasses) {
        // A null array throws NullPointerException.
        this.containerClasses.addAll(Arrays.asList(containerClasses));
    }

    public List<Class> getContainerClasses() {
        return containerClasses;
    }

    public void addSearchContainer(WTContainerRef container) {
        // Duplicates and nulls are kept.
        searchContainers.add(container);
    }

    public List<WTContainerRef> getSearchContainers() {
        return searchContainers;
    }

    public int getDeleteState() {
        return deleteState;
    }

    /**
     * Any value is stored, and nothing here vetoes it.
     */
    public void setDeleteState(int deleteState) throws WTPropertyVetoException {
        this.deleteState = deleteState;
    }
}
