package wt.vc.wip;

import wt.util.WTMessage;

/**
 * Raised when an iteration that is not the latest of its version is checked out where that is not
 * allowed.
 */
public class NonLatestCheckoutException extends WorkInProgressException {
    static final long serialVersionUID = 1;

    public NonLatestCheckoutException(WTMessage message) {
        super(message);
    }

    /**
     * resource and key pick the message, and inserts fill its placeholders.
     */
    public NonLatestCheckoutException(String resource, String key, Object[] inserts, Object[] objects) {
        super(resource, key, inserts, objects);
    }
}
