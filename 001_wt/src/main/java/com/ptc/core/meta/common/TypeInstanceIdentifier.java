package com.ptc.core.meta.common;

/**
 * Identifies one instance of a type.
 */
public interface TypeInstanceIdentifier {
}
