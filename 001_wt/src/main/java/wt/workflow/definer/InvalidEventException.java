package wt.workflow.definer;

import wt.workflow.WfException;

/**
 * Raised when an event is not one that a node template link can map to an action.
 */
public class InvalidEventException extends WfException {
    /**
     * Kept at 1 so that instances serialized earlier still deserialize.
     */
    static final long serialVersionUID = 1;

    public InvalidEventException() {
        super();
    }

    /**
     * NodeTemplateLink.getAction passes the rejected event's string form as this message.
     */
    public InvalidEventException(String message) {
        super(message);
    }

    public InvalidEventException(Throwable cause) {
        super(cause);
    }

    public InvalidEventException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public InvalidEventException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
