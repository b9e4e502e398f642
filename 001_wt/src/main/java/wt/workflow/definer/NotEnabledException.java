package wt.workflow.definer;

import wt.workflow.WfException;

/**
 * Raised when a workflow template that is not enabled is used to start a process.
 */
public class NotEnabledException extends WfException {
    /**
     * Kept at 1 so that instances serialized earlier still deserialize.
     */
    static final long serialVersionUID = 1;

    public NotEnabledException() {
        super();
    }

    public NotEnabledException(String message) {
        super(message);
    }

    public NotEnabledException(Throwable cause) {
        super(cause);
    }

    public NotEnabledException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public NotEnabledException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
