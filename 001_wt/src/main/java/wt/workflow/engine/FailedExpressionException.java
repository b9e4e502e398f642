/*
 * Adds no fields or logic to WfException; each of its five constructors passes its arguments
 * straight up to the same-shaped superclass constructor.
 */
package wt.workflow.engine;

import wt.workflow.WfException;

/**
 * Raised when a workflow expression (a robot or transition condition) fails to run.
 */
public class FailedExpressionException extends WfException {
    static final long serialVersionUID = 1;

    public FailedExpressionException() {
        super();
    }

    public FailedExpressionException(String message) {
        super(message);
    }

    public FailedExpressionException(Throwable cause) {
        super(cause);
    }

    /**
     * No argument, including null inserts, is checked before it reaches the superclass.
     */
    public FailedExpressionException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public FailedExpressionException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
