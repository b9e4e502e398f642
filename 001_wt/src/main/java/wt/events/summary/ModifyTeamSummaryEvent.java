package wt.events.summary;

/**
 * Summary event of a transaction in which the participants of a team changed (the team, the role principal map and the change).
 */
public class ModifyTeamSummaryEvent extends SummaryEvent
{
	private static final long serialVersionUID = 1L;

	public static final String MODIFY_TEAM = "MODIFY_TEAM";

	public ModifyTeamSummaryEvent()
	{
		super(MODIFY_TEAM);
	}

	/**
	 * One instance per transaction; each team change contributes to it.
	 */
	public static ModifyTeamSummaryEvent getSummaryEvent()
	{
		return getSummaryEvent(ModifyTeamSummaryEvent.class);
	}
}
