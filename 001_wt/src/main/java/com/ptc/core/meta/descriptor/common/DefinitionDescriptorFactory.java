package com.ptc.core.meta.descriptor.common;

import java.util.Locale;

import wt.util.WTException;

/**
 * Gives the descriptor of a type or attribute definition, for a context and locale (null for the
 * defaults).
 */
public interface DefinitionDescriptorFactory {

    /**
     * A single descriptor or an array of them, depending on what is passed.
     */
    public Object get(Object definitionIdentifier, Object context, Locale locale) throws WTException;
}
