package com.ptc.windchill.bac;

import java.util.HashMap;

import wt.fc.collections.WTHashSet;

/**
 * What a BAC collection delegate collects among the delete records: the category, the containers
 * the deleted objects were in and the attribute filters worked out from a BAC spec.
 */
public class BACRawCollectionSpec {

    private final CollectionCategory category;
    /**
     * Never null: setContainers turns null into an empty set, so callers and toString can call
     * size() without a check.
     */
    private WTHashSet containers = new WTHashSet();
    /**
     * Final and without a setter: filters are added through the map that getAttributes returns.
     */
    private final HashMap attributes = new HashMap();
    private boolean isFilterProvided;

    public BACRawCollectionSpec(CollectionCategory category) {
        this.category = category;
    }

    public CollectionCategory getCategory() {
        return category;
    }

    public WTHashSet getContainers() {
        return containers;
    }

    public void setContainers(WTHashSet containers) {
        this.containers = containers == null ? new WTHashSet() : containers;
    }

    /** The attribute filters; callers read and fill this map in place. */
    public HashMap getAttributes() {
        return attributes;
    }

    public boolean isFilterProvided() {
        return isFilterProvided;
    }

    public void setIsFilterProvided(boolean isFilterProvided) {
        this.isFilterProvided = isFilterProvided;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + category + ", containers=" + containers.size() + ", attributes=" + attributes + "]";
    }
}
