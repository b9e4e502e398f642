package wt.calendar;

import java.util.TimeZone;

import wt.org.TimeZoneHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * Calendar helpers for workflow deadlines.
 */
public class WfCalendarUtils {

	/**
	 * The time zone the principal works in; null for a null reference.
	 */
	public static TimeZone getPreferredTimeZone(WTPrincipalReference principalRef) throws WTException {
		if (principalRef == null) {
			return null;
		}
		// The reference must resolve to a WTPrincipal; the object it resolves to is cast without a
		// check.
		return TimeZoneHelper.getTimeZone((WTPrincipal) principalRef.getObject());
	}
}
