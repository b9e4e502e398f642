package wt.pom;

import wt.fc.Persistable;

/**
 * Thrown when an object that is already stored is given to an operation that needs a new one.
 */
public class ObjectIsPersistentException extends PersistenceException {

    private static final String RESOURCE = "wt.pom.pomResource";

    public ObjectIsPersistentException(Persistable obj) {
        // The message shows the object through getObjectDisplay; the object is not kept.
        super(RESOURCE, pomResource.OBJECT_IS_PERSISTENT, new Object[] { getObjectDisplay(obj) });
    }
}
