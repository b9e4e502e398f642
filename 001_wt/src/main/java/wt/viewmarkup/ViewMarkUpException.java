/*
 * Checked exception for failed view markup operations. Its constructors pass a message, a cause,
 * or a bundle key with inserts on to WTException.
 */
package wt.viewmarkup;

import wt.util.WTException;

/**
 * A view markup operation failed.
 */
public class ViewMarkUpException extends WTException {

    static final long serialVersionUID = 1;

    public ViewMarkUpException(String message) {
        super(message);
    }

    public ViewMarkUpException(Throwable cause) {
        super(cause);
    }

    public ViewMarkUpException(Throwable cause, String message) {
        super(cause, message);
    }

    /**
     * Takes the message from a resource bundle instead of a literal string. For example,
     * viewmarkupResource with IMAGE_NOT_PERSISTED and one insert for the image.
     */
    public ViewMarkUpException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }
}
