package wt.sandbox;

import wt.util.WTException;

/**
 * Raised by sandbox operations (checkout to and checkin from project sandboxes); it may carry
 * additional messages about the objects at fault.
 */
public class SandboxException extends WTException {
    static final long serialVersionUID = 1;

    public SandboxException() {
        super();
    }

    public SandboxException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }

    /**
     * additionalMessages carries the per-object messages. The other constructors leave them out.
     */
    public SandboxException(Throwable cause, String resource, String key, Object[] inserts, Object[] additionalMessages) {
        super(cause, resource, key, inserts, additionalMessages);
    }
}
