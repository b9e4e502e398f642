package wt.events.summary;

/**
 * Summary event of a transaction in which an object was moved from a folder to another (the object, the old and the new folder).
 */
public class MoveSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String MOVE = "MOVE";

	/**
	 * Public and without arguments, as the collector instantiates it reflectively.
	 */
	public MoveSummaryEvent()
	{
		super(MOVE);
	}

	public static MoveSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(MoveSummaryEvent.class);
	}
}
