package wt.pom;

/**
 * Thrown when the connection to the datastore is lost. A recoverable loss is one after which a
 * reconnect succeeded, so the operation may be tried again.
 */
public class ConnectionLostException extends DatastoreException {

    private static final String RESOURCE = "wt.pom.pomResource";

    private boolean recoverable;

    public ConnectionLostException() {
        super(RESOURCE, pomResource.CONNECTION_LOST, null);
    }

    public ConnectionLostException(Exception ex) {
        // A loss with only a cause counts as not recovered.
        this(ex, false);
    }

    public ConnectionLostException(Exception ex, boolean recoverable) {
        super(ex, RESOURCE, pomResource.CONNECTION_LOST, null);
        this.recoverable = recoverable;
    }

    /**
     * False unless the two-argument constructor was given true.
     */
    public boolean isRecovered() {
        return recoverable;
    }
}
