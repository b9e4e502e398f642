package wt.fc;

import java.util.Iterator;

import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Builds the messages of a referential integrity failure: the map holds each object that cannot be
 * removed (key) with an object that still refers to it (value). Subclasses word the messages for
 * their own links.
 */
public class StandardReferentialIntegrityExceptionHandler
{
	/**
	 * Writes one message per entry of the map into messages, from startIndex on, and returns how
	 * many it wrote.
	 */
	public int buildMessage(WTValuedMap map, Object[] messages, int startIndex) throws WTException
	{
		// Messages are written at startIndex, startIndex + 1, and so on, one per entry. The array
		// must have room for startIndex plus the map's size.
		int n = 0;
		for (Iterator<?> it = map.entrySet().iterator(); it.hasNext();) {
			WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) it.next();
			messages[startIndex + n++] = new WTMessage("wt.fc.fcResource", "REFERENTIAL_INTEGRITY",
					new Object[] { IdentityFactory.getDisplayIdentity(entry.getKeyAsPersistable()),
							IdentityFactory.getDisplayIdentity(entry.getValueAsPersistable()) });
		}
		// The count lets a caller set the next handler's startIndex.
		return n;
	}
}
