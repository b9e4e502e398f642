package com.ptc.core.rule.server.delegate.init;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.ptc.core.meta.common.TypeIdentifier;

/**
 * The types whose objects initialization rules may set, each with the names of the attributes
 * that the rules may constrain. Types register here.
 */
public class RuleConfigurableTypeAttribute {

    private static final HashMap constrainable = new HashMap();

    public static synchronized void register(TypeIdentifier type, Collection attributeNames) {
        constrainable.put(type, attributeNames);
    }

    /** A copy of the map from type identifier to attribute names. */
    public static synchronized Map getConstrainableAttributes() {
        return new HashMap(constrainable);
    }
}
