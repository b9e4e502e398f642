package wt.workflow.engine;

import wt.workflow.WfException;

/**
 * Raised when a state transition is not allowed from the current state of a workflow object.
 */
public class TransitionNotAllowedException extends WfException {
    static final long serialVersionUID = 1;

    public TransitionNotAllowedException() {
        super();
    }

    public TransitionNotAllowedException(String message) {
        super(message);
    }

    public TransitionNotAllowedException(Throwable cause) {
        super(cause);
    }

    public TransitionNotAllowedException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    /**
     * Keeps the underlying failure as the cause, with a message given as a resource bundle key and
     * the values to insert.
     */
    public TransitionNotAllowedException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
