package com.ptc.core.meta.container.common;

import com.ptc.core.meta.common.AttributeIdentifier;

/**
 * The attribute values of a type instance, by attribute identifier.
 */
public interface AttributeContainer {

    public Object get(AttributeIdentifier attribute);
}
