package wt.locks;

import java.sql.Timestamp;

import wt.fc.Persistable;
import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;

/**
 * A persistable that can be locked by a principal.
 */
public interface Lockable extends Persistable {

   public Lock getLock();

   /**
    * This may veto the new lock; LockHelper turns the veto into a LockException.
    */
   public void setLock(Lock lock) throws WTPropertyVetoException;

   public boolean isLocked();

   public Timestamp getLockDate();

   public String getLockNote();

   public WTPrincipalReference getLocker();
}
