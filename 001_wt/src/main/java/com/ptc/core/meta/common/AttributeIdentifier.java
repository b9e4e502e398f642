package com.ptc.core.meta.common;

/**
 * Identifies one attribute value of a type instance; its definition identifier is the attribute
 * type identifier of the attribute.
 */
public interface AttributeIdentifier {

    /**
     * The attribute type identifier, typed Object, so callers must cast it.
     */
    public Object getDefinitionIdentifier();

    /**
     * The external form of the instance data the value belongs to: the values of the attributes of
     * one instance (or of one associated instance) share it.
     */
    public String getInstanceDataExternalForm();
}
