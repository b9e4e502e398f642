package com.ptc.core.lwc.ixb.handlers.forattributes;

import wt.inf.container.WTContainerRef;
import wt.type.TypedUtility;
import wt.util.WTException;

/**
 * Import/export of the persisted type attribute: turns a type name given in an import file into
 * the type id that is stored with the objects.
 */
public class ExpImpForPersistedTypeAttr {

    /**
     * @return the persisted type id of the named type (as seen from the container)
     * @throws WTException if the name is empty or names no type
     */
    public static String getPersistedTypeId(String typeName, WTContainerRef containerRef) throws WTException {
        // A null or empty name never reaches the type lookup and fails with the same message as an
        // unknown name.
        String persisted = (typeName == null || typeName.length() == 0) ? null : TypedUtility.getPersistedType(typeName);
        if (persisted == null)
            throw new WTException("No type \"" + typeName + "\" is found.");
        return persisted;
    }
}
