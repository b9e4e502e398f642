package com.ptc.core.meta.common;

/**
 * Identifies a type, either a modeled class or a subtype defined in the type manager.
 */
public interface TypeIdentifier {
}
