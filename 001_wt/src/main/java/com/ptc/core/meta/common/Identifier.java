package com.ptc.core.meta.common;

/**
 * Identifies a definition of the type system (a type or an attribute) or an instance of one.
 */
public interface Identifier {
}
