package com.ptc.core.meta.common;

import wt.util.WTException;

/**
 * Reads the definitions of types and their attributes.
 */
public interface TypeDefinitionServiceInterface {

    /** The view of the definition of the attribute, or null when it has none. */
    public AttributeDefinitionReadViewInterface getAttributeDefView(AttributeTypeIdentifier attribute) throws WTException;
}
