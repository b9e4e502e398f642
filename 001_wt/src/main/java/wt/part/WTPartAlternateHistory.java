package wt.part;

import wt.util.WTException;

/**
 * A record of a change of an alternate link: the event, who made it, and the replacement type
 * before the change.
 */
public class WTPartAlternateHistory extends _WTPartAlternateHistory {
	static final long serialVersionUID = 1;

	/** A record of the event on an alternate link between the two masters (role A and role B of the link). */
	public static WTPartAlternateHistory newWTPartAlternateHistory(WTPartMaster alternateFor, WTPartMaster alternates, String eventType)
			throws WTException {
		WTPartAlternateHistory history = new WTPartAlternateHistory();
		// Role A is the master the alternate is for, and role B is the alternate.
		history.initialize(alternateFor, alternates);
		try {
			history.setEventType(eventType);
		} catch (wt.util.WTPropertyVetoException e) {
			// A veto from the setter is rethrown as WTException, the only checked exception this
			// factory declares.
			throw new WTException(e);
		}
		return history;
	}
}
