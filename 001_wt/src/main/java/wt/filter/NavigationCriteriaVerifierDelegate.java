package wt.filter;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.verification.Verifier;

/**
 * Verifies that the operation user may modify stored navigation criteria. Criteria not yet
 * stored, and any criteria while access is not enforced, verify; other objects do not.
 */
public class NavigationCriteriaVerifierDelegate implements Verifier {

	private static final Logger logger = LogR.getLogger(NavigationCriteriaVerifierDelegate.class.getName());

	public boolean verify(Persistable object) throws WTException {
		// Checked first, so other objects fail even while access is not enforced.
		if (!(object instanceof NavigationCriteria))
			return false;
		if (!SessionServerHelper.manager.isAccessEnforced() || !PersistenceHelper.isPersistent(object))
			return true;
		// Needs modify permission, not just read.
		boolean verified = AccessControlHelper.manager.hasAccess(object, AccessPermission.MODIFY);
		logger.debug("NavigationCriteriaVerifierDelegate: " + object + " verified=" + verified);
		return verified;
	}

	public boolean verify(WTCollection objects) throws WTException {
		// Stops at the first object that fails; an empty collection verifies.
		for (Iterator it = objects.persistableIterator(); it.hasNext(); ) {
			if (!verify((Persistable) it.next()))
				return false;
		}
		return true;
	}
}
