package wt.clients.util;

import java.io.IOException;

import wt.fc.IconDelegate;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.util.IconSelector;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Gives the address of the icon image of an object, as its icon delegate names it.
 */
public class IconCache {

	/**
	 * @param absolute true for an address under the server code base ("wt.server.codebase"),
	 *        false for one relative to it
	 * @return the address of the object's standard icon, or null when it has none
	 */
	public static String getStandardIconHREF(WTReference ref, boolean absolute) throws WTException {
		Object obj = ref.getObject();
		// Anything other than a WTObject has no icon delegate here and gives null.
		if (!(obj instanceof WTObject))
			return null;
		IconDelegate delegate = new IconDelegate();
		delegate.setObject((WTObject) obj);
		IconSelector selector;
		try {
			selector = delegate.getStandardIconSelector();
		}
		catch (ReflectiveOperationException e) {
			throw new WTException(e);
		}
		if (selector == null)
			return null;
		String href = selector.getIconKey();
		// Keys already starting with "/" stay as they are. Example: code base "cb" and key "a.gif"
		// give "cb/a.gif"; "cb/" gives the same, since the slash is added only when missing.
		if (absolute && !href.startsWith("/")) {
			try {
				String codebase = WTProperties.getServerProperties().getProperty("wt.server.codebase");
				// An unset or empty code base leaves the address relative.
				if (codebase != null && codebase.length() > 0)
					href = codebase + (codebase.endsWith("/") ? "" : "/") + href;
			}
			catch (IOException e) {
				throw new WTException(e);
			}
		}
		return href;
	}
}
