package wt.clients.vc;

import wt.fc.collections.WTArrayList;
import wt.folder.Folder;
import wt.locks.Lockable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Check-in and check-out steps shared by the clients.
 */
public class CheckInOutTaskLogic {

	/**
	 * The principal who has the object checked out, that is, who holds the lock of the original;
	 * null when it is not checked out.
	 */
	public static WTPrincipal getCheckedOutBy(Workable workable) throws WTException {
		// An object that is not lockable or not checked out has no holder, so null. The instanceof
		// test also guards the cast below.
		if (!(workable instanceof Lockable) || !WorkInProgressHelper.isCheckedOut(workable)) {
			return null;
		}
		WTPrincipalReference locker = ((Lockable) workable).getLocker();
		// A checked-out object with no locker reference also gives null rather than failing.
		return (locker == null) ? null : locker.getPrincipal();
	}

	/**
	 * Checks the working copy in, into the folder when one is given.
	 */
	public static Workable checkInObject(Workable workable, Folder folder, String note) throws WTException, WTPropertyVetoException {
		if (folder == null) {
			return WorkInProgressHelper.service.checkin(workable, note);
		}
		// The folder variant of checkin takes a collection, so the single object is wrapped; the
		// first object of the result is returned as the checked-in one.
		WTArrayList collection = new WTArrayList(1);
		collection.add(workable);
		return (Workable) WorkInProgressHelper.service.checkin(collection, note, folder).persistableIterator().next();
	}
}
