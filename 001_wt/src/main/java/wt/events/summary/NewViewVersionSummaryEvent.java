package wt.events.summary;

/**
 * Summary event of a transaction in which a version was made for a new view (the new and the old version).
 */
public class NewViewVersionSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String NEW_VIEW_VERSION = "NEW_VIEW_VERSION";

	public NewViewVersionSummaryEvent()
	{
		super(NEW_VIEW_VERSION);
	}

	/**
	 * The transaction's only instance, created on first call; needs a running transaction.
	 */
	public static NewViewVersionSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(NewViewVersionSummaryEvent.class);
	}
}
