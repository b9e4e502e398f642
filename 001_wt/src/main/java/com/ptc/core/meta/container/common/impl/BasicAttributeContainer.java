package com.ptc.core.meta.container.common.impl;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.Identifier;
import com.ptc.core.meta.container.common.AttributeContainer;

/**
 * An attribute container backed by a map.
 */
public class BasicAttributeContainer implements AttributeContainer, Serializable {
    private static final long serialVersionUID = 1;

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

    public void put(AttributeIdentifier attribute, Object value) {
        values.put(attribute, value);
    }

    public void remove(AttributeIdentifier attribute) {
        values.remove(attribute);
    }
}
