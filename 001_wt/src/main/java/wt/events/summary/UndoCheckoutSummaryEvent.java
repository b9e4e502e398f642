package wt.events.summary;

/**
 * Summary event of a transaction in which a check out was undone.
 */
public class UndoCheckoutSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String UNDO_CHECKOUT = "UNDO_CHECKOUT";

	public UndoCheckoutSummaryEvent()
	{
		super(UNDO_CHECKOUT);
	}

	public static UndoCheckoutSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(UndoCheckoutSummaryEvent.class);
	}
}
