package com.ptc.core.meta.container.common;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import com.ptc.core.meta.common.AttributeTypeIdentifier;

/**
 * Selects the attributes a type instance is prepared with.
 */
public class AttributeContainerSpec implements Serializable {
    private static final long serialVersionUID = 1;

    /**
     * Insertion ordered: an attribute added twice is kept once, at its first position.
     */
    private final Set<AttributeTypeIdentifier> attributes = new LinkedHashSet<AttributeTypeIdentifier>();

    /**
     * Adds the attributes to the selection. The flags (whether their constraints and their
     * descriptors are wanted too) do not change which values are prepared.
     */
    public void putEntries(AttributeTypeIdentifier[] entries, boolean constraints, boolean descriptors) {
        // Entries must not be null. The constraints and descriptors flags are not stored.
        for (AttributeTypeIdentifier entry : entries)
            attributes.add(entry);
    }

    public AttributeTypeIdentifier[] getAttributeTypeIdentifiers() {
        // A new array each call, so changing it leaves the selection as it is.
        return attributes.toArray(new AttributeTypeIdentifier[attributes.size()]);
    }
}
