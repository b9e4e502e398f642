package wt.notify;

import wt.fc.collections.WTCollection;

/**
 * A subscription together with its targets and recipients, as the notification service returns it.
 */
public class CompositeNotificationSubscription implements java.io.Serializable {

    /**
     * Kept fixed so serialized instances stay readable after compatible changes to the class.
     */
    static final long serialVersionUID = 1L;

    private final NotificationSubscription notificationSubscription;
    private final WTCollection notifySubscriptionTargets;
    private final WTCollection notifySubscriptionRecipients;

    /**
     * The collections are held as given, not copied.
     */
    public CompositeNotificationSubscription(NotificationSubscription subscription, WTCollection targets, WTCollection recipients) {
        this.notificationSubscription = subscription;
        this.notifySubscriptionTargets = targets;
        this.notifySubscriptionRecipients = recipients;
    }

    public NotificationSubscription getNotificationSubscription() {
        return notificationSubscription;
    }

    /** The targets of the subscription (NotifySubscriptionTarget). */
    public WTCollection getNotifySubscriptionTargets() {
        return notifySubscriptionTargets;
    }

    /** The recipients of the subscription (NotifySubscriptionRecipient). */
    public WTCollection getNotifySubscriptionRecipients() {
        return notifySubscriptionRecipients;
    }

    /** The targets of the subscription, gathered. */
    public ConsolidatedTargets getConsolidatedTargets() {
        // Each call makes a new wrapper around the same targets collection, so changes to one show
        // in the other.
        return new ConsolidatedTargets(notifySubscriptionTargets);
    }

    /** The objects a subscription is made on. */
    public static class ConsolidatedTargets implements java.io.Serializable {

        static final long serialVersionUID = 1L;

        private final WTCollection targets;

        public ConsolidatedTargets(WTCollection targets) {
            this.targets = targets;
        }

        public WTCollection getTargets() {
            return targets;
        }
    }
}
