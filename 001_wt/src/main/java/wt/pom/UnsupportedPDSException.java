package wt.pom;

/**
 * Thrown when no persistent data service is registered for a class or datastore name.
 */
public class UnsupportedPDSException extends DatastoreException {

    private static final String RESOURCE = "wt.pom.pomResource";

    public UnsupportedPDSException(String name) {
        // The name may be a class or a datastore name; it fills the message.
        super(RESOURCE, pomResource.UNSUPPORTED_PDS, new Object[] { name });
    }
}
