package wt.events.summary;

/**
 * Summary event of a transaction in which a one-off version was made (the new and the old version).
 */
public class OneOffVersionSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String ONE_OFF_VERSION = "ONE_OFF_VERSION";

	public OneOffVersionSummaryEvent()
	{
		super(ONE_OFF_VERSION);
	}

	/**
	 * Every call in one transaction returns this same event instance.
	 */
	public static OneOffVersionSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(OneOffVersionSummaryEvent.class);
	}
}
