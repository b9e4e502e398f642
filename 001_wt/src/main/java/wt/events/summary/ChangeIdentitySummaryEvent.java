package wt.events.summary;

/**
 * Summary event of a transaction in which the identity of an object changed (the object and its image after the change).
 */
public class ChangeIdentitySummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String CHANGE_IDENTITY = "CHANGE_IDENTITY";

	/**
	 * Public and without arguments, since the collector creates the event by reflection.
	 */
	public ChangeIdentitySummaryEvent()
	{
		super(CHANGE_IDENTITY);
	}

	/**
	 * The one instance of this event for the current transaction, made on first call.
	 */
	public static ChangeIdentitySummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(ChangeIdentitySummaryEvent.class);
	}
}
