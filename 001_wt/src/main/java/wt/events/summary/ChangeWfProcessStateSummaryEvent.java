package wt.events.summary;

/**
 * Summary event of a transaction in which a workflow process changed state (the object and the state change details).
 */
public class ChangeWfProcessStateSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String CHANGE_WF_PROCESS_STATE = "CHANGE_WF_PROCESS_STATE";

	public ChangeWfProcessStateSummaryEvent()
	{
		super(CHANGE_WF_PROCESS_STATE);
	}

	/**
	 * Returns this transaction's single instance; without a transaction it throws
	 * WTRuntimeException.
	 */
	public static ChangeWfProcessStateSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(ChangeWfProcessStateSummaryEvent.class);
	}
}
