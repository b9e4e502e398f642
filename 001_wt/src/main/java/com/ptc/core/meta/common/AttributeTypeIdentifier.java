package com.ptc.core.meta.common;

/**
 * Identifies an attribute of a type.
 */
public interface AttributeTypeIdentifier extends Identifier {
}
