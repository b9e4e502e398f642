package com.ptc.core.meta.container.common;

import com.ptc.core.meta.common.AssociationIdentifier;
import com.ptc.core.meta.common.AttributeIdentifier;

import java.util.HashMap;

/**
 * A function that calculates the value of an attribute from other attributes (its arguments) of
 * an attribute container. Its external form (toString) is read back by {@link #valueOf}.
 */
public interface AttributeContainerFunction {

    /**
     * Calculates from the attributes of the container's own instance.
     */
    public Object calculate(AttributeContainer container) throws InvalidFunctionArgumentException;

    /** Calculates for the instance at the tail of the association (or the container's own when null). */
    public Object calculate(AttributeContainer container, AssociationIdentifier association) throws InvalidFunctionArgumentException;

    /** A copy of the function whose arguments are replaced through the map (old argument to new). */
    public AttributeContainerFunction cloneWithNewArguments(HashMap argumentMap) throws InvalidFunctionArgumentException;

    /**
     * The direct arguments: attribute identifiers, nested functions (as themselves) or constants.
     */
    public Object[] getArguments();

    /** The arguments, with those of nested functions. */
    public Object[] getArgumentsRecursive();

    /** The attribute identifiers of the container that the arguments resolve to. */
    public AttributeIdentifier[] getArgumentsRecursive(AttributeContainer container, AssociationIdentifier association);

    public Object getPrimaryArgument();

    /** The function of an external form. */
    public AttributeContainerFunction valueOf(String externalForm) throws InvalidFunctionArgumentException;
}
