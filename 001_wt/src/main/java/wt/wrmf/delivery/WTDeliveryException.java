/*
 * Checked exception for delivery failures. Each constructor passes straight to the matching
 * WTException constructor, taking a plain message, a cause, or a resource bundle name with a
 * message key and its arguments.
 */
package wt.wrmf.delivery;

import wt.util.WTException;

/**
 * A failure to send, receive or deliver a shipping item.
 */
public class WTDeliveryException extends WTException {
    static final long serialVersionUID = 1;

    public WTDeliveryException() {
        super();
    }

    public WTDeliveryException(String message) {
        super(message);
    }

    public WTDeliveryException(Throwable t) {
        super(t);
    }

    /**
     * resource names a bundle such as deliveryResource, key is one of its entry keys like "0", and
     * args fill its {n} placeholders in order.
     */
    public WTDeliveryException(String resource, String key, Object[] args) {
        super(resource, key, args);
    }

    public WTDeliveryException(Throwable t, String resource, String key, Object[] args) {
        super(t, resource, key, args);
    }
}
