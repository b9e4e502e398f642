/*
 * A checked workflow exception for a variable definition that is not valid. Each constructor
 * passes its arguments straight to WfException, so it keeps the same message, cause and
 * resource-key forms and the registered flag.
 */
package wt.workflow.definer;

import wt.workflow.WfException;

/**
 * Raised when the definition of a workflow variable is not valid.
 */
public class InvalidVariableInfoException extends WfException {
    static final long serialVersionUID = 1;

    public InvalidVariableInfoException() {
        super();
    }

    public InvalidVariableInfoException(String message) {
        super(message);
    }

    public InvalidVariableInfoException(Throwable cause) {
        super(cause);
    }

    /**
     * The resource, key and inserts go unchanged to WfException, which forms the message from
     * them.
     */
    public InvalidVariableInfoException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public InvalidVariableInfoException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
