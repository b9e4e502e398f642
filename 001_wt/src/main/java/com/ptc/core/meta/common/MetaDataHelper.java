package com.ptc.core.meta.common;

import com.ptc.core.meta.common.impl.LogicalIdentifierFactory;

import wt.util.WTException;

/**
 * Helpers of the type system metadata.
 */
public class MetaDataHelper {

    /** The identifier that the string form names (see LogicalIdentifierFactory). */
    public static Identifier buildIdentifierFromString(String string) throws WTException {
        // A new factory on each call; its one-argument get always builds a type identifier.
        return new LogicalIdentifierFactory().get(string);
    }
}
