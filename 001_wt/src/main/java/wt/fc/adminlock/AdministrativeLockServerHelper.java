package wt.fc.adminlock;

import java.sql.Timestamp;

import wt.util.WTPropertyVetoException;

/**
 * Server-side helpers on administrative locks: they set the lock on the object in memory; the
 * caller stores the object.
 */
public class AdministrativeLockServerHelper {

   /** Locks the object with the given type, or releases its lock when the type is null. */
   public static void setAdministrativeLock(AdministrativelyLockable obj, AdministrativeLockType lockType)
         throws WTPropertyVetoException {
      // A null type clears the lock instead of storing a lock with no type.
      if (lockType == null) {
         obj.setAdministrativeLock(null);
         return;
      }
      AdministrativeLock lock = new AdministrativeLock();
      lock.setLockType(lockType);
      // The lock's date is the time of this call. Locking again replaces the lock and its date.
      lock.setDate(new Timestamp(System.currentTimeMillis()));
      obj.setAdministrativeLock(lock);
   }
}
