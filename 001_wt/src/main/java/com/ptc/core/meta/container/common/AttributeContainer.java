package com.ptc.core.meta.container.common;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.Identifier;

/**
 * The attribute values of a type instance, by attribute identifier.
 */
public interface AttributeContainer {

    /**
     * One value of an attribute, by the identifier of that value. The overload by attribute type
     * reads all of its values.
     */
    public Object get(AttributeIdentifier attribute);

    /** The value of the attribute: null when it has none, an Object[] when it has several. */
    public Object get(AttributeTypeIdentifier attribute);

    /** The identifiers of the values of the attribute held in the container. */
    public AttributeIdentifier[] getAttributeIdentifiers(AttributeTypeIdentifier attribute);

    /** The identifier of the type instance whose values the container holds. */
    public Identifier getIdentifier();
}
