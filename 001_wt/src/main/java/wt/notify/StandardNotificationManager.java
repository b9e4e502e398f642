/*
 * Keeps notification subscriptions in the persistence layer and acts on them. Every create and
 * update method passes to store, which persists the subscription if it is new, then its recipient
 * rows, then one target row per object and event key. The finders pass to findSubscriptions, which
 * queries target rows by object id, groups them by subscription and loads each subscription's
 * recipients with a further query. notifyObjectEvent uses that lookup to call back listener
 * subscribers and to hand the principals to send, which builds a single SMTP message with
 * javax.mail. reassignOwnerSubscriptions and unsubscribe rewrite or delete recipient rows, and
 * unsubscribe can also delete a subscription that has lost all of its recipients.
 */
package wt.notify;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * The notification service over the persistence layer. A subscription is a stored
 * NotificationSubscription with its recipients (NotifySubscriptionRecipient) and one
 * NotifySubscriptionTarget per target object and event key, both pointing back at it. Email goes
 * through javax.mail to the SMTP host ("host" or "host:port") of the wt.mail.mailhost property
 * (localhost by default), from the address of wt.mail.from (wcadmin@localhost by default);
 * when no mail server answers, the failure is logged and the caller goes on.
 */
public class StandardNotificationManager extends StandardManager implements NotificationManager, Serializable {

    static final long serialVersionUID = 1L;

    private static final String CLASSNAME = StandardNotificationManager.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * initialize, inherited from StandardManager, runs before the instance is returned, so callers
     * receive a manager that is ready to use.
     */
    public static StandardNotificationManager newStandardNotificationManager() throws WTException {
        StandardNotificationManager instance = new StandardNotificationManager();
        instance.initialize();
        return instance;
    }

    /** Notifies the subscribers of each event: the delegate and the event key at the same position. */
    public static void notifyObjectEvent(StandardEventNotificationDelegate[] delegates, String[] eventKeys) throws WTException {
        // Pairs the arrays by index. eventKeys must be at least as long as delegates, or the loop
        // fails with an index error. Each call goes through NotificationHelper.manager, not
        // through this class.
        for (int i = 0; i < delegates.length; i++) {
            NotificationHelper.manager.notifyObjectEvent(delegates[i], eventKeys[i]);
        }
    }

    // ------------------------------------------------------------------ sending

