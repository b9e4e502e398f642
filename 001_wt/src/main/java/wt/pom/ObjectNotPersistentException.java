package wt.pom;

/**
 * Thrown when an operation needs a stored object and the one given is not (or no longer) in the
 * datastore. The argument identifies the object.
 */
public class ObjectNotPersistentException extends PersistenceException {

    private static final String RESOURCE = "wt.pom.pomResource";

    public ObjectNotPersistentException(String identity) {
        // Takes a text identity, so the object itself need not be at hand.
        super(RESOURCE, pomResource.OBJECT_NOT_PERSISTENT, new Object[] { identity });
    }
}
