package wt.notify;

import java.util.HashMap;
import java.util.Map;

/**
 * The target of a subscription: an object and the attribute values its events must have.
 */
public class NotifySubscriptionTarget extends wt.fc.WTObject {

    static final long serialVersionUID = 1L;

    private final Map<String, String> attributeValues = new HashMap<String, String>();

    public NotifySubscriptionTarget() {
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
        return java.util.Collections.enumeration(new java.util.ArrayList<String>(attributeValues.keySet()));
    }
}
