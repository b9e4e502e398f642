package wt.fedInfra;

import java.util.HashMap;
import java.util.Map;

/**
 * A request for an action (such as a delete) that a federated system sends, with the attributes
 * that go with it (the application context of the import, ...).
 */
public class FederationActionRequest {

    /**
     * A plain HashMap: not for concurrent use, and null names and values are allowed.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public Object getAttribute(String name) {
        // Null both for an absent name and for one set to null.
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
