package wt.notify;

import wt.services.ServiceFactory;

/**
 * Entry point to the notification service.
 */
public class NotificationHelper {

    /** The notification service. */
    public static final NotificationManager manager = ServiceFactory.getService(NotificationManager.class);
}
