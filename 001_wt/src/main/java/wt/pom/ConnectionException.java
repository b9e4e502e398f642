package wt.pom;

/**
 * Thrown when a connection to the datastore cannot be opened or used.
 */
public class ConnectionException extends DatastoreException {

    private static final String RESOURCE = "wt.pom.pomResource";

    public ConnectionException() {
        super(RESOURCE, pomResource.CONNECTION_FAILED, null);
    }

    /**
     * The cause is kept; the message is the same CONNECTION_FAILED text as without one.
     */
    public ConnectionException(Exception ex) {
        super(ex, RESOURCE, pomResource.CONNECTION_FAILED, null);
    }
}
