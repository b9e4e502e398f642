package wt.notify;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.util.WTException;

/**
 * The notification service: sends email notifications and keeps subscriptions to object events.
 */
public interface NotificationManager {

    /** The subscription of the id, read with the access checks given. */
    NotificationSubscription getNotificationSubscription(wt.fc.ObjectIdentifier id, NotificationSubscription.CheckAccess checkAccess)
            throws WTException;

    /**
     * Subscribes the recipients to events on each of the targets.
     * @param events the event keys, each mapped to the attribute values it is filtered by (or null)
     */
    void createObjectSubscriptions(NotificationSubscription subscription, WTArrayList recipients, WTCollection targets,
            HashMap events, boolean checkAccess) throws WTException;

    /** Changes an existing subscription to these values, recipients, targets and events. */
    void updateObjectSubscriptions(NotificationSubscription subscription, WTArrayList recipients, WTCollection targets,
            HashMap events, boolean checkAccess, CompositeNotificationSubscription existing) throws WTException;

    /** Notifies the subscribers of the event described by the delegate. */
    void notifyObjectEvent(wt.events.eventNotificationDelegates.StandardEventNotificationDelegate delegate, String eventKey)
            throws WTException;

    /** Sends the notification to its distribution list. */
    void send(EMailNotification notification) throws WTException;

    /**
     * Subscribes the recipients to events on the target.
     * @param events the event keys, each mapped to the attribute values it is filtered by (or null)
     */
    void createObjectSubscription(NotificationSubscription subscription, WTCollection recipients, Persistable target,
            HashMap events, boolean checkAccess) throws WTException;

    /**
     * Subscribes one recipient to events on the target.
     * @param filters the event keys, each mapped to the attribute values it is filtered by (or null)
     */
    void createObjectSubscription(NotificationSubscription subscription, NotifySubscriptionRecipient recipient,
            Notifiable target, boolean checkAccess, HashMap filters, boolean persistent, boolean unique) throws WTException;

    /**
     * Subscribes one recipient to events on the referenced target.
     * @param events the event keys, each mapped to the attribute values it is filtered by (or null)
     */
    void createObjectSubscription(NotificationSubscription subscription, NotifySubscriptionRecipient recipient,
            ObjectReference target, HashMap events, boolean checkAccess) throws WTException;

    /**
     * Subscribes one recipient to events on the target.
     * @param events the event keys, each mapped to the attribute values it is filtered by (or null)
     */
    void createObjectSubscription(NotificationSubscription subscription, NotifySubscriptionRecipient recipient,
            Persistable target, HashMap events, boolean checkAccess) throws WTException;

    /** The recipients of the subscriptions of the subscriber (all when null) to the event on the target. */
    WTCollection getNotificationSubscriptionRecipients(Persistable target, Persistable subscriber, String eventKey,
            String subscriptionKey) throws WTException;

    /** The subscriptions of the subscriber (all when null) to the event on the referenced target. */
    Collection getNotificationSubscriptions(ObjectReference target, ObjectReference subscriber, String eventKey)
            throws WTException;

    /** The subscriptions of the subscriber (all when null) to the event on the target. */
    Collection getNotificationSubscriptions(Persistable target, Persistable subscriber, String eventKey)
            throws WTException;

    /** The subscriptions of the subscriber (all when null) to the event on the target. */
    Collection getNotificationSubscriptions(Persistable target, Persistable subscriber, String eventKey, String subscriptionKey)
            throws WTException;

    /** The subscriptions of the subscriber (all when null) to the event on the target. */
    Collection getNotificationSubscriptions(ObjectReference target, ObjectReference subscriber, String eventKey,
            String subscriptionKey) throws WTException;

    /** The subscriptions (CompositeNotificationSubscription) on the target. */
    Collection getSubscriptionsForTarget(ObjectReference target) throws WTException;

    /** Makes the subscription also for each of the objects. */
    void copyObjectSubscription(CompositeNotificationSubscription subscription, WTArrayList targets) throws WTException;

    /** The subscriptions of the user to the event on the target, as object subscriptions. */
    wt.fc.QueryResult getNotificationSubscriptionsAsObjectSubscriptions(Persistable target, WTUser user, String eventKey,
            String subscriptionKey) throws WTException;

    /** The subscriptions of the user to the event on the targets, as object subscriptions. */
    wt.fc.QueryResult getNotificationSubscriptionsAsObjectSubscriptions(WTArrayList targets, WTUser user, String eventKey,
            String subscriptionKey) throws WTException;

    /** Moves the subscriptions the old owner made on the objects to the new owner. */
    void reassignOwnerSubscriptions(WTCollection objects, WTPrincipal oldOwner, WTPrincipal newOwner) throws WTException;

    /** Removes the subscriber from the subscriptions (removing a subscription left without one). */
    void unsubscribe(Collection subscriptions, ObjectReference subscriber, boolean deleteEmpty) throws WTException;

    /** Removes the subscribers from the subscriptions (removing a subscription left without one). */
    void unsubscribe(Collection subscriptions, Vector subscribers, boolean deleteEmpty) throws WTException;
}
