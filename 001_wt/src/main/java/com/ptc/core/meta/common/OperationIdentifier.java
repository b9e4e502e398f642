package com.ptc.core.meta.common;

/**
 * Identifies the operation (create, update, view, ...) a type instance is prepared for.
 */
public interface OperationIdentifier {
}
