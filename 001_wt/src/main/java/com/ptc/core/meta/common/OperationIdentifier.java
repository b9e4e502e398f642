package com.ptc.core.meta.common;

/**
 * Identifies the operation (create, update, view, ...) a type instance is prepared for.
 */
public interface OperationIdentifier {

    /** The operation of the name "STDOP|&lt;name&gt;": the create or the update operation. */
    public static OperationIdentifier newOperationIdentifier(String name) {
        // Only the name's ending is checked, so any text before ".create" or ".update" is
        // accepted.
        if (name.endsWith(".create"))
            return new CreateOperationIdentifier();
        if (name.endsWith(".update"))
            return new UpdateOperationIdentifier();
        throw new IllegalArgumentException("Unknown operation " + name);
    }
}
