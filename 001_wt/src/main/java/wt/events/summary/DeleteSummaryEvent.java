package wt.events.summary;

/**
 * Summary event of a transaction in which objects were deleted.
 */
public class DeleteSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String DELETE = "DELETE";

	public DeleteSummaryEvent()
	{
		// Needed by the collector, which builds events by reflection.
		super(DELETE);
	}

	public static DeleteSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(DeleteSummaryEvent.class);
	}
}
