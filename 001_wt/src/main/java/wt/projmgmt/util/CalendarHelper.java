package wt.projmgmt.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import wt.admin.AdministrativeDomainHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.TimeZoneHelper;
import wt.org.WTPrincipal;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.projmgmt.execution.ExecutionObject;
import wt.util.WTException;
import wt.workflow.definer.TimeToElapse;

/**
 * Working-time arithmetic for project schedules. The working calendar has Saturdays and Sundays
 * off; a duration counts working time only, so a finish is reached by skipping days off.
 */
public class CalendarHelper {

    /**
     * 86,400,000 ms. Days in the working-time arithmetic below are measured between midnights
     * instead.
     */
    public static final long MILLIS_IN_DAY = 24L * 60L * 60L * 1000L;

    /** The principal whose calendar applies to the object: its owner, or null when it has none. */
    public static WTPrincipal getPrincipal(ExecutionObject object) throws WTException {
        return (object instanceof Ownable) ? OwnershipHelper.getOwner((Ownable) object) : null;
    }

    /** The principal whose calendar is the system calendar: the administrators group. */
    public static WTPrincipal getSystemCalendarOwner() throws WTException {
        return OrganizationServicesHelper.manager.getGroup(AdministrativeDomainHelper.ADMIN_GROUP_NAME,
                AdministrativeDomainHelper.ADMIN_GROUP_SERVICE);
    }

    /** Tells whether the day holding the time is a day off in the principal's calendar. */
    public static boolean isNonWorking(WTPrincipal principal, Timestamp time, TimeZone zone) {
        // Only the day of the week in the zone decides. The principal is not read.
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(time.getTime());
        int day = c.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    /** The same time of day on the next working day of the principal's calendar. */
    public static Timestamp getNextWorkingDay(WTPrincipal principal, Timestamp time) throws WTException {
        TimeZone zone = TimeZoneHelper.getTimeZone(principal);
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(time.getTime());
        // The loop always moves at least one day, even from a working day. For example, Friday
        // 10:00 gives Monday 10:00.
        do {
            c.add(Calendar.DAY_OF_MONTH, 1);
        } while (isNonWorking(principal, new Timestamp(c.getTimeInMillis()), zone));
        return new Timestamp(c.getTimeInMillis());
    }

    /** The working time between start and finish, in the calendar that applies to the object. */
    public static TimeToElapse calculateDuration(ExecutionObject object, Timestamp start, Timestamp finish) throws WTException {
        WTPrincipal principal = calendarOwner(object);
        return new TimeToElapse(workingMillis(principal, start, finish));
    }

    /** The time at which the working duration from start ends, in the calendar of the object. */
    public static Timestamp calculateFinish(ExecutionObject object, Timestamp start, TimeToElapse duration) throws WTException {
        return calculateUserFinish(calendarOwner(object), start, duration);
    }

    /** The time at which the working duration from start ends, in the principal's calendar. */
    public static Timestamp calculateUserFinish(WTPrincipal principal, Timestamp start, TimeToElapse duration) throws WTException {
        // A null start gives null. A null duration counts as zero, so start is returned unchanged.
        if (start == null) {
            return null;
        }
        TimeZone zone = TimeZoneHelper.getTimeZone(principal);
        long left = (duration == null) ? 0L : duration.getTimeToElapse();
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(start.getTime());
        while (left > 0) {
            Calendar next = (Calendar) c.clone();
            next.add(Calendar.DAY_OF_MONTH, 1);
            next.set(Calendar.HOUR_OF_DAY, 0);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            // The time left until the next midnight in the zone. From 15:00 it is 9 hours, and on
            // a daylight-saving change day it differs by an hour.
            long today = next.getTimeInMillis() - c.getTimeInMillis();
            // A day off is skipped whole. The clock moves to its next midnight without using any
            // of the duration.
            if (isNonWorking(principal, new Timestamp(c.getTimeInMillis()), zone)) {
                c = next;
                continue;
            }
            // Working days count all 24 hours. For example, Friday 20:00 plus 10 hours uses 4
            // hours on Friday, skips the weekend and finishes Monday 06:00.
            if (left <= today) {
                c.setTimeInMillis(c.getTimeInMillis() + left);
                left = 0;
            }
            else {
                left -= today;
                c = next;
            }
        }
        return new Timestamp(c.getTimeInMillis());
    }

    private static WTPrincipal calendarOwner(ExecutionObject object) throws WTException {
        WTPrincipal principal = getPrincipal(object);
        // Objects without an owner use the administrators group's calendar.
        return (principal != null) ? principal : getSystemCalendarOwner();
    }

    private static long workingMillis(WTPrincipal principal, Timestamp start, Timestamp finish) throws WTException {
        // An empty or reversed interval gives zero, never a negative duration.
        if (start == null || finish == null || !finish.after(start)) {
            return 0L;
        }
        TimeZone zone = TimeZoneHelper.getTimeZone(principal);
        long total = 0L;
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(start.getTime());
        while (c.getTimeInMillis() < finish.getTime()) {
            Calendar next = (Calendar) c.clone();
            next.add(Calendar.DAY_OF_MONTH, 1);
            next.set(Calendar.HOUR_OF_DAY, 0);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            // The last day is cut at finish. Friday 20:00 to Monday 06:00 gives 4 + 6 = 10 hours,
            // matching calculateUserFinish.
            long end = Math.min(next.getTimeInMillis(), finish.getTime());
            if (!isNonWorking(principal, new Timestamp(c.getTimeInMillis()), zone)) {
                total += end - c.getTimeInMillis();
            }
            c = next;
        }
        return total;
    }
}
