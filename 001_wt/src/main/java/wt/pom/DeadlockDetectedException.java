/*
 * Builds the localized message for a deadlock exception from the lock object. A null lock object
 * gives a generic deadlock message. When no Persistable can be resolved from it, the message names
 * its class. Otherwise the message displays the resolved object. Every construction then logs the
 * locked list, passing whether the default datastore is Oracle.
 */
package wt.pom;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Oracle;
import wt.fc.Persistable;
import wt.pds.MultiplePersistableList;
import wt.pds.SQLDatabasePds;

/**
 * Thrown when the persistence layer detects a deadlock on a database
 * operation.  The message names the locked object when it is known.
 **/
public class DeadlockDetectedException
        extends DatastoreException {
    public DeadlockDetectedException(Exception baseException, Object lockObject) {
        super(baseException);
        if (lockObject == null) {
            setLocalizedMessage(RESOURCE, PDS_DEADLOCK_DETECTED, null);
        } else {
            Persistable pbl = SQLDatabasePds.getPersistable(lockObject);
            if (pbl == null) {
                Object[] args = {SQLDatabasePds.getClassName(lockObject)};
                // A MultiplePersistableList gets its own message key, and any other unresolved
                // object uses the single-object key.
                setLocalizedMessage(RESOURCE,
                        (lockObject instanceof MultiplePersistableList) ?
                                PDS_CANT_LOCK_MULTIPLE : PDS_CANT_LOCK_OBJECT, args);
            } else {
                setLockObject(pbl);
            }
        }
        // Runs in every branch, after the message is set.
        TransactionLockMonitor.logLockedList(DataServiceFactory.getDefault().getDatastore() instanceof Oracle);
    }


    public void setLockObject(Object pbl) {
        // A Persistable is shown through getObjectDisplay, and any other object is passed as the
        // argument unchanged.
        Object[] args = {
                ((pbl instanceof Persistable)) ? getObjectDisplay((Persistable) pbl) : pbl
        };
        setLocalizedMessage(RESOURCE, PDS_CANT_LOCK_ANOTHER, args);
    }


    /**
     * Bundle name and message keys passed to setLocalizedMessage.
     */
    private static final String RESOURCE = "wt.pds.pdsResource";
    private static final String PDS_CANT_LOCK_ANOTHER = "33";
    private static final String PDS_CANT_LOCK_OBJECT = "35";
    private static final String PDS_CANT_LOCK_MULTIPLE = "100";
    private static final String PDS_DEADLOCK_DETECTED = "203";

}
