package com.ptc.core.meta.type.runtime.server;

import com.ptc.core.meta.common.TypeIdentifier;

/**
 * Answers questions about the types of the type model.
 */
public interface TypeModel {

    /** Whether the type is an interface (a type that no object is of directly). */
    public boolean isInterfaceType(TypeIdentifier type);
}
