package wt.part;

import wt.identity.DisplayIdentity;
import wt.identity.StandardRevisionDisplayIdentity;
import wt.identity.StandardVersionedDisplayIdentity;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

/**
 * Display identity of a product instance, shown like that of any versioned object. Its version
 * is shown on its own by the version display identity.
 */
public class StandardWTProductInstance2DisplayIdentity extends StandardVersionedDisplayIdentity {
	private static final long serialVersionUID = 1L;

	/**
	 * The identity of the instance's version alone; null when the object is not versioned.
	 */
	public DisplayIdentity getVersionDisplayIdentity() {
		// Only a Versioned object has a version identifier to show; any other object gets a null
		// version identity instead of an error.
		if (!(object instanceof Versioned)) {
			return null;
		}
		try {
			return new StandardRevisionDisplayIdentity(VersionControlHelper.getVersionDisplayIdentifier((Versioned) object));
		} catch (VersionControlException e) {
			// This getter declares no checked exceptions, so the failure is wrapped unchecked.
			throw new WTRuntimeException(e);
		}
	}
}
