package wt.pds;

import wt.pom.PersistenceException;

/**
 * Thrown when a database operation is stopped because its thread was interrupted.
 */
public class DBOperationInterruptedException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    /** @param key the key of the message in wt.pds.pdsResource */
    public DBOperationInterruptedException(String key) {
        // No message arguments are passed, so the message of the key must take none.
        super(pdsResource.class.getName(), key, null);
    }
}
