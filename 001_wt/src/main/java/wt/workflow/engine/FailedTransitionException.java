/*
 * Workflow exception holding nothing beyond its base class: every one of its five constructors
 * simply calls the WfException constructor taking the same arguments.
 */
package wt.workflow.engine;

import wt.workflow.WfException;

/**
 * Raised when a workflow process or activity refuses a change of state.
 */
public class FailedTransitionException extends WfException {
    /**
     * A fixed version number keeps serialized instances readable after the class is recompiled, as
     * long as its shape stays compatible.
     */
    static final long serialVersionUID = 1;

    public FailedTransitionException() {
        super();
    }

    public FailedTransitionException(String message) {
        super(message);
    }

    public FailedTransitionException(Throwable cause) {
        super(cause);
    }

    public FailedTransitionException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public FailedTransitionException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
