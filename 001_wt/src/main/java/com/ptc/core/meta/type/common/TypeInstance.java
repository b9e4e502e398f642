package com.ptc.core.meta.type.common;

/**
 * The attribute values of one instance of a type, as prepared for an operation.
 */
public interface TypeInstance {

    /** The identifiers of the attribute values the instance holds. */
    public com.ptc.core.meta.common.AttributeIdentifier[] getAttributeIdentifiers();

    /** The identifiers of the values of one attribute. */
    public com.ptc.core.meta.common.AttributeIdentifier[] getAttributeIdentifiers(com.ptc.core.meta.common.AttributeTypeIdentifier attribute);

    /** The (first) value of the attribute, or null if it has none. */
    public Object get(com.ptc.core.meta.common.AttributeTypeIdentifier attribute);

    /** The attributes the instance declares. */
    public com.ptc.core.meta.common.AttributeTypeIdentifier[] getAttributeTypeIdentifiers();

    /** The value held under the identifier, or null. */
    public Object get(com.ptc.core.meta.common.AttributeIdentifier value);

    /** Sets the value under the identifier, adding it to the values of its attribute if new. */
    public void put(com.ptc.core.meta.common.AttributeIdentifier value, Object object);

    /** Removes the value held under the identifier. */
    public void remove(com.ptc.core.meta.common.AttributeIdentifier value);

    /**
     * The summary, with the label, of a declared attribute. Null for an attribute the instance
     * does not declare.
     */
    public com.ptc.core.meta.container.common.AttributeTypeSummary getAttributeTypeSummary(com.ptc.core.meta.common.AttributeTypeIdentifier attribute);

    /** The reference string ("OR:class:id") of the persisted object the instance stands for. */
    public String getPersistenceIdentifier();
}
