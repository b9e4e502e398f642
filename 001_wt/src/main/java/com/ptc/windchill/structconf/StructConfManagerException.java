/*
 * Checked exception for a failure of the configuration tool, with a message and, through the
 * second constructor, its underlying cause.
 */
package com.ptc.windchill.structconf;

/**
 * A failure of the property configuration tool.
 */
public class StructConfManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public StructConfManagerException(String message) {
        super(message);
    }

    public StructConfManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
