package wt.part;

import wt.enterprise.ActionDelegate;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Enables removing the association between a part (the parent part, when known) and an object
 * that the enterprise systems integration published with it.
 */
public class RemoveESIAssociationFromPartActionDelegate implements ActionDelegate {

	/** The part the association is removed from; the URL delegate reads it from the form when unset. */
	protected WTPart part;

	/**
	 * Enabled for any persistable object except the part itself. With no part set, every
	 * persistable object is enabled; null is not.
	 */
	public Boolean enableable(Object object) throws WTException {
		return Boolean.valueOf(object instanceof Persistable && !(part != null && part.equals(object)));
	}
}
