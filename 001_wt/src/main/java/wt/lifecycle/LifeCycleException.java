package wt.lifecycle;

import wt.util.WTException;

/**
 * Raised when a life cycle operation (such as setting up the team or a state change) fails.
 */
public class LifeCycleException extends WTException {
    static final long serialVersionUID = 1;

    /**
     * The resource and key name a localized message, and the inserts fill its arguments.
     */
    public LifeCycleException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public LifeCycleException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps the cause together with the localized message.
     */
    public LifeCycleException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
