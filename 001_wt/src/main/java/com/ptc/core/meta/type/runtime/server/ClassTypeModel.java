package com.ptc.core.meta.type.runtime.server;

import com.ptc.core.meta.common.TypeIdentifier;

/**
 * The type model of the modeled classes: a type is an interface when the class it names is one.
 */
public class ClassTypeModel implements TypeModel {

    public boolean isInterfaceType(TypeIdentifier type) {
        try {
            // A name that no class has gives false, not an error.
            return Class.forName(type.getTypename()).isInterface();
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }
}
