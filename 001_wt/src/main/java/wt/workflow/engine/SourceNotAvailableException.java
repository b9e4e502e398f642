package wt.workflow.engine;

import wt.workflow.WfException;

/**
 * Raised when the workflow object an event audit records as its source no longer exists.
 */
public class SourceNotAvailableException extends WfException {
    static final long serialVersionUID = 1;

    public SourceNotAvailableException() {
        super();
    }

    public SourceNotAvailableException(String message) {
        super(message);
    }

    public SourceNotAvailableException(Throwable cause) {
        super(cause);
    }

    public SourceNotAvailableException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    /**
     * Keeps the underlying failure as the cause, with a message given as a resource bundle key and
     * the values to insert.
     */
    public SourceNotAvailableException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