    public void send(EMailNotification notification) throws WTException {
        // Builds the To list from the list's resolved users and then from its extra raw addresses.
        // A null distribution list leaves the list empty.
        List<InternetAddress> to = new ArrayList<InternetAddress>();
        if (notification.getDistributionList() != null) {
            for (Enumeration e = notification.getDistributionList().getResolvedUsers(); e.hasMoreElements();) {
                WTUser user = (WTUser) e.nextElement();
                String address = user.getEMail();
                // A user with a null or empty address is skipped with only a debug log, so users
                // without mail do not stop delivery to the others.
                if (address == null || address.length() == 0) {
                    logger.debug("no email address for " + user.getName());
                    continue;
                }
                // A malformed address is logged and dropped, so one bad address does not keep the
                // message from the other recipients.
                try {
                    to.add(new InternetAddress(address));
                } catch (MessagingException ex) {
                    logger.warn("bad email address of " + user.getName() + ": " + address);
                }
            }
            for (String address : notification.getDistributionList().getEmailAddresses()) {
                try {
                    to.add(new InternetAddress(address));
                } catch (MessagingException ex) {
                    logger.warn("bad email address: " + address);
                }
            }
        }
        // With no usable address, the method returns before reading properties or contacting any
        // server.
        if (to.isEmpty()) {
            logger.info("notification \"" + notification.getSubject() + "\" has no recipient with an email address");
            return;
        }
        // These defaults stand if wt.properties cannot be read. A sender set on the notification
        // is used as given, and wt.mail.from is read only when it is null.
        String host = "localhost";
        String sender = notification.getSender();
        try {
            WTProperties props = WTProperties.getLocalProperties();
            host = props.getProperty("wt.mail.mailhost", host);
            if (sender == null) {
                sender = props.getProperty("wt.mail.from", "wcadmin@localhost");
            }
        } catch (java.io.IOException e) {
            logger.warn("cannot read wt.properties: " + e);
        }
        Properties mailProps = new Properties();
        // Splits at the last colon. "smtphost:2525" gives host "smtphost" and port "2525".
        // "smtphost" has no colon (-1), so only the host is set. A leading colon (index 0) leaves
        // the whole string as the host.
        int colon = host.lastIndexOf(':');
        mailProps.put("mail.smtp.host", colon > 0 ? host.substring(0, colon) : host);
        if (colon > 0) {
            mailProps.put("mail.smtp.port", host.substring(colon + 1));
        }
        // Both timeouts are 10000 ms, so an unreachable or stalled server fails within about ten
        // seconds instead of blocking the caller.
        mailProps.put("mail.smtp.connectiontimeout", "10000");
        mailProps.put("mail.smtp.timeout", "10000");
        // Delivery failures (MessagingException) are logged, not thrown, so event processing that
        // calls send carries on even when no mail server answers.
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(mailProps));
            message.setFrom(new InternetAddress(sender));
            message.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[to.size()]));
            message.setSubject(subjectOf(notification));
            message.setSentDate(new Date());
            message.setText(bodyOf(notification));
            Transport.send(message);
            logger.info("sent notification \"" + message.getSubject() + "\" to " + to);
        } catch (MessagingException e) {
            logger.warn("could not send notification \"" + notification.getSubject() + "\" to " + to + " through " + host + ": " + e);
        }
    }

    /**
     * An explicit subject always wins. A template notification with no subject uses its localized
     * resource message, but only when both the resource and the message key are set. Every other
     * case falls back to "" so setSubject never receives null.
     */
    private static String subjectOf(EMailNotification notification) {
        if (notification.getSubject() == null && notification instanceof TemplateEmailNotification) {
            TemplateEmailNotification t = (TemplateEmailNotification) notification;
            if (t.getSubjectResource() != null && t.getSubjectMessageKey() != null) {
                return new wt.util.WTMessage(t.getSubjectResource(), t.getSubjectMessageKey(), t.getSubjectInserts()).getLocalizedMessage();
            }
        }
        return notification.getSubject() == null ? "" : notification.getSubject();
    }

    /**
     * A plain notification with a body is sent unchanged. Otherwise the body starts with the
     * subject line, and a template notification adds a "key: value" line for each context map
     * entry, or the context's toString when the context is not a map.
     */
    private static String bodyOf(EMailNotification notification) {
        if (notification instanceof SimpleEmailNotification && ((SimpleEmailNotification) notification).getBody() != null) {
            return ((SimpleEmailNotification) notification).getBody();
        }
        StringBuilder body = new StringBuilder(subjectOf(notification)).append('\n');
        if (notification instanceof TemplateEmailNotification) {
            // the template files are not part of the program: the body lists the values the template would show
            Object processor = ((TemplateEmailNotification) notification).getTemplateProcessor();
            Object context = (processor instanceof wt.notify.templateProcessor.BasicNotificationTemplateProcessor)
                    ? ((wt.notify.templateProcessor.BasicNotificationTemplateProcessor) processor).getContextObj() : null;
            if (context instanceof Map) {
                for (Object e : ((Map) context).entrySet()) {
                    body.append('\n').append(((Map.Entry) e).getKey()).append(": ").append(((Map.Entry) e).getValue());
                }
            }
            else if (context != null) {
                body.append('\n').append(context);
            }
        }
        return body.toString();
    }

    /**
     * Calls back the listening recipients of the subscriptions to the event on the delegate's
     * target, and mails the others the subscription's subject and message.
     */
    public void notifyObjectEvent(StandardEventNotificationDelegate delegate, String eventKey) throws WTException {
        // A non-persistent target has no object id to query by, so it can have no stored
        // subscriptions, and the method returns.
        Persistable target = delegate.getTarget();
        if (target == null || !PersistenceHelper.isPersistent(target)) {
            return;
        }
        // Only targets whose event key equals eventKey match. Targets stored without an event key
        // are not selected for a non-null event.
        for (Iterator i = findSubscriptions(ObjectReference.newObjectReference(target), null, eventKey, null).iterator(); i.hasNext();) {
            CompositeNotificationSubscription cns = (CompositeNotificationSubscription) i.next();
            NotificationSubscription subscription = cns.getNotificationSubscription();
            WTDistributionList list = new WTDistributionList();
            for (Iterator r = cns.getNotifySubscriptionRecipients().persistableIterator(); r.hasNext();) {
                NotifySubscriptionRecipient recipient = (NotifySubscriptionRecipient) r.next();
                Object subscriber = recipient.getSubscriberRef() == null ? null : recipient.getSubscriberRef().getObject();
                // Listeners are called synchronously while the loop runs, and a WTException from
                // one stops the remaining recipients and subscriptions. Principals are collected
                // for mail, and any other kind of subscriber is ignored.
                if (subscriber instanceof ObjectSubscriptionListener) {
                    ((ObjectSubscriptionListener) subscriber).notifyObjectEvent(PersistenceHelper.getObjectIdentifier(target), eventKey);
                }
                else if (subscriber instanceof WTPrincipal) {
                    list.addPrincipal((WTPrincipal) subscriber);
                }
            }
            // One mail goes out per matching subscription. If no principal was collected, send
            // logs that there is no recipient and returns.
            SimpleEmailNotification mail = new SimpleEmailNotification(list);
            // Without a stored subject, the subject is the event type, a colon and the target
            // description, for example "CHANGE: Part 0001". The body then falls back to that
            // subject when the subscription has no message.
            mail.setSubject(subscription.getSubject() != null ? subscription.getSubject() : delegate.getEventType() + ": " + delegate.getTargetDescription());
            mail.setBody(subscription.getMessage() != null ? subscription.getMessage() : mail.getSubject());
            send(mail);
        }
    }

    // ------------------------------------------------------------------ subscribing

    public void createObjectSubscriptions(NotificationSubscription subscription, WTArrayList recipients, WTCollection targets,
            HashMap events, boolean checkAccess) throws WTException {
        store(subscription, recipients, targets, events);
    }

    public void createObjectSubscription(NotificationSubscription subscription, WTCollection recipients, Persistable target,
            HashMap events, boolean checkAccess) throws WTException {
        store(subscription, recipients, listOf(target), events);
    }

    public void createObjectSubscription(NotificationSubscription subscription, NotifySubscriptionRecipient recipient,
            Notifiable target, boolean checkAccess, HashMap filters, boolean persistent, boolean unique) throws WTException {
        // With unique set, nothing is stored if a subscription with the same key already has a
        // target on this object and lists this subscriber, whatever its event.
        if (unique && !getNotificationSubscriptions(ObjectReference.newObjectReference((Persistable) target), recipient.getSubscriberRef(), null,
                subscription.getSubscriptionKey()).isEmpty()) {
            return;
        }
        // The filters map plays the role of the events map: event keys mapped to attribute
        // filters.
        store(subscription, listOf(recipient), listOf((Persistable) target), filters);
    }

    public void createObjectSubscription(NotificationSubscription subscription, NotifySubscriptionRecipient recipient,
            ObjectReference target, HashMap events, boolean checkAccess) throws WTException {
        // The reference is resolved to its object here, so the target row refers to the object
        // itself.
        store(subscription, listOf(recipient), listOf(target.getObject()), events);
    }

    public void createObjectSubscription(NotificationSubscription subscription, NotifySubscriptionRecipient recipient,
            Persistable target, HashMap events, boolean checkAccess) throws WTException {
        store(subscription, listOf(recipient), listOf(target), events);
    }

    public void updateObjectSubscriptions(NotificationSubscription subscription, WTArrayList recipients, WTCollection targets,
            HashMap events, boolean checkAccess, CompositeNotificationSubscription existing) throws WTException {
        // Only the old recipient and target rows are deleted. The subscription row is kept and,
        // being persistent, is not stored again by store, which then adds the new rows to it.
        if (existing != null) {
            PersistenceHelper.manager.delete(existing.getNotifySubscriptionRecipients());
            PersistenceHelper.manager.delete(existing.getNotifySubscriptionTargets());
        }
        store(subscription, recipients, targets, events);
    }

    /**
     * Builds one target per pair of model target and new object, each with the model's
     * subscription, event key and filters. For example, 2 model targets and 3 objects give 6 new
     * rows. No recipients are copied, since they belong to the subscription and are shared by the
     * copies.
     */
    public void copyObjectSubscription(CompositeNotificationSubscription subscription, WTArrayList targets) throws WTException {
        WTArrayList copies = new WTArrayList();
        for (Iterator i = subscription.getNotifySubscriptionTargets().persistableIterator(); i.hasNext();) {
            NotifySubscriptionTarget model = (NotifySubscriptionTarget) i.next();
            for (Iterator t = targets.persistableIterator(); t.hasNext();) {
                NotifySubscriptionTarget copy = newTarget(model.getSubscriptionRef(), (Persistable) t.next(), model.getEventKey());
                for (Enumeration n = model.getAttributeNames(); n.hasMoreElements();) {
                    String name = (String) n.nextElement();
                    copy.setAttributeValue(name, model.getAttributeValue(name));
                }
                copies.add(copy);
            }
        }
        PersistenceHelper.manager.store(copies);
    }

    /**
     * Stores the subscription (if new), its recipients (NotifySubscriptionRecipient, or principals
     * and other subscribers, made into recipients notified by email) and a target per object and
     * event key, holding the event's attribute filters (a Map of name to value) where given.
     */
    private void store(NotificationSubscription subscription, Collection recipients, Collection targets, Map events)
            throws WTException {
        // The stored copy is assigned back so that the reference made next carries the persistent
        // id that recipients and targets point to.
        if (!PersistenceHelper.isPersistent(subscription)) {
            subscription = (NotificationSubscription) PersistenceHelper.manager.store(subscription);
        }
        ObjectReference subscriptionRef = ObjectReference.newObjectReference(subscription);
        WTArrayList objects = new WTArrayList();
        for (Iterator i = iterate(recipients); i.hasNext();) {
            Object r = i.next();
            // Any object that is not already a recipient is wrapped in a new recipient for it.
            NotifySubscriptionRecipient recipient = (r instanceof NotifySubscriptionRecipient) ? (NotifySubscriptionRecipient) r
                    : NotifySubscriptionRecipient.newNotifySubscriptionRecipient(r, 0);
            try {
                // Both the reference, which is persisted and queried by recipientsOf, and the
                // in-memory subscription are set on each recipient.
                recipient.setSubscriptionRef(subscriptionRef);
                recipient.setSubscription(subscription);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            objects.add(recipient);
        }
        // the targets are stored apart from the recipients: a store takes the objects of one class
        PersistenceHelper.manager.store(objects);
        objects = new WTArrayList();
        // With no events, a single null key gives one target per object with a null event key. For
        // example, events {CHANGE: filter, DELETE: null} and 2 objects give 4 targets.
        Collection keys = (events == null || events.isEmpty()) ? java.util.Collections.singleton(null) : events.keySet();
        for (Iterator i = iterate(targets); i.hasNext();) {
            Object t = i.next();
            Persistable object = (t instanceof ObjectReference) ? ((ObjectReference) t).getObject() : (Persistable) t;
            for (Object key : keys) {
                NotifySubscriptionTarget target = newTarget(subscriptionRef, object, (String) key);
                // Only a Map filter sets attributes. Keys and values are turned into strings with
                // String.valueOf, a null value stays null, and a non-Map filter adds no
                // attributes.
                Object filter = (key == null) ? null : events.get(key);
                if (filter instanceof Map) {
                    for (Object e : ((Map) filter).entrySet()) {
                        Map.Entry entry = (Map.Entry) e;
                        target.setAttributeValue(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                    }
                }
                objects.add(target);
            }
        }
        PersistenceHelper.manager.store(objects);
    }

    private static NotifySubscriptionTarget newTarget(ObjectReference subscriptionRef, Persistable object, String eventKey) throws WTException {
        NotifySubscriptionTarget target = new NotifySubscriptionTarget();
        target.setSubscriptionRef(subscriptionRef);
        target.setTargetRef(ObjectReference.newObjectReference(object));
        target.setEventKey(eventKey);
        return target;
    }

    private static Iterator iterate(Collection c) throws WTException {
        // WTCollections are walked with persistableIterator so the loop receives objects; other
        // collections use their plain iterator.
        return (c instanceof WTCollection) ? ((WTCollection) c).persistableIterator() : c.iterator();
    }

    /**
     * Returns a one-element list that can still be modified, for the single-object overloads.
     */
    private static List listOf(Object o) {
        List l = new ArrayList();
        l.add(o);
        return l;
    }

    // ------------------------------------------------------------------ finding

    public NotificationSubscription getNotificationSubscription(ObjectIdentifier id, NotificationSubscription.CheckAccess checkAccess)
            throws WTException {
        // Reloads the subscription by id and attaches recipients read fresh from the store.
        NotificationSubscription subscription = (NotificationSubscription) PersistenceHelper.manager.refresh(id);
        subscription.setNotifySubscriptionRecipients(recipientsOf(subscription));
        return subscription;
    }

    public WTCollection getNotificationSubscriptionRecipients(Persistable target, Persistable subscriber, String eventKey,
            String subscriptionKey) throws WTException {
        WTArrayList result = new WTArrayList();
        for (Iterator i = getNotificationSubscriptions(target, subscriber, eventKey, subscriptionKey).iterator(); i.hasNext();) {
            result.addAll(((CompositeNotificationSubscription) i.next()).getNotifySubscriptionRecipients());
        }
        return result;
    }

    public Collection getNotificationSubscriptions(ObjectReference target, ObjectReference subscriber, String eventKey) throws WTException {
        return findSubscriptions(target, subscriber, eventKey, null);
    }

    public Collection getNotificationSubscriptions(Persistable target, Persistable subscriber, String eventKey) throws WTException {
        return getNotificationSubscriptions(target, subscriber, eventKey, null);
    }

    public Collection getNotificationSubscriptions(Persistable target, Persistable subscriber, String eventKey, String subscriptionKey)
            throws WTException {
        // A null subscriber becomes a null reference, which findSubscriptions treats as any
        // subscriber. The target must not be null here.
        return findSubscriptions(ObjectReference.newObjectReference(target),
                subscriber == null ? null : ObjectReference.newObjectReference(subscriber), eventKey, subscriptionKey);
    }

    public Collection getNotificationSubscriptions(ObjectReference target, ObjectReference subscriber, String eventKey,
            String subscriptionKey) throws WTException {
        return findSubscriptions(target, subscriber, eventKey, subscriptionKey);
    }

    public Collection getSubscriptionsForTarget(ObjectReference target) throws WTException {
        return findSubscriptions(target, null, null, null);
    }

    public QueryResult getNotificationSubscriptionsAsObjectSubscriptions(Persistable target, WTUser user, String eventKey,
            String subscriptionKey) throws WTException {
        return getNotificationSubscriptionsAsObjectSubscriptions(new WTArrayList(listOf(target)), user, eventKey, subscriptionKey);
    }

    public QueryResult getNotificationSubscriptionsAsObjectSubscriptions(WTArrayList targets, WTUser user, String eventKey,
            String subscriptionKey) throws WTException {
        // A subscription with targets on several of the given objects is added only once, as
        // decided by Vector.contains. Its recipients are attached before it is added.
        Vector result = new Vector();
        for (Iterator t = targets.persistableIterator(); t.hasNext();) {
            for (Iterator i = getNotificationSubscriptions((Persistable) t.next(), user, eventKey, subscriptionKey).iterator(); i.hasNext();) {
                CompositeNotificationSubscription cns = (CompositeNotificationSubscription) i.next();
                NotificationSubscription subscription = cns.getNotificationSubscription();
                subscription.setNotifySubscriptionRecipients(cns.getNotifySubscriptionRecipients());
                if (!result.contains(subscription)) {
                    result.add(subscription);
                }
            }
        }
        return new QueryResult(new wt.fc.ObjectVector(result));
    }

    /**
     * The subscriptions (CompositeNotificationSubscription) with a target on the object (any when
     * null) for the event (any when null), of the key (any when null), that the subscriber (any when
     * null) receives.
     */
    private Collection findSubscriptions(ObjectReference target, ObjectReference subscriber, String eventKey, String subscriptionKey)
            throws WTException {
        QuerySpec spec = new QuerySpec(NotifySubscriptionTarget.class);
        // Matches target rows by the numeric id of the target reference only.
        spec.appendWhere(new SearchCondition(NotifySubscriptionTarget.class, "targetRef.key.id", SearchCondition.EQUAL,
                target.getObjectId().getId()), new int[] { 0 });
        if (eventKey != null) {
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(NotifySubscriptionTarget.class, "eventKey", SearchCondition.EQUAL, eventKey), new int[] { 0 });
        }
        // Groups the target rows by subscription id. The LinkedHashMap keeps the order in which
        // each subscription first appears in the query result, and the result list follows that
        // order.
        Map<Long, WTArrayList> targetsBySubscription = new java.util.LinkedHashMap<Long, WTArrayList>();
        for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();) {
            NotifySubscriptionTarget t = (NotifySubscriptionTarget) qr.nextElement();
            // A target row without a subscription reference cannot be grouped, so it is skipped.
            if (t.getSubscriptionRef() == null) {
                continue;
            }
            Long id = Long.valueOf(t.getSubscriptionRef().getObjectId().getId());
            if (!targetsBySubscription.containsKey(id)) {
                targetsBySubscription.put(id, new WTArrayList());
            }
            targetsBySubscription.get(id).add(t);
        }
        List result = new ArrayList();
        for (WTArrayList targets : targetsBySubscription.values()) {
            // Every target in a group shares the same subscription id, so the first one is enough
            // to load the subscription.
            NotificationSubscription subscription = (NotificationSubscription) ((NotifySubscriptionTarget) targets.getPersistable(0)).getSubscriptionRef().getObject();
            // The subscription key and the subscriber are checked after the query, in memory.
            // Recipients are loaded with one query per subscription, even for subscriptions that
            // are later dropped by the subscriber check.
            if (subscriptionKey != null && !subscriptionKey.equals(subscription.getSubscriptionKey())) {
                continue;
            }
            WTCollection recipients = recipientsOf(subscription);
            if (subscriber != null && !hasSubscriber(recipients, subscriber)) {
                continue;
            }
            result.add(new CompositeNotificationSubscription(subscription, targets, recipients));
        }
        return result;
    }

    /**
     * Queries the recipient rows by subscription id and sets the given subscription object on
     * each, so callers do not fetch it again per recipient.
     */
    private static WTCollection recipientsOf(NotificationSubscription subscription) throws WTException {
        QuerySpec spec = new QuerySpec(NotifySubscriptionRecipient.class);
        spec.appendWhere(new SearchCondition(NotifySubscriptionRecipient.class, "subscriptionRef.key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(subscription).getId()), new int[] { 0 });
        WTArrayList recipients = new WTArrayList();
        for (QueryResult qr = PersistenceHelper.manager.find(spec); qr.hasMoreElements();) {
            NotifySubscriptionRecipient r = (NotifySubscriptionRecipient) qr.nextElement();
            try {
                r.setSubscription(subscription);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            recipients.add(r);
        }
        return recipients;
    }

    /**
     * Compares object identifiers with equals and skips recipients that have no subscriber
     * reference or id.
     */
    private static boolean hasSubscriber(WTCollection recipients, ObjectReference subscriber) throws WTException {
        for (Iterator i = recipients.persistableIterator(); i.hasNext();) {
            ObjectReference ref = ((NotifySubscriptionRecipient) i.next()).getSubscriberRef();
            if (ref != null && ref.getObjectId() != null && ref.getObjectId().equals(subscriber.getObjectId())) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ changing subscribers

    public void reassignOwnerSubscriptions(WTCollection objects, WTPrincipal oldOwner, WTPrincipal newOwner) throws WTException {
        // For each object, finds the subscriptions on it that the old owner receives, points the
        // old owner's recipient rows at the new owner, and saves all changed rows in one modify
        // call.
        ObjectReference oldRef = ObjectReference.newObjectReference(oldOwner);
        WTArrayList changed = new WTArrayList();
        for (Iterator o = objects.persistableIterator(); o.hasNext();) {
            Persistable object = (Persistable) o.next();
            for (Iterator i = findSubscriptions(ObjectReference.newObjectReference(object), oldRef, null, null).iterator(); i.hasNext();) {
                for (Iterator r = ((CompositeNotificationSubscription) i.next()).getNotifySubscriptionRecipients().persistableIterator(); r.hasNext();) {
                    NotifySubscriptionRecipient recipient = (NotifySubscriptionRecipient) r.next();
                    if (oldRef.getObjectId().equals(recipient.getSubscriberRef().getObjectId())) {
                        try {
                            recipient.setSubscriberRef(ObjectReference.newObjectReference(newOwner));
                        } catch (WTPropertyVetoException e) {
                            throw new WTException(e);
                        }
                        changed.add(recipient);
                    }
                }
            }
        }
        PersistenceHelper.manager.modify(changed);
    }

    public void unsubscribe(Collection subscriptions, ObjectReference subscriber, boolean deleteEmpty) throws WTException {
        Vector subscribers = new Vector();
        subscribers.add(subscriber);
        unsubscribe(subscriptions, subscribers, deleteEmpty);
    }

    /** The subscriptions are CompositeNotificationSubscriptions or NotificationSubscriptions; the subscribers references or objects. */
    public void unsubscribe(Collection subscriptions, Vector subscribers, boolean deleteEmpty) throws WTException {
        // Subscribers are reduced to object identifiers. References give theirs directly, and
        // other objects must be persistable to have one.
        List<ObjectIdentifier> ids = new ArrayList<ObjectIdentifier>();
        for (Object s : subscribers) {
            ids.add((s instanceof ObjectReference) ? ((ObjectReference) s).getObjectId() : PersistenceHelper.getObjectIdentifier((Persistable) s));
        }
        for (Object s : new ArrayList(subscriptions)) {
            NotificationSubscription subscription = (s instanceof CompositeNotificationSubscription)
                    ? ((CompositeNotificationSubscription) s).getNotificationSubscription() : (NotificationSubscription) s;
            // A subscription that is not persistent has no stored rows, so it is skipped.
            if (!PersistenceHelper.isPersistent(subscription)) {
                continue;
            }
            WTCollection recipients = recipientsOf(subscription);
            WTArrayList removed = new WTArrayList();
            for (Iterator i = recipients.persistableIterator(); i.hasNext();) {
                NotifySubscriptionRecipient r = (NotifySubscriptionRecipient) i.next();
                if (r.getSubscriberRef() != null && ids.contains(r.getSubscriberRef().getObjectId())) {
                    removed.add(r);
                }
            }
            PersistenceHelper.manager.delete(removed);
            // When every recipient was removed, including a subscription that had none (0 of 0),
            // its target rows are deleted before the subscription itself, so no target is left
            // pointing at a deleted subscription. For example, removing 3 of 3 recipients deletes
            // the subscription, while removing 2 of 3 keeps it.
            if (deleteEmpty && removed.size() == recipients.size()) {
                QuerySpec spec = new QuerySpec(NotifySubscriptionTarget.class);
                spec.appendWhere(new SearchCondition(NotifySubscriptionTarget.class, "subscriptionRef.key.id", SearchCondition.EQUAL,
                        PersistenceHelper.getObjectIdentifier(subscription).getId()), new int[] { 0 });
                PersistenceHelper.manager.delete(new WTArrayList(PersistenceHelper.manager.find(spec)));
                PersistenceHelper.manager.delete(subscription);
            }
        }
    }
}
