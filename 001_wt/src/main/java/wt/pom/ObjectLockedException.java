package wt.pom;

import wt.fc.Persistable;

/**
 * Thrown when a row lock cannot be had because another transaction holds it.
 */
public class ObjectLockedException extends DatastoreException {

    private static final String RESOURCE = "wt.pds.pdsResource";
    /**
     * Message keys of the pds resource bundle: 33 is used when the object is at hand, 35 when only
     * its class name is.
     */
    private static final String PDS_CANT_LOCK_ANOTHER = "33";
    private static final String PDS_CANT_LOCK_OBJECT = "35";

    public ObjectLockedException(Exception ex, Persistable obj) {
        super(ex, RESOURCE, PDS_CANT_LOCK_ANOTHER, new Object[] { getObjectDisplay(obj) });
    }

    public ObjectLockedException(Exception ex, String className) {
        super(ex, RESOURCE, PDS_CANT_LOCK_OBJECT, new Object[] { className });
    }
}
