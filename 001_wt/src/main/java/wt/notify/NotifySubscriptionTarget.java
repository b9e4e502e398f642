/*
 * Holds one subscription target: references to the stored subscription and to the subscribed
 * object, the key of the event, and a map of attribute names to the values an event must carry. It
 * serializes in two forms. Java externalization writes the three fields and then a copy of the
 * map, in a fixed order. The persistence-store form writes the two references and the event key as
 * named columns, and packs the map into one string of name=value lines that the store-side
 * readExternal parses back.
 */
package wt.notify;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * The target of a subscription: an object and the attribute values its events must have.
 */
public class NotifySubscriptionTarget extends wt.fc.WTObject {

    static final long serialVersionUID = 1L;

    /**
     * The map is final, so both readExternal methods clear and refill it rather than replace it.
     * getAttributeValue returns null both for an unknown name and for a name stored with a null
     * value.
     */
    private final Map<String, String> attributeValues = new HashMap<String, String>();

    private ObjectReference subscriptionRef;
    private ObjectReference targetRef;
    private String eventKey;

    public NotifySubscriptionTarget() {
    }

    /** The reference to the stored subscription the target belongs to. */
    public ObjectReference getSubscriptionRef() {
        return subscriptionRef;
    }

    public void setSubscriptionRef(ObjectReference subscriptionRef) {
        this.subscriptionRef = subscriptionRef;
    }

    /** The reference to the object subscribed to. */
    public ObjectReference getTargetRef() {
        return targetRef;
    }

    public void setTargetRef(ObjectReference targetRef) {
        this.targetRef = targetRef;
    }

    /** The key of the event subscribed to. */
    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    /** The value the attribute must have for an event to be notified, or null. */
    public String getAttributeValue(String attrName) {
        return attributeValues.get(attrName);
    }

    public void setAttributeValue(String attrName, String value) {
        attributeValues.put(attrName, value);
    }

    /** The names of the attributes the events are filtered by. */
    public java.util.Enumeration getAttributeNames() {
        // Enumerates a copy of the key set, so later setAttributeValue calls do not change an
        // enumeration that is already in use.
        return java.util.Collections.enumeration(new java.util.ArrayList<String>(attributeValues.keySet()));
    }

    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        super.writeExternal(output);
        output.writeObject(subscriptionRef);
        output.writeObject(targetRef);
        output.writeObject(eventKey);
        output.writeObject(new HashMap<String, String>(attributeValues));
    }

    /**
     * The fields must be read in exactly the order writeExternal writes them: superclass state,
     * subscription, target, event key, then the map.
     */
    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        super.readExternal(input);
        subscriptionRef = (ObjectReference) input.readObject();
        targetRef = (ObjectReference) input.readObject();
        eventKey = (String) input.readObject();
        attributeValues.clear();
        // The map read here replaces the current contents entirely, so no attribute survives from
        // before the read.
        attributeValues.putAll((Map<String, String>) input.readObject());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("subscriptionRef", subscriptionRef, ObjectReference.class, true);
        output.writeObject("targetRef", targetRef, ObjectReference.class, true);
        output.setString("eventKey", eventKey);
        // Packs each entry as a line of name=value ending in a newline. For example,
        // {state=RELEASED, phase=null} becomes "state=RELEASED\nphase=\n", so a null value is
        // written as an empty string.
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> e : attributeValues.entrySet()) {
            values.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue()).append('\n');
        }
        // An empty map is stored as a null column rather than an empty string.
        output.setString("attributeValues", values.length() == 0 ? null : values.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        subscriptionRef = (ObjectReference) input.readObject("subscriptionRef", subscriptionRef, ObjectReference.class, true);
        targetRef = (ObjectReference) input.readObject("targetRef", targetRef, ObjectReference.class, true);
        eventKey = input.getString("eventKey");
        attributeValues.clear();
        String values = input.getString("attributeValues");
        if (values != null) {
            // split drops trailing empty strings, so the final newline yields no extra line.
            for (String line : values.split("\n")) {
                int eq = line.indexOf('=');
                // Splits at the first '=', so a value keeps any later '='. A line with no '=' or
                // an empty name (eq of -1 or 0) is skipped. A value that was written as empty
                // reads back as "", not null.
                if (eq > 0) {
                    attributeValues.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
    }
}
