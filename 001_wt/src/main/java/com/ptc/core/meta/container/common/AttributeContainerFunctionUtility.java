package com.ptc.core.meta.container.common;

import com.ptc.core.meta.common.AssociationIdentifier;
import com.ptc.core.meta.common.AttributeIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for attribute container functions: resolving their arguments against a container.
 */
public class AttributeContainerFunctionUtility {

    /**
     * The attribute identifiers among the arguments, with those of nested functions resolved
     * against the container in turn.
     */
    public static AttributeIdentifier[] resolveArgumentsRecursive(Object[] arguments, AttributeContainer container,
            AssociationIdentifier association) {
        List<AttributeIdentifier> result = new ArrayList<AttributeIdentifier>();
        for (Object argument : arguments) {
            if (argument instanceof AttributeIdentifier) {
                result.add((AttributeIdentifier) argument);
            } else if (argument instanceof AttributeContainerFunction) {
                for (AttributeIdentifier nested : ((AttributeContainerFunction) argument).getArgumentsRecursive(container, association)) {
                    result.add(nested);
                }
            }
        }
        return result.toArray(new AttributeIdentifier[result.size()]);
    }
}
