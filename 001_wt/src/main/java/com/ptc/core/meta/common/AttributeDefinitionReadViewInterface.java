package com.ptc.core.meta.common;

/**
 * A read-only view of the definition of an attribute.
 */
public interface AttributeDefinitionReadViewInterface {

    /** The name of the translation dictionary that translates the attribute's values, or null. */
    public String getTranslationDictionary();
}
