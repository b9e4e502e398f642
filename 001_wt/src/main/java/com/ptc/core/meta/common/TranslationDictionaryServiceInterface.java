package com.ptc.core.meta.common;

import wt.util.WTException;

/**
 * The translation dictionaries: each maps a text to its translations by locale.
 */
public interface TranslationDictionaryServiceInterface {

    /** The object id of the named dictionary, 0 when there is none of that name. */
    public long getId(String dictionaryName) throws WTException;
}
