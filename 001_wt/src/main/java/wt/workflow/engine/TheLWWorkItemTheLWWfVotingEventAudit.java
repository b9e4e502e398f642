package wt.workflow.engine;

/**
 * The foreign key link of a voting event audit to the work item on which the vote was cast.
 */
public class TheLWWorkItemTheLWWfVotingEventAudit extends _TheLWWorkItemTheLWWfVotingEventAudit {
    static final long serialVersionUID = 1;

    /**
     * Factory for a new link between a work item and a voting audit, not yet stored.
     */
    public static TheLWWorkItemTheLWWfVotingEventAudit newTheLWWorkItemTheLWWfVotingEventAudit() {
        return new TheLWWorkItemTheLWWfVotingEventAudit();
    }
}
