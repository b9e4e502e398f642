package com.ptc.core.meta.container.common;

import wt.util.WTException;

/**
 * Thrown when an attribute container function gets an argument it cannot work with.
 */
public class InvalidFunctionArgumentException extends WTException {
    static final long serialVersionUID = 1;

    /**
     * Without a message, a fixed generic text is used.
     */
    public InvalidFunctionArgumentException() {
        super("Invalid attribute container function argument");
    }

    public InvalidFunctionArgumentException(String message) {
        super(message);
    }
}
