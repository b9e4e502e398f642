package wt.pom;

/**
 * Signals an error reported by the datastore itself (SQL errors and the like). Its message may
 * hold datastore details, so {@link PersistenceException} keeps it from end users.
 */
public class DatastoreException extends PersistenceException {

    public DatastoreException() {
        super();
    }

    public DatastoreException(String msg) {
        super(msg);
    }

    public DatastoreException(Exception ex) {
        super(ex);
    }

    public DatastoreException(Exception ex, String msg) {
        super(ex, msg);
    }

    /**
     * The resource class and key name a localized message; parms fill its placeholders and may be
     * null.
     */
    public DatastoreException(String resourceClass, String key, Object[] parms) {
        super(resourceClass, key, parms);
    }

    /**
     * Same as above, keeping the exception that caused this one.
     */
    public DatastoreException(Exception ex, String resourceClass, String key, Object[] parms) {
        super(ex, resourceClass, key, parms);
    }
}
