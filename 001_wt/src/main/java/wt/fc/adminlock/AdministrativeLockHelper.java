package wt.fc.adminlock;

/**
 * Static helpers on administrative locks.
 */
public class AdministrativeLockHelper {

   /** @return the type of the object's administrative lock, or null if it holds none */
   public static AdministrativeLockType getAdministrativeLock(AdministrativelyLockable obj) {
      // Null when the object holds no lock; a lock with no type also gives null.
      AdministrativeLock lock = obj.getAdministrativeLock();
      return lock == null ? null : lock.getLockType();
   }
}
