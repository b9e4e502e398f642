/*
 * Carries no state beyond what WfException holds: all five constructors only call the superclass
 * constructor with the same argument list.
 */
package wt.workflow.engine;

import wt.workflow.WfException;

/**
 * Raised when a workflow process or activity can not be started.
 */
public class CannotStartException extends WfException {
    static final long serialVersionUID = 1;

    public CannotStartException() {
        super();
    }

    public CannotStartException(String message) {
        super(message);
    }

    public CannotStartException(Throwable cause) {
        super(cause);
    }

    public CannotStartException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    /**
     * Cause and resource-key data are passed together, in the same order, to the superclass.
     */
    public CannotStartException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
