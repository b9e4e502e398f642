package wt.calendar;

import java.sql.Timestamp;

import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * Working calendars of principals: deadlines counted in working time, and the delegates that
 * stand in for a principal while away.
 */
@RemoteInterface
public interface CalendarService {

	/**
	 * The time at which duration milliseconds of the principal's working time have passed after
	 * start.
	 */
	public Timestamp calculateDeadline(WTPrincipal principal, long start, long duration) throws WTException;

	/**
	 * Same as the WTPrincipal form, with the principal given by reference; times and duration are
	 * in milliseconds.
	 */
	public Timestamp calculateDeadline(WTPrincipalReference principal, long start, long duration) throws WTException;

	/**
	 * The principal standing in for the given one during the period; null when there is none.
	 */
	public WTPrincipalReference getDelegate(WTPrincipalReference principal, long start, long end) throws WTException;
}
