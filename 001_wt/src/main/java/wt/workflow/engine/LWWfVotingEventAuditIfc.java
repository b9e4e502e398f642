package wt.workflow.engine;

import wt.fc.Persistable;
import wt.org.WTPrincipalReference;
import wt.project.Role;
import wt.workflow.definer.UserEventVector;

/**
 * A record of one vote cast on a workflow activity, as kept by both the full and the light
 * weight voting audits.
 */
public interface LWWfVotingEventAuditIfc extends Persistable {

    public Role getRole();

    public WTPrincipalReference getAssigneeRef();

    public WTPrincipalReference getUserRef();

    public String getUserComment();

    /**
     * Returns the user events chosen with the vote, kept together as one UserEventVector.
     */
    public UserEventVector getEventList();

    public boolean isSigned();

    public boolean isRequired();
}
