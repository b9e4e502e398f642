package wt.locks;

import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Locks and unlocks stored objects for the session's user.
 */
@RemoteInterface
public interface LockService {

    /** Locks the object for the session's user and saves the lock; fails if another holds it. */
    public Lockable lock(Lockable object) throws WTException, WTPropertyVetoException;

    /** Clears the object's lock and saves it. */
    public Lockable unlock(Lockable object) throws WTException, WTPropertyVetoException;
}
