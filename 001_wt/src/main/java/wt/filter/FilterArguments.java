package wt.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import wt.fc.Persistable;

/**
 * What a navigation filter judges: the object to keep or drop (the filterable, e.g. a usage link)
 * and the objects that come with it (e.g. the child the link leads to).
 */
public class FilterArguments implements Serializable {
    private static final long serialVersionUID = 1;

    private Persistable filterable;
    /**
     * Starts empty, but the setter accepts null. The filter service treats null as having no
     * supporting objects.
     */
    private List supportingObjects = new ArrayList();

    public Persistable getFilterable() {
        return filterable;
    }

    public void setFilterable(Persistable filterable) {
        this.filterable = filterable;
    }

    public List getSupportingObjects() {
        // Returns the live list, not a copy.
        return supportingObjects;
    }

    public void setSupportingObjects(List supportingObjects) {
        this.supportingObjects = supportingObjects;
    }
}
