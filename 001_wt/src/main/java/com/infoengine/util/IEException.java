package com.infoengine.util;

/**
 * Thrown by the directory access layer when a directory request fails.
 */
public class IEException extends Exception {

    static final long serialVersionUID = 1L;

    public IEException(String message) {
        super(message);
    }

    public IEException(String message, Throwable cause) {
        super(message, cause);
    }

    public IEException(Throwable cause) {
        super(cause);
    }

    /** Returns the exception that caused this one, or null. */
    public Throwable getNestedThrowable() {
        // The same as getCause(); null when the exception was built with a message only.
        return getCause();
    }
}
