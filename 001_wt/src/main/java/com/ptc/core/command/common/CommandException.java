package com.ptc.core.command.common;

/**
 * A command failed; the message says why.
 */
public class CommandException extends Exception {

    static final long serialVersionUID = 1;

    public CommandException(String message) {
        super(message);
    }

    public CommandException(Throwable cause) {
        super(cause == null ? null : cause.getLocalizedMessage(), cause);
    }
}
