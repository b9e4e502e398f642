package wt.locks;

import java.sql.Timestamp;
import java.util.Iterator;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Sets and clears the locks of Lockable objects, in memory: the caller stores the objects
 * changed.
 */
public class LockHelper {

   private static final String RESOURCE = "wt.fc.fcResource";

   public static final LockService service = wt.services.ServiceFactory.getService(LockService.class);

   public static boolean isLocked(Lockable obj) {
      // A null object, a missing Lock, or a Lock with no locker all count as unlocked.
      return obj != null && obj.getLock() != null && obj.getLock().isSeized();
   }

   public static WTPrincipalReference getLocker(Lockable obj) {
      return isLocked(obj) ? obj.getLock().getLocker() : null;
   }

   /** @return the principal holding the object's lock, or null if it is not Lockable or not locked */
   public static WTPrincipalReference getLockerReference(Object obj) {
      return obj instanceof Lockable ? getLocker((Lockable) obj) : null;
   }

   /** Locks the object for the principal, now, with the note. */
   public static Lockable assignLock(Lockable obj, WTPrincipalReference locker, String note) throws LockException {
      // The existing Lock is reused. Nothing here checks the current holder, so relocking
      // overwrites locker, date and note.
      Lock lock = obj.getLock() == null ? new Lock() : obj.getLock();
      lock.setLocker(locker);
      lock.setDate(new Timestamp(System.currentTimeMillis()));
      lock.setNote(note);
      setLock(obj, lock);
      return obj;
   }

   /** Locks every object of the collection; returns them. */
   public static WTCollection assignLock(WTCollection objects, WTPrincipalReference locker, String note) throws WTException {
      // This is a new list in iteration order. An element that is not Lockable throws
      // ClassCastException.
      WTArrayList changed = new WTArrayList(objects.size());
      for (Iterator i = objects.persistableIterator(); i.hasNext();)
         changed.add(assignLock((Lockable) i.next(), locker, note));
      return changed;
   }

   /** Clears the object's lock. */
   public static Lockable releaseLock(Lockable obj) throws LockException, WTPropertyVetoException {
      // A missing Lock is replaced by an empty one, so afterwards the object has a Lock, with no
      // locker.
      Lock lock = obj.getLock() == null ? new Lock() : obj.getLock();
      lock.setLocker(null);
      lock.setDate(null);
      lock.setNote(null);
      setLock(obj, lock);
      return obj;
   }

   /** Clears the locks of the objects that are locked; returns those. */
   public static WTCollection releaseLock(WTCollection objects) throws WTException, WTPropertyVetoException {
      WTArrayList changed = new WTArrayList(objects.size());
      for (Iterator i = objects.persistableIterator(); i.hasNext();) {
         Lockable obj = (Lockable) i.next();
         // Objects that are not locked are left as they are and are left out of the result.
         if (isLocked(obj))
            changed.add(releaseLock(obj));
      }
      return changed;
   }

   private static void setLock(Lockable obj, Lock lock) throws LockException {
      try {
         obj.setLock(lock);
      }
      catch (WTPropertyVetoException e) {
         // A veto becomes a LockException with the value-required message for "lock", keeping the
         // veto as its cause.
         throw new LockException(e, RESOURCE, wt.fc.fcResource.VALUE_REQUIRED, new Object[] { "lock" });
      }
   }
}
