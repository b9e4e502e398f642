package com.ptc.core.meta.common;

/**
 * Identifies a type, either a modeled class or a subtype defined in the type manager.
 */
public interface TypeIdentifier extends Identifier {

    /** The name of the type (a class name, or the name of a subtype). */
    public String getTypename();

    /** Whether this type is the given type or descends from it. */
    public boolean isDescendedFrom(TypeIdentifier ancestor);

    /** The identifier of a new (not yet persisted) instance of this type. */
    public TypeInstanceIdentifier newTypeInstanceIdentifier();

    /** The external form of the type: "WCTYPE|" and its name. */
    public default String toExternalForm() {
        // For example "wt.part.WTPart|sub" gives "WCTYPE|wt.part.WTPart|sub"; WCTypeIdentifier
        // strips this prefix again when given it.
        return "WCTYPE|" + getTypename();
    }
}
