package com.ptc.core.meta.common;

/**
 * Identifies one attribute value of a type instance; its definition identifier is the attribute
 * type identifier of the attribute.
 */
public interface AttributeIdentifier {

    public Object getDefinitionIdentifier();
}
