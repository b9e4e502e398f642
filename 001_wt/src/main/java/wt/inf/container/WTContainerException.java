package wt.inf.container;

import wt.util.WTException;

/**
 * A failure of the container service: a container that cannot be found or used.
 */
public class WTContainerException extends WTException {

    static final long serialVersionUID = 1L;

    public WTContainerException(String message) {
        super(message);
    }

    public WTContainerException(Throwable cause) {
        super(cause);
    }

    /**
     * The message is given as a resource and key with inserts, and is passed on to WTException as
     * is.
     */
    public WTContainerException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }
}
