package wt.router;

import java.io.Serializable;

/**
 * An argument of a method kept in a to-do item until its router posts it.
 */
public abstract class RouterMethodArg implements Serializable {
    /**
     * Kept at 1 because instances are stored inside persisted to-do items.
     */
    static final long serialVersionUID = 1;

    /**
     * Returns the argument to pass to the method.
     */
    public abstract Serializable getMethodArgument();
}
