package com.ptc.core.meta.container.common;

import com.ptc.core.meta.common.AssociationIdentifier;
import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.ServerCalculatedAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.WCAttributeIdentifier;
import com.ptc.core.meta.common.impl.WCAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helpers for attribute container functions: resolving their arguments against a container.
 */
public class AttributeContainerFunctionUtility {

    /**
     * The attribute identifiers among the arguments, those the container holds for the attribute
     * type arguments, and those of nested functions resolved against the container in turn.
     */
    public static AttributeIdentifier[] resolveArgumentsRecursive(Object[] arguments, AttributeContainer container,
            AssociationIdentifier association) {
        List<AttributeIdentifier> result = new ArrayList<AttributeIdentifier>();
        for (Object argument : arguments) {
            if (argument instanceof AttributeIdentifier) {
                result.add((AttributeIdentifier) argument);
            } else if (argument instanceof AttributeTypeIdentifier) {
                for (AttributeIdentifier held : container.getAttributeIdentifiers((AttributeTypeIdentifier) argument)) {
                    result.add(held);
                }
            } else if (argument instanceof AttributeContainerFunction) {
                for (AttributeIdentifier nested : ((AttributeContainerFunction) argument).getArgumentsRecursive(container, association)) {
                    result.add(nested);
                }
            }
        }
        return result.toArray(new AttributeIdentifier[result.size()]);
    }

    /**
     * The value of an argument in the container: a nested function is calculated, an attribute
     * is read from the container (which holds the values of associated instances as well), any
     * other argument is a constant and stands for itself.
     */
    public static Object resolveArgument(AttributeContainer container, AssociationIdentifier association, Object argument)
            throws InvalidFunctionArgumentException {
        if (argument instanceof AttributeContainerFunction)
            return ((AttributeContainerFunction) argument).calculate(container, association);
        if (argument instanceof AttributeTypeIdentifier)
            return container.get((AttributeTypeIdentifier) argument);
        if (argument instanceof AttributeIdentifier)
            return container.get((AttributeIdentifier) argument);
        return argument;
    }

    /** The argument the map puts in place of the given one; a nested function is cloned the same way. */
    public static Object cloneAndMapArgument(HashMap argumentMap, Object argument) throws InvalidFunctionArgumentException {
        if (argumentMap != null && argumentMap.containsKey(argument))
            return argumentMap.get(argument);
        if (argument instanceof AttributeContainerFunction)
            return ((AttributeContainerFunction) argument).cloneWithNewArguments(argumentMap);
        return argument;
    }

    /**
     * The external form of an argument, read back by {@link #argValueOf}: a string is quoted, an
     * attribute value is its attribute's external form and "[index]".
     */
    public static String getArgumentString(Object argument) {
        if (argument instanceof String)
            return "\"" + argument + "\"";
        if (argument instanceof TypeIdentifier)
            return ((TypeIdentifier) argument).toExternalForm();
        if (argument instanceof AttributeTypeIdentifier)
            return ((AttributeTypeIdentifier) argument).toExternalForm();
        return String.valueOf(argument);
    }

    /** The argument of an external form written by {@link #getArgumentString}. */
    public static Object argValueOf(String externalForm) throws InvalidFunctionArgumentException {
        String form = externalForm.trim();
        if (form.equals("null"))
            return null;
        if (form.length() > 1 && form.startsWith("\"") && form.endsWith("\""))
            return form.substring(1, form.length() - 1);
        int i = form.lastIndexOf('~');
        if (i > 0) {
            String name = form.substring(i + 1);
            int index = name.endsWith("]") ? name.lastIndexOf('[') : -1;
            String attributeName = index < 0 ? name : name.substring(0, index);
            TypeIdentifier context = new WCTypeIdentifier(form.substring(0, i));
            AttributeTypeIdentifier attribute = attributeName.startsWith(ServerCalculatedAttributeTypeIdentifier.PREFIX)
                    ? new ServerCalculatedAttributeTypeIdentifier(attributeName, context) : new WCAttributeTypeIdentifier(attributeName, context);
            return index < 0 ? attribute : new WCAttributeIdentifier(attribute, Integer.parseInt(name.substring(index + 1, name.length() - 1)));
        }
        if (form.startsWith(WCTypeIdentifier.PREFIX))
            return new WCTypeIdentifier(form);
        throw new InvalidFunctionArgumentException("Not the external form of an argument: " + externalForm);
    }
}
