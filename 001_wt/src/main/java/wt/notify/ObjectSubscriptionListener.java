package wt.notify;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;

/**
 * An object that is called back when an event it subscribed to is posted on an object.
 */
public interface ObjectSubscriptionListener {

    /**
     * Called synchronously for each subscribed event. An exception thrown here stops the
     * notification of the remaining subscriptions.
     */
    void notifyObjectEvent(ObjectIdentifier targetId, String eventKey) throws WTException;
}
