/*
 * Implements lock and unlock in the server. lock compares the current holder with the session
 * user, sets the lock through LockHelper, writes the object with update(object, false) and returns
 * a refreshed copy. unlock clears the lock and saves the object the same way.
 */
package wt.locks;

import java.io.Serializable;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.org.WTPrincipalReference;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The lock service: the lock is kept on the object and saved with it (the modify stamp stays).
 */
public class StandardLockService extends StandardManager implements LockService, Serializable {

    private static final String RESOURCE = "wt.locks.locksResource";

    public String getConceptualClassname() {
        return StandardLockService.class.getName();
    }

    /**
     * Factory that runs initialize before handing out the instance.
     */
    public static StandardLockService newStandardLockService() throws WTException {
        StandardLockService instance = new StandardLockService();
        instance.initialize();
        return instance;
    }

    public Lockable lock(Lockable object) throws WTException, WTPropertyVetoException {
        WTPrincipalReference user = SessionHelper.manager.getPrincipalReference();
        WTPrincipalReference locker = LockHelper.getLocker(object);
        // Re-locking by the current holder is allowed and renews the lock time. A different holder
        // raises ALREADY_LOCKED, with the object and the holder's name as inserts.
        if (locker != null && !locker.equals(user))
            throw new LockException(RESOURCE, locksResource.ALREADY_LOCKED, new Object[] { object, locker.getName() });
        LockHelper.assignLock(object, user, null);
        PersistenceServerHelper.manager.update(object, false);
        // The refreshed object is returned, so callers should keep it rather than the argument
        // they passed.
        return (Lockable) PersistenceHelper.manager.refresh(object);
    }

    public Lockable unlock(Lockable object) throws WTException, WTPropertyVetoException {
        LockHelper.releaseLock(object);
        PersistenceServerHelper.manager.update(object, false);
        return (Lockable) PersistenceHelper.manager.refresh(object);
    }
}
