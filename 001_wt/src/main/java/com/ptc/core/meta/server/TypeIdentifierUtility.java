package com.ptc.core.meta.server;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;

import wt.fc.ObjectReference;
import wt.type.TypedUtility;

/**
 * The server side access to type identifiers; it answers through TypedUtility.
 */
public class TypeIdentifierUtility {

    public static TypeIdentifier getTypeIdentifier(Object object) {
        return TypedUtility.getTypeIdentifier(object);
    }

    /** The type identifier of a type stored by its name (a class name or a type name). */
    public static TypeIdentifier getTypeIdentifierFromPersistedType(String persistedType) {
        // A persisted type name takes the same path as any string passed to
        // TypedUtility.getTypeIdentifier.
        return TypedUtility.getTypeIdentifier(persistedType);
    }

    public static TypeInstanceIdentifier getTypeInstanceIdentifier(Object object) {
        return TypedUtility.getTypeInstanceIdentifier(object);
    }

    public static TypeInstanceIdentifier[] getTypeInstanceIdentifiers(Object[] objects) {
        // The result matches the objects in length and order. The array itself must not be null.
        TypeInstanceIdentifier[] identifiers = new TypeInstanceIdentifier[objects.length];
        for (int i = 0; i < objects.length; i++)
            identifiers[i] = TypedUtility.getTypeInstanceIdentifier(objects[i]);
        return identifiers;
    }

    public static ObjectReference getObjectReference(TypeInstanceIdentifier identifier) {
        return TypedUtility.getObjectReference(identifier);
    }
}
