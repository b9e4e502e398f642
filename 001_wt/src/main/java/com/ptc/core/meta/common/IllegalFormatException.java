package com.ptc.core.meta.common;

import wt.util.WTException;

/**
 * Thrown when a string cannot be read as an identifier (a type or attribute name in a form that
 * the identifier factory does not know).
 */
public class IllegalFormatException extends WTException {
    /**
     * A WTException, so callers that catch WTException catch this too.
     */
    static final long serialVersionUID = 1;

    public IllegalFormatException(String message) {
        super(message);
    }
}
