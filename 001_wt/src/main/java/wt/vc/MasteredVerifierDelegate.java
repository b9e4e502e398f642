package wt.vc;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.sandbox.SandboxHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.verification.Verifier;

/**
 * This class validates permissions on Mastered objects.
 * This check will ensure that the operation user has permission to modify the
 * versions of all Mastered instances passed in.
 *
 * @see Verifier
 */
public class MasteredVerifierDelegate implements Verifier {

	private static final String VC_RESOURCE = "wt.vc.vcResource";

	private static final Logger logger = LogR.getLogger(MasteredVerifierDelegate.class.getName());


	/**
	 * Constructor
	 */
	public MasteredVerifierDelegate() {}


	/**
	 * Verifies that the MODIFY permission is granted on the versions of
	 * the target instance.
	 *
	 * @param object Object representing the actor on which the operation is to
	 * be invoked
	 * @throws WTException If the parameter is null or not Mastered.
	 *
	 * @see AccessControlHelper#manager
	 */
	public boolean verify( Persistable object ) throws WTException {
		// When enforcement is off, every call succeeds, even one with a null argument.
		if ( ! SessionServerHelper.manager.isAccessEnforced() ) {
			logger.debug("MasteredVerifierDelegate: Access control enforcement is off, returning true.");
			return true;
		}

		if ( object == null ) {
			logger.debug("MasteredVerifierDelegate: Object is null, throwing WTInvalidParameterException.");
			throw new WTInvalidParameterException( (Object[])null, VC_RESOURCE, "0", null );
		}

		// An object that is not yet persistent has no stored versions to check, so it passes.
		if ( ! PersistenceHelper.isPersistent(object) ) {
			return true;
		}

		WTCollection collection = new WTArrayList(1);
		collection.add(object);

		// Delegates to the bulk check, which may remove entries; using a copy keeps the caller's
		// object out of that.
		return verify( new WTArrayList(collection) );
	}


	/**
	 * Verifies that the MODIFY permission is granted on the versions of
	 * all of the instances in the passed collection.
	 *
	 * @param latestVersionList Collection of instances on which the operation
	 * is to be invoked
	 * @throws WTException If the collection is null or empty, or contains
	 * non-Mastered objects.
	 *
	 * @see AccessControlHelper#manager
	 */
	public boolean verify( WTCollection latestVersionList ) throws WTException {
		if ( ! SessionServerHelper.manager.isAccessEnforced() ) {
			logger.debug("MasteredVerifierDelegate: Access control enforcement is off, returning true.");
			return true;
		}

		if ( latestVersionList == null || latestVersionList.isEmpty() ) {
			logger.debug("MasteredVerifierDelegate: WTCollection is null or empty, throwing WTInvalidParameterException.");
			throw new WTInvalidParameterException( (Object[])null, VC_RESOURCE, "0", null );
		}

		// Snapshot of the caller's collection, taken before non-persistent entries are removed, so
		// it can be restored in the finally block.
		Persistable[] latestVersionArray = new Persistable[latestVersionList.size()];

		try {

			latestVersionList.toArray(latestVersionArray);

			Iterator iter = latestVersionList.persistableIterator();
			while(iter.hasNext()) {
				if(!PersistenceHelper.isPersistent((Persistable)iter.next())) {
					iter.remove();
				}
			}
			// If every entry was non-persistent, the check passes.
			if(latestVersionList.isEmpty())
				return true;

			if ( ! latestVersionList.containsOnly(Mastered.class) ) {
				logger.debug("MasteredVerifierDelegate: WTCollection contains non-Mastered objects, throwing WTInvalidParameterException.");
				throw new WTInvalidParameterException( (Object[])null, VC_RESOURCE, "0", null );
			}

			QueryResult qr;

			//Temporarily disable access enforcement to avoid access problems
			//when verifying private instances.
			boolean oldState = SessionServerHelper.manager.setAccessEnforced(false);

			try {

				//get latest instances
				qr = VersionControlHelper.service.allVersionsOf(latestVersionList, Iterated.class);

				// Masters with no iterations pass.
				if ( qr.size() == 0 ) {
					return true;
				}

			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(oldState);
			}

			//Add latest objects to latestVersions list
			WTCollection latest = new WTArrayList(qr.size());
			while( qr.hasMoreElements() ) {
				Iterated obj = (Iterated) qr.nextElement();
				//Here we are eliminating the workingCopy instances from the Access Check since
				//those will also get added as latest revisions. We need to make sure that we are not
				//disabling it for any other object e.g. CO,ManagedBaseline etc since they do adhere to
				//WIP like behavior.
				if(obj instanceof Workable) {
					// Working copies and hidden sandbox objects are left out, so only ordinary
					// latest iterations need MODIFY.
					if(WorkInProgressHelper.isWorkingCopy((Workable)obj) || SandboxHelper.isObjectHidden(obj))
						continue;
				}
				latest.add(obj);
			}

			boolean hasAccess = AccessControlHelper.manager.hasAccess(
					latest, AccessPermission.MODIFY
			);

			if ( !hasAccess ) {
				if ( logger.isDebugEnabled() ) {
					logger.debug("MasteredVerifierDelegate: One or more latest iterations lack "
							+ AccessPermission.MODIFY.getDisplay()
							+ " permission");
				}
			}

			return hasAccess;
		}
		finally {
			// Runs on every exit path, including exceptions, so the caller always gets back its
			// full collection in its original order.
			refreshOriginalCollection(latestVersionArray, latestVersionList);
		}
	}

	/**Restores the collection to its original contents, since non-persistent entries
	 * are removed from it in the above bulk verifier method.
	 */
	private void refreshOriginalCollection(Persistable[] latestVersionArray, WTCollection latestVersionList) {
		latestVersionList.clear();
		for (int j = 0; j < latestVersionArray.length; j++) {
			latestVersionList.add(latestVersionArray[j]);
		}
	}
}
