/*
 * Models a stored event subscription: its text fields, delivery mode, expiry and origin, plus an
 * in-memory collection of recipients. Values move through plain getters and setters. Two pairs of
 * writeExternal and readExternal carry the stored fields: one for Java serialization, in a fixed
 * order, and one for the persistent store, by column name. The recipient collection is transient
 * and written by neither, so it is present only after a caller sets it.
 */
package wt.notify;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A subscription to events: its name, subject and message, and how and until when it is
 * delivered.
 */
public class NotificationSubscription extends WTObject {

    static final long serialVersionUID = 1L;

    /** What access is checked when a subscription is read. */
    public static final class CheckAccess implements java.io.Serializable {

        static final long serialVersionUID = 1L;

        /** Read access to the subscription, its subscribers and its target objects is checked. */
        public static final CheckAccess SUBSCRIPTION_SUBSCRIBER_AND_TARGET_OBJECTS = new CheckAccess("SUBSCRIPTION_SUBSCRIBER_AND_TARGET_OBJECTS");

        private final String key;

        /**
         * The private constructor means only the constants declared in this class exist; the key
         * is what toString reports.
         */
        private CheckAccess(String key) {
            this.key = key;
        }

        public String toString() {
            return key;
        }
    }

    private String name;
    private String subject;
    private String message;
    private String subscriptionKey;
    private boolean sendImmediate;
    /**
     * Starts true, so users can change a new subscription until it is set otherwise; sendImmediate
     * starts false and fromUser at 0.
     */
    private boolean mutable = true;
    private Timestamp expirationTime;
    private byte fromUser;
    /**
     * Transient and left out of both writeExternal methods, so it is null after reading from a
     * stream or from the store.
     */
    private transient WTCollection notifySubscriptionRecipients;

    /**
     * Leaves the object without initialize; newNotificationSubscription is the factory that runs
     * it.
     */
    public NotificationSubscription() {
    }

    public static NotificationSubscription newNotificationSubscription() throws WTException {
        NotificationSubscription subscription = new NotificationSubscription();
        subscription.initialize();
        return subscription;
    }

    public String getName() {
        return name;
    }

    /**
     * None of the setters here vetoes a value; the checked exception appears only in the
     * signature.
     */
    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    /** The subject of the notifications sent for the subscription. */
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) throws WTPropertyVetoException {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) throws WTPropertyVetoException {
        this.message = message;
    }

    /** The key that tells apart subscriptions of one target made for different purposes. */
    public String getSubscriptionKey() {
        return subscriptionKey;
    }

    public void setSubscriptionKey(String subscriptionKey) throws WTPropertyVetoException {
        this.subscriptionKey = subscriptionKey;
    }

    /** Whether a notification is sent at each event rather than in a periodic digest. */
    public boolean isSendImmediate() {
        return sendImmediate;
    }

    public void setSendImmediate(boolean sendImmediate) throws WTPropertyVetoException {
        this.sendImmediate = sendImmediate;
    }

    /** Whether users may change or remove the subscription. */
    public boolean isMutable() {
        return mutable;
    }

    public void setMutable(boolean mutable) throws WTPropertyVetoException {
        this.mutable = mutable;
    }

    /** When the subscription ends; null for never. */
    public Timestamp getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(Timestamp expirationTime) throws WTPropertyVetoException {
        this.expirationTime = expirationTime;
    }

    /** Who made the subscription: 1 for a user, 0 for the system. */
    public byte getFromUser() {
        return fromUser;
    }

    public void setFromUser(byte fromUser) throws WTPropertyVetoException {
        this.fromUser = fromUser;
    }

    /** The recipients of the subscription, as the notification service read them. */
    public WTCollection getNotifySubscriptionRecipients() {
        return notifySubscriptionRecipients;
    }

    public void setNotifySubscriptionRecipients(WTCollection recipients) {
        this.notifySubscriptionRecipients = recipients;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // Superclass state goes first, and readExternal must read the fields in exactly this order
        // and with the same types. A new field has to be added at the same place in both methods.
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(subject);
        output.writeObject(message);
        output.writeObject(subscriptionKey);
        output.writeBoolean(sendImmediate);
        output.writeBoolean(mutable);
        // Written as an object so that a null expiry, meaning never, survives the stream.
        output.writeObject(expirationTime);
        output.writeByte(fromUser);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        subject = (String) input.readObject();
        message = (String) input.readObject();
        subscriptionKey = (String) input.readObject();
        sendImmediate = input.readBoolean();
        mutable = input.readBoolean();
        expirationTime = (Timestamp) input.readObject();
        fromUser = input.readByte();
    }

    /**
     * Fields are stored by column name, so their order here does not matter, but each name must
     * match the one readExternal reads.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString("name", name);
        output.setString("subject", subject);
        output.setString("message", message);
        output.setString("subscriptionKey", subscriptionKey);
        output.setBoolean("sendImmediate", sendImmediate);
        output.setBoolean("mutable", mutable);
        output.setTimestamp("expirationTime", expirationTime);
        // The byte is widened to an int for storage and narrowed back on reading, so 1 reads back
        // as 1, while a stored 200 would come back as -56.
        output.setInt("fromUser", fromUser);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString("name");
        subject = input.getString("subject");
        message = input.getString("message");
        subscriptionKey = input.getString("subscriptionKey");
        sendImmediate = input.getBoolean("sendImmediate");
        mutable = input.getBoolean("mutable");
        expirationTime = input.getTimestamp("expirationTime");
        fromUser = (byte) input.getInt("fromUser");
    }
}
