package wt.events.summary;

/**
 * Summary event of a transaction in which an object was revised (the new and the old version).
 */
public class ReviseNewVersionSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String REVISE_NEW_VERSION = "REVISE_NEW_VERSION";

	public ReviseNewVersionSummaryEvent()
	{
		super(REVISE_NEW_VERSION);
	}

	/**
	 * The current transaction's single instance; throws WTRuntimeException outside a transaction.
	 */
	public static ReviseNewVersionSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(ReviseNewVersionSummaryEvent.class);
	}
}
