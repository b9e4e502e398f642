package wt.pom;

/**
 * Public entry point for obtaining the current user's database connection.
 */
public class ConnectionGrabber {

    /**
     * Returns the connection from PersistentObjectManager.getUserConnection.
     */
    public static WTConnection getConnection()
            throws DatastoreException {
        return PersistentObjectManager.getUserConnection();
    }
}
