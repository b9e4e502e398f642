package com.ptc.core.meta.container.common;

import java.io.Serializable;

import com.ptc.core.meta.common.AssociationIdentifier;
import com.ptc.core.meta.common.AttributeIdentifier;

/**
 * Base of the attribute container functions: the attribute identifiers of the arguments are
 * resolved from the function's own arguments.
 */
public abstract class AbstractAttributeContainerFunction implements AttributeContainerFunction, Serializable {
    private static final long serialVersionUID = 1;

    /**
     * Subclasses only list their arguments. Nested functions are resolved against the same
     * container and association.
     */
    public AttributeIdentifier[] getArgumentsRecursive(AttributeContainer container, AssociationIdentifier association) {
        return AttributeContainerFunctionUtility.resolveArgumentsRecursive(getArgumentsRecursive(), container, association);
    }
}
