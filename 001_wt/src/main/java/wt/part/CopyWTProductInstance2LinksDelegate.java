package wt.part;

import wt.util.WTException;

/**
 * Copies the links of a product instance to its stored copy (registered in service.properties).
 */
public interface CopyWTProductInstance2LinksDelegate {

	/**
	 * newInstance must already be stored, since the new links point to it.
	 */
	public void copyLinks(WTProductInstance2 baseInstance, WTProductInstance2 newInstance) throws WTException;
}
