package wt.workflow.engine;

/**
 * The foreign key link of a voting event audit to the work item on which the vote was cast.
 */
public class TheWorkItemTheWfVotingEventAudit extends _TheWorkItemTheWfVotingEventAudit {
    static final long serialVersionUID = 1;

    /**
     * Factory for a new link between a work item and a voting audit, not stored.
     */
    public static TheWorkItemTheWfVotingEventAudit newTheWorkItemTheWfVotingEventAudit() {
        return new TheWorkItemTheWfVotingEventAudit();
    }
}
