package wt.events.summary;

/**
 * Summary event of a transaction in which an object was created.
 */
public class CreateSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String CREATE = "CREATE";

	public CreateSummaryEvent()
	{
		super(CREATE);
	}

	/**
	 * Returns the same instance for every call in one transaction.
	 */
	public static CreateSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(CreateSummaryEvent.class);
	}
}
