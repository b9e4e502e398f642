package wt.part;

import wt.util.WTException;

/**
 * The link that makes one part master (alternates) an alternate of another (alternateFor): a part
 * that may replace it in every assembly.
 */
public class WTPartAlternateLink extends _WTPartAlternateLink {
	static final long serialVersionUID = 1;

	public static WTPartAlternateLink newWTPartAlternateLink(WTPartMaster alternateFor, WTPartMaster alternates) throws WTException {
		WTPartAlternateLink link = new WTPartAlternateLink();
		link.initialize(alternateFor, alternates);
		return link;
	}
}
