/*
 * Each constructor passes its arguments unchanged to the matching WTException constructor: no
 * arguments, a plain message, a cause, or a resource bundle with key and insert values, optionally
 * with a cause.
 */
package wt.org;

import wt.util.WTException;

/**
 * Thrown when no user of the given name is known.
 */
public class UserNotFoundException extends WTException {

    static final long serialVersionUID = 1L;

    public UserNotFoundException() {
        super();
    }

    public UserNotFoundException(String message) {
        super(message);
    }

    public UserNotFoundException(Throwable t) {
        super(t);
    }

    public UserNotFoundException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public UserNotFoundException(Throwable t, String resource, String key, Object[] inserts) {
        super(t, resource, key, inserts);
    }
}
