package com.infoengine.object;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The groups that a task produced, by name.
 */
public class IeCollection {

    /**
     * Keeps the order the groups were added in. A group whose name is already held replaces the
     * old one.
     */
    private final Map<String, IeGroup> groups = new LinkedHashMap<String, IeGroup>();

    public void addGroup(IeGroup group) {
        groups.put(group.getName(), group);
    }

    public IeGroup getGroup(String name) {
        return groups.get(name);
    }
}
