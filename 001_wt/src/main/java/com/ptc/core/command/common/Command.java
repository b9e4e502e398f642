package com.ptc.core.command.common;

import java.io.Serializable;

/**
 * A command of the type system: its input is set on it, {@link #execute} does the work and
 * returns the command, which then holds the result.
 */
public interface Command extends Serializable {

    /**
     * Returns the command itself, so the caller reads the result from the returned object.
     */
    public Command execute() throws CommandException;
}
