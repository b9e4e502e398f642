package com.ptc.core.meta.container.common;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.Identifier;

/**
 * The attribute values of a type instance, by attribute identifier.
 */
public interface AttributeContainer {

    public Object get(AttributeIdentifier attribute);

    /** The identifier of the type instance whose values the container holds. */
    public Identifier getIdentifier();
}
