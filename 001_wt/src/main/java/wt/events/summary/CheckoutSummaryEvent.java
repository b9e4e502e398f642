package wt.events.summary;

/**
 * Summary event of a transaction in which an object was checked out (the object and the folder path).
 */
public class CheckoutSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String CHECKOUT = "CHECKOUT";

	/**
	 * The collector creates this by reflection, so this constructor must stay public and without
	 * arguments.
	 */
	public CheckoutSummaryEvent()
	{
		super(CHECKOUT);
	}

	public static CheckoutSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(CheckoutSummaryEvent.class);
	}
}
