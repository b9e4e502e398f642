package com.ptc.core.meta.common;

import wt.util.WTException;

/**
 * Builds identifiers from their string forms: a type from its name ("WCTYPE|" and the name, or
 * the name), an attribute from its name ("IBA|" and the name, or the name) in a type.
 */
public interface IdentifierFactory {

    public Identifier get(String name) throws IllegalFormatException;

    /**
     * The same attribute name in another context type gives a different, unequal attribute
     * identifier.
     */
    public Identifier get(String attributeName, TypeIdentifier context) throws IllegalFormatException;

    /** The attributes of the names, in the type named by context. */
    public Identifier[] get(String[] attributeNames, String context) throws WTException;
}
