package wt.part;

import wt.util.WTException;

/**
 * Makes a new, not yet stored, copy of a product instance (registered in service.properties).
 */
public interface CopyWTProductInstance2Delegate {

	/**
	 * Returns an unstored instance; copyLinks expects the copy already stored.
	 */
	public WTProductInstance2 newCopy(WTProductInstance2 baseInstance) throws WTException;
}
