package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

/**
 * The light weight record of a vote cast on a work item.
 */
@GenAsPersistable(superClass = wt.fc.WTObject.class, interfaces = { LWWfVotingEventAuditIfc.class }, versions = 6400676048026563454L)
public class LWWfVotingEventAudit extends _LWWfVotingEventAudit {
    static final long serialVersionUID = 1;

    // Factory for a new voting audit; nothing is stored until it is persisted.
    public static LWWfVotingEventAudit newLWWfVotingEventAudit() {
        return new LWWfVotingEventAudit();
    }
}
