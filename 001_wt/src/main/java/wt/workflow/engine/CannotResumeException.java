/*
 * Workflow exception adding no fields; each of the five constructors forwards its arguments to the
 * matching WfException constructor unchanged.
 */
package wt.workflow.engine;

import wt.workflow.WfException;

/**
 * Raised when a suspended workflow process or activity can not be resumed.
 */
public class CannotResumeException extends WfException {
    /**
     * A fixed serialVersionUID keeps the serialized form stable instead of one computed from the
     * class shape.
     */
    static final long serialVersionUID = 1;

    public CannotResumeException() {
        super();
    }

    public CannotResumeException(String message) {
        super(message);
    }

    public CannotResumeException(Throwable cause) {
        super(cause);
    }

    public CannotResumeException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public CannotResumeException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
