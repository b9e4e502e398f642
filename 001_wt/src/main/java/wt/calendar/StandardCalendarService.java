package wt.calendar;

import java.io.Serializable;
import java.sql.Timestamp;

import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.services.StandardManager;
import wt.util.WTException;

/**
 * The calendar service in its plain form: no principal has a working calendar of his own, so all
 * time is working time (a deadline falls the duration after the start), and no principal has a
 * delegate.
 */
public class StandardCalendarService extends StandardManager implements CalendarService, Serializable {

	private static final String CLASSNAME = StandardCalendarService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardCalendarService newStandardCalendarService() throws WTException {
		StandardCalendarService instance = new StandardCalendarService();
		// The instance is used only after initialize has run.
		instance.initialize();
		return instance;
	}

	public Timestamp calculateDeadline(WTPrincipal principal, long start, long duration) throws WTException {
		// All time is working time: start 1000 and duration 500 give 1500. A sum past
		// Long.MAX_VALUE wraps to a negative time.
		return new Timestamp(start + duration);
	}

	public Timestamp calculateDeadline(WTPrincipalReference principal, long start, long duration) throws WTException {
		return new Timestamp(start + duration);
	}

	public WTPrincipalReference getDelegate(WTPrincipalReference principal, long start, long end) throws WTException {
		// No principal ever has a delegate here.
		return null;
	}
}
