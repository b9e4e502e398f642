/*
 * Workflow exception with no state of its own; its five constructors hand their arguments
 * unchanged to the WfException constructor of the same shape.
 */
package wt.workflow.engine;

import wt.workflow.WfException;

/**
 * Raised when a workflow process or activity can not be completed.
 */
public class CannotCompleteException extends WfException {
    static final long serialVersionUID = 1;

    public CannotCompleteException() {
        super();
    }

    public CannotCompleteException(String message) {
        super(message);
    }

    public CannotCompleteException(Throwable cause) {
        super(cause);
    }

    /**
     * No argument is checked here; null or empty values reach WfException as given.
     */
    public CannotCompleteException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public CannotCompleteException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
