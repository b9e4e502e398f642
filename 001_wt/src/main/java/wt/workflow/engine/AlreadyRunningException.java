package wt.workflow.engine;

import wt.workflow.WfException;

/**
 * Raised when a workflow activity or process that is already running is started again.
 */
public class AlreadyRunningException extends WfException {
    /**
     * Kept fixed so that serialized instances stay readable.
     */
    static final long serialVersionUID = 1;

    public AlreadyRunningException() {
        super();
    }

    public AlreadyRunningException(String message) {
        super(message);
    }

    public AlreadyRunningException(Throwable cause) {
        super(cause);
    }

    /**
     * The message is looked up by key in the named resource bundle, and the inserts fill its
     * placeholders in order.
     */
    public AlreadyRunningException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public AlreadyRunningException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
