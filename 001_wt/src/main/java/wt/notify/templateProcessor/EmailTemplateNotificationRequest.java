/*
 * Carries a request to mail a template notification to a distribution list. The static factory
 * fixes the list, target and immediacy, and setters fill in the subscription, subject, message,
 * event details and sender. send() copies the sender, the subject parts and the message into a
 * TemplateEmailNotification and passes it to NotificationHelper.manager. The subject and message
 * must be set before sending for the mail to carry them.
 */
package wt.notify.templateProcessor;

import java.io.Serializable;

import wt.fc.ObjectReference;
import wt.notify.DistributionList;
import wt.notify.NotificationHelper;
import wt.notify.NotificationSubscription;
import wt.notify.TemplateEmailNotification;
import wt.notify.WTDistributionList;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * A request to send a template e-mail about a target object to a distribution list: the
 * subscription and event it answers, the subject and message, sender and initiator.
 */
public class EmailTemplateNotificationRequest implements Serializable {

    static final long serialVersionUID = 1;

    /**
     * Typed as the general DistributionList, but send() accepts only a WTDistributionList and
     * throws for any other kind.
     */
    private DistributionList distributionList;
    private ObjectReference target;
    private boolean sendImmediately;
    private NotificationSubscription subscription;
    /**
     * Built from the same resource, key and inserts that are also kept separately below; send()
     * passes those separate parts, not this composed message.
     */
    private WTMessage subject;
    private String subjectResource;
    private String subjectKey;
    private Object[] subjectInserts;
    /**
     * Becomes the notification's template in send().
     */
    private WTMessage message;
    private String event;
    private String eventInitiator;
    private String sender;

    /**
     * The only place the distribution list, target and immediacy are set; every other field starts
     * null until its setter is called.
     */
    public static EmailTemplateNotificationRequest newEmailTemplateNotificationRequest(DistributionList distributionList, ObjectReference target,
            boolean sendImmediately) {
        EmailTemplateNotificationRequest request = new EmailTemplateNotificationRequest();
        request.distributionList = distributionList;
        request.target = target;
        request.sendImmediately = sendImmediately;
        return request;
    }

    public DistributionList getDistributionList() {
        return distributionList;
    }

    public ObjectReference getTarget() {
        return target;
    }

    public boolean isSendImmediately() {
        return sendImmediately;
    }

    public NotificationSubscription getSubscription() {
        return subscription;
    }

    public void setSubscription(NotificationSubscription subscription) {
        this.subscription = subscription;
    }

    public WTMessage getSubject() {
        return subject;
    }

    /**
     * Stores the composed message and its three parts together, because TemplateEmailNotification
     * takes the subject as separate resource, key and inserts; calling it again replaces all four
     * at once.
     */
    public void setSubject(String resource, String key, Object[] inserts) {
        this.subject = new WTMessage(resource, key, inserts);
        this.subjectResource = resource;
        this.subjectKey = key;
        this.subjectInserts = inserts;
    }

    public WTMessage getMessage() {
        return message;
    }

    public void setMessage(String resource, String key, Object[] inserts) {
        this.message = new WTMessage(resource, key, inserts);
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getEventInitiator() {
        return eventInitiator;
    }

    public void setEventInitiator(String eventInitiator) {
        this.eventInitiator = eventInitiator;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * Sends the e-mail to the distribution list through the notification service: the subject
     * message, and the message as the body template.
     */
    public void send() throws WTException {
        // instanceof is false for null, so a missing list also ends in this exception.
        if (!(distributionList instanceof WTDistributionList)) {
            throw new WTException("No distribution list to send the notification to");
        }
        TemplateEmailNotification notification = new TemplateEmailNotification((WTDistributionList) distributionList);
        notification.setSender(sender);
        notification.setSubjectResource(subjectResource);
        notification.setSubjectMessageKey(subjectKey);
        notification.setSubjectInserts(subjectInserts);
        // The message object is set as the template; no template processor is set on the
        // notification here.
        notification.setTemplate(message);
        NotificationHelper.manager.send(notification);
    }
}
