package wt.workflow.engine;

import wt.workflow.WfException;

/**
 * Raised when a workflow variable is given a value that is not valid for it.
 */
public class InvalidDataException extends WfException {
    static final long serialVersionUID = 1;

    public InvalidDataException() {
        super();
    }

    public InvalidDataException(String message) {
        super(message);
    }

    public InvalidDataException(Throwable cause) {
        super(cause);
    }

    /**
     * Takes the message as a key in the named resource bundle with the values to insert, so it can
     * be localized.
     */
    public InvalidDataException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public InvalidDataException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
