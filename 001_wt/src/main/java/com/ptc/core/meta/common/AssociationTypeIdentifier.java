package com.ptc.core.meta.common;

/**
 * The identifier of an association attribute: an attribute whose values are other type instances
 * (the tails of the association).
 */
public interface AssociationTypeIdentifier extends AttributeTypeIdentifier {
}
