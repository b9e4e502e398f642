package wt.fc.adminlock;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * A persistable that can be locked administratively.
 */
public interface AdministrativelyLockable extends Persistable {

   /**
    * Null when the object holds no lock.
    */
   public AdministrativeLock getAdministrativeLock();

   /**
    * Null releases the lock.
    */
   public void setAdministrativeLock(AdministrativeLock administrativeLock) throws WTPropertyVetoException;
}
