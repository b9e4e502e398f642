package wt.pom;

import wt.fc.Persistable;

/**
 * Thrown when an object was changed in the datastore since it was read, so the copy given is
 * out of date. The key names the message of the pds resource bundle.
 */
public class ObjectIsStaleException extends PersistenceException {

    private static final String RESOURCE = "wt.pds.pdsResource";

    /**
     * Transient: not serialized, so on a deserialized copy getStaleObject returns null.
     */
    private transient Persistable staleObject;

    public ObjectIsStaleException(Persistable obj, String key) {
        // The caller picks the key, which must name a message of the pds resource bundle.
        super(RESOURCE, key, new Object[] { getObjectDisplay(obj) });
        staleObject = obj;
    }

    public Persistable getStaleObject() {
        return staleObject;
    }
}
