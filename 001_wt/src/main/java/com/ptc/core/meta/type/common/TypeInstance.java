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

    public com.ptc.core.meta.container.common.AttributeTypeSummary getAttributeTypeSummary(com.ptc.core.meta.common.AttributeTypeIdentifier attribute);

    /** The reference string ("OR:class:id") of the persisted object the instance stands for. */
    public String getPersistenceIdentifier();
}
