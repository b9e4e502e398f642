/*
 * Models one recipient row of a subscription: a reference to the subscriber, a delivery type code
 * and a reference to the owning subscription, with the subscription object itself held only in
 * memory. The factory turns the given recipient into a reference, and resolveSubscriptionRecipient
 * turns that reference back into principal references. The writeExternal and readExternal pairs
 * carry the three stored fields.
 */
package wt.notify;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A recipient of a subscription: a principal, or an object (such as a robot) that is called
 * back, and how it is notified.
 */
public class NotifySubscriptionRecipient extends WTObject {

    static final long serialVersionUID = 1L;

    private ObjectReference subscriberRef;
    private int deliveryType;
    private ObjectReference subscriptionRef;
    /**
     * Transient and never written, so only subscriptionRef survives storage. Setting either of the
     * two leaves the other as it was.
     */
    private transient NotificationSubscription subscription;

    public NotifySubscriptionRecipient() {
    }

    /**
     * @param recipient the principal, principal reference or listening object
     * @param deliveryType how the recipient is notified (0: by email)
     */
    public static NotifySubscriptionRecipient newNotifySubscriptionRecipient(Object recipient, int deliveryType) throws WTException {
        NotifySubscriptionRecipient r = new NotifySubscriptionRecipient();
        r.initialize();
        // A reference is kept as given; a persistable is wrapped in a new reference.
        if (recipient instanceof ObjectReference) {
            r.subscriberRef = (ObjectReference) recipient;
        }
        else if (recipient instanceof Persistable) {
            r.subscriberRef = ObjectReference.newObjectReference((Persistable) recipient);
        }
        else if (recipient != null) {
            throw new WTException("Not a subscriber: " + recipient.getClass().getName());
        }
        // The delivery type is stored without any check of its value.
        r.deliveryType = deliveryType;
        return r;
    }

    /** The reference to the subscriber. */
    public ObjectReference getSubscriberRef() {
        return subscriberRef;
    }

    public void setSubscriberRef(ObjectReference subscriberRef) throws WTPropertyVetoException {
        this.subscriberRef = subscriberRef;
    }

    /** The reference to the stored subscription the recipient belongs to. */
    public ObjectReference getSubscriptionRef() {
        return subscriptionRef;
    }

    public void setSubscriptionRef(ObjectReference subscriptionRef) throws WTPropertyVetoException {
        this.subscriptionRef = subscriptionRef;
    }

    public int getDeliveryType() {
        return deliveryType;
    }

    public NotificationSubscription getSubscription() {
        return subscription;
    }

    public void setSubscription(NotificationSubscription subscription) throws WTPropertyVetoException {
        this.subscription = subscription;
    }

    /**
     * The principal references the recipient stands for: the recipient itself when it is a
     * principal (a group is not expanded here).
     */
    public java.util.Collection resolveSubscriptionRecipient() throws WTException {
        java.util.ArrayList<WTPrincipalReference> result = new java.util.ArrayList<WTPrincipalReference>();
        // A principal reference is returned as it is, without reading the object.
        if (subscriberRef instanceof WTPrincipalReference) {
            result.add((WTPrincipalReference) subscriberRef);
        }
        else if (subscriberRef != null && subscriberRef.getObject() instanceof WTPrincipal) {
            result.add(WTPrincipalReference.newWTPrincipalReference((WTPrincipal) subscriberRef.getObject()));
        }
        return result;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // readExternal must read these three in the same order and with the same types, after the
        // superclass state.
        output.writeObject(subscriberRef);
        output.writeInt(deliveryType);
        output.writeObject(subscriptionRef);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        subscriberRef = (ObjectReference) input.readObject();
        deliveryType = input.readInt();
        subscriptionRef = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Both references are stored under their column names, and readExternal reads them back
        // under the same names.
        output.writeObject("subscriberRef", subscriberRef, ObjectReference.class, true);
        output.setInt("deliveryType", deliveryType);
        output.writeObject("subscriptionRef", subscriptionRef, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        subscriberRef = (ObjectReference) input.readObject("subscriberRef", subscriberRef, ObjectReference.class, true);
        deliveryType = input.getInt("deliveryType");
        subscriptionRef = (ObjectReference) input.readObject("subscriptionRef", subscriptionRef, ObjectReference.class, true);
    }
}
