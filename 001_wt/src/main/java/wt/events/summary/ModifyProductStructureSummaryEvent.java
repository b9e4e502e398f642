package wt.events.summary;

/**
 * Summary event of a transaction in which a product structure was modified.
 */
public class ModifyProductStructureSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String MODIFY_PRODUCT_STRUCTURE = "MODIFY_PRODUCT_STRUCTURE";

	public ModifyProductStructureSummaryEvent()
	{
		super(MODIFY_PRODUCT_STRUCTURE);
	}

	/**
	 * The transaction's single instance; throws WTRuntimeException when no transaction is running.
	 */
	public static ModifyProductStructureSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(ModifyProductStructureSummaryEvent.class);
	}
}
