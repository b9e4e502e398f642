package com.ptc.core.meta.descriptor.common;

/**
 * Describes a definition of the type system (a type or an attribute) for display.
 */
public interface DefinitionDescriptor {
}
