package wt.workflow.work;

import wt.project.ActorRole;
import wt.util.WTPropertyVetoException;

/**
 * An assignee that is an actor role (such as the creator of the process), resolved when the activity starts.
 */
public class WfActorRoleAssignee extends WfAssignee {
    static final long serialVersionUID = 1;

    private ActorRole actorRole;

    public WfActorRoleAssignee() {
    }

    public ActorRole getActorRole() {
        return actorRole;
    }

    public void setActorRole(ActorRole actorRole) throws WTPropertyVetoException {
        this.actorRole = actorRole;
    }

    public String getIdentifier() {
        // Null when no actor role is set. The "ActorRole:" prefix sets this apart from a
        // WfRoleAssignee identifier built from the same role text.
        return (actorRole == null) ? null : "ActorRole:" + actorRole.toString();
    }
}
