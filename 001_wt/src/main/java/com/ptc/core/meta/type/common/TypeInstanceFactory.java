package com.ptc.core.meta.type.common;

import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.WCTypeInstanceIdentifier;
import com.ptc.core.meta.type.common.impl.WCTypeInstance;

/**
 * Makes type instances.
 */
public class TypeInstanceFactory {

    /** An instance, holding no attributes yet, of the identified object or new object. */
    public static TypeInstance newTypeInstance(TypeInstanceIdentifier identifier) {
        // Only a WCTypeInstanceIdentifier is accepted; any other identifier fails with a
        // ClassCastException.
        WCTypeInstanceIdentifier id = (WCTypeInstanceIdentifier) identifier;
        // The type is taken from the identifier, with no lookup of the object.
        return new WCTypeInstance(id.getDefinitionIdentifier(), id);
    }
}
