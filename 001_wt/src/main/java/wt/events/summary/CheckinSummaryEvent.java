package wt.events.summary;

/**
 * Summary event of a transaction in which an object was checked in (the working copy and the original).
 */
public class CheckinSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String CHECKIN = "CHECKIN";

	public CheckinSummaryEvent()
	{
		super(CHECKIN);
	}

	/**
	 * The shared instance for the current transaction, created when first asked for.
	 */
	public static CheckinSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(CheckinSummaryEvent.class);
	}
}
