package wt.calendar;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the working calendars (wt.calendar).
 */
@RBUUID("wt.calendar.calendarResource")
public class calendarResource extends WTListResourceBundle {

    /**
     * The RBEntry text is the message; the constant's value is its key in the bundle.
     */
    @RBEntry("Calendar")
    public static final String CALENDAR = "1";

    /**
     * {0} is the name of the activity, {1} the name of its process.
     */
    @RBEntry("{0} ({1}) has been delegated")
    public static final String DELEGATION_SUBJECT = "141";
}
