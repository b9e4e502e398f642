package com.ptc.core.command.common;

/**
 * A command failed; the message says why. It is a WTException, so a service event listener may
 * throw it to veto an operation.
 */
public class CommandException extends wt.util.WTException {

    static final long serialVersionUID = 1;

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    /**
     * Wraps another failure, such as a WTException raised while executing.
     */
    public CommandException(Throwable cause) {
        super(cause);
    }
}
