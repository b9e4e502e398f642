/*
 * Carries failures of the notification service as WTExceptions, built from a message, a cause, or
 * a resource key with inserts.
 */
package wt.notify;

import wt.util.WTException;

/**
 * Thrown by the notification service.
 */
public class NotificationException extends WTException {

    static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }

    public NotificationException(Throwable t) {
        super(t);
    }

    public NotificationException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    /**
     * Keeps the cause as well as the resource-keyed message.
     */
    public NotificationException(Throwable t, String resource, String key, Object[] inserts) {
        super(t, resource, key, inserts);
    }
}
