package com.ptc.core.meta.common;

/**
 * One value of an association attribute: it leads from a type instance to the instance at its
 * tail.
 */
public interface AssociationIdentifier extends AttributeIdentifier {

    /** The type instance at the tail (the far end) of the association. */
    public TypeInstanceIdentifier getTail();
}
