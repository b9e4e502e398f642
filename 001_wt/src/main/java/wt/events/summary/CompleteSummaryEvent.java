package wt.events.summary;

/**
 * Summary event of a transaction in which a workflow process or activity completed.
 */
public class CompleteSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String COMPLETE = "COMPLETE";

	public CompleteSummaryEvent()
	{
		super(COMPLETE);
	}

	/**
	 * One per transaction; each later call returns the same instance.
	 */
	public static CompleteSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(CompleteSummaryEvent.class);
	}
}
