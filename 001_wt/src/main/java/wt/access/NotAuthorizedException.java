package wt.access;

import wt.util.WTException;

/**
 * Thrown when the session principal does not hold the permission an operation needs.
 */
public class NotAuthorizedException extends WTException {

    /**
     * Exceptions are serialized with their class, so keep this fixed to read back earlier forms.
     */
    static final long serialVersionUID = 1L;

    public NotAuthorizedException(String message) {
        super(message);
    }

    public NotAuthorizedException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public NotAuthorizedException(Throwable t, String resource, String key, Object[] inserts) {
        super(t, resource, key, inserts);
    }
}
