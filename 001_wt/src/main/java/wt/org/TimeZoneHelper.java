package wt.org;

import java.util.TimeZone;

import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * Gives the time zone dates are shown in for a principal.
 */
public class TimeZoneHelper {

    /** The time zone of the session principal. */
    public static TimeZone getTimeZone() throws WTException {
        return getTimeZone(SessionHelper.getPrincipal());
    }

    /**
     * The time zone of the principal. Principals keep no time zone of their own, so this is the
     * time zone of the server context.
     */
    public static TimeZone getTimeZone(WTPrincipal principal) throws WTException {
        // The principal argument is never read, so every principal gets the time zone of the
        // current server context.
        return WTContext.getContext().getTimeZone();
    }
}
