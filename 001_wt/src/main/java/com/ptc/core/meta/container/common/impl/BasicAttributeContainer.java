/*
 * Holds attribute values under their attribute identifiers in the order they were first put, and
 * answers queries by attribute type by scanning every held identifier for those whose definition
 * identifier equals the type. A put under an identifier already held replaces its value and keeps
 * its place. The instance identifier is set separately and is null until setIdentifier is called.
 */
package com.ptc.core.meta.container.common.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.Identifier;
import com.ptc.core.meta.container.common.AttributeContainer;

/**
 * An attribute container backed by a map.
 */
public class BasicAttributeContainer implements AttributeContainer, Serializable {
    private static final long serialVersionUID = 1;

    /**
     * The insertion order of this map fixes the order of the identifiers from
     * getAttributeIdentifiers and of the Object[] from get by type.
     */
    private final Map<AttributeIdentifier, Object> values = new LinkedHashMap<AttributeIdentifier, Object>();

    private Identifier identifier;

    public Identifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Identifier identifier) {
        this.identifier = identifier;
    }

    public Object get(AttributeIdentifier attribute) {
        return values.get(attribute);
    }

    public Object get(AttributeTypeIdentifier attribute) {
        // No identifier gives null, one gives its value as is, and several give an array; e.g. two
        // held identifiers give an Object[2] in insertion order. A value stored as null also gives
        // null, so the two cases look alike.
        AttributeIdentifier[] ids = getAttributeIdentifiers(attribute);
        if (ids.length == 0)
            return null;
        if (ids.length == 1)
            return values.get(ids[0]);
        Object[] result = new Object[ids.length];
        for (int i = 0; i < ids.length; i++)
            result[i] = values.get(ids[i]);
        return result;
    }

    public AttributeIdentifier[] getAttributeIdentifiers(AttributeTypeIdentifier attribute) {
        List<AttributeIdentifier> result = new ArrayList<AttributeIdentifier>();
        for (AttributeIdentifier id : values.keySet()) {
            // A null attribute matches no key, so it gives an empty array and get by type gives
            // null.
            if (attribute != null && attribute.equals(id.getDefinitionIdentifier()))
                result.add(id);
        }
        return result.toArray(new AttributeIdentifier[result.size()]);
    }

    public void put(AttributeIdentifier attribute, Object value) {
        values.put(attribute, value);
    }

    public void remove(AttributeIdentifier attribute) {
        values.remove(attribute);
    }
}
