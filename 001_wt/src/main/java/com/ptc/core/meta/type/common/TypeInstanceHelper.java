package com.ptc.core.meta.type.common;

import com.ptc.core.meta.common.AssociationTypeIdentifier;
import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.WCAttributeIdentifier;

/**
 * Helpers on type instances.
 */
public class TypeInstanceHelper {

    /** An identifier for a new value of the attribute, after the values the instance holds. */
    public static AttributeIdentifier acquireNewAttributeIdentifier(TypeInstance instance, AttributeTypeIdentifier attribute) {
        // The next index is one past the highest held, not the count. With indexes 0 and 2 held,
        // it gives 3. Identifiers of other classes are not counted.
        int next = 0;
        for (AttributeIdentifier id : instance.getAttributeIdentifiers(attribute))
            if (id instanceof WCAttributeIdentifier)
                next = Math.max(next, ((WCAttributeIdentifier) id).getIndex() + 1);
        // Nothing is added to the instance, so two calls before a put return the same identifier.
        return new WCAttributeIdentifier(attribute, next);
    }

    /**
     * An identifier for a new value of the association attribute, leading to the tail; the value
     * put under it is the tail.
     */
    public static AttributeIdentifier acquireNewAssociationIdentifier(TypeInstance instance, AssociationTypeIdentifier attribute,
            TypeInstanceIdentifier tail) {
        // The tail is only checked for null. It does not enter into the identifier.
        if (tail == null)
            throw new IllegalArgumentException("An association value needs its tail");
        return acquireNewAttributeIdentifier(instance, attribute);
    }
}
