/*
 * Workflow exception type whose five constructors do nothing but forward to the WfException
 * constructor with the same parameters.
 */
package wt.workflow.engine;

import wt.workflow.WfException;

/**
 * Raised when a required workflow variable has no value.
 */
public class DataMissingException extends WfException {
    /**
     * Fixed at 1 so the serialized form does not depend on a hash Java would otherwise compute
     * from the class.
     */
    static final long serialVersionUID = 1;

    public DataMissingException() {
        super();
    }

    public DataMissingException(String message) {
        super(message);
    }

    public DataMissingException(Throwable cause) {
        super(cause);
    }

    public DataMissingException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public DataMissingException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
