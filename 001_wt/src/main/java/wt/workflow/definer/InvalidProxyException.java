package wt.workflow.definer;

import wt.workflow.WfException;

/**
 * Raised when a proxy template refers to no process template or to one it may not use.
 */
public class InvalidProxyException extends WfException {
    /**
     * Kept at 1 so that instances serialized earlier still deserialize; a new value makes them
     * unreadable.
     */
    static final long serialVersionUID = 1;

    public InvalidProxyException() {
        super();
    }

    public InvalidProxyException(String message) {
        super(message);
    }

    public InvalidProxyException(Throwable cause) {
        super(cause);
    }

    public InvalidProxyException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public InvalidProxyException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
