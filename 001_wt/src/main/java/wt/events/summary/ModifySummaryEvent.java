package wt.events.summary;

/**
 * Summary event of a transaction in which an object was modified.
 */
public class ModifySummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String MODIFY = "MODIFY";

	public ModifySummaryEvent()
	{
		super(MODIFY);
	}

	/**
	 * Same instance for every call within the current transaction.
	 */
	public static ModifySummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(ModifySummaryEvent.class);
	}
}
