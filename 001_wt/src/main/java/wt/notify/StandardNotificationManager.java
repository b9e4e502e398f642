package wt.notify;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.util.WTException;

/**
 * Entry point of services that post object events to the notification service directly.
 */
public class StandardNotificationManager {

    /** Notifies the subscribers of each event: the delegate and the event key at the same position. */
    public static void notifyObjectEvent(StandardEventNotificationDelegate[] delegates, String[] eventKeys) throws WTException {
        for (int i = 0; i < delegates.length; i++) {
            NotificationHelper.manager.notifyObjectEvent(delegates[i], eventKeys[i]);
        }
    }
}
