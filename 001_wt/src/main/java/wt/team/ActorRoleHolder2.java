package wt.team;

import wt.project.ActorRole;
import wt.project.Role;
import wt.util.WTException;

/**
 * A role holder whose roles may be played by actor roles (such as the creator of an object).
 */
public interface ActorRoleHolder2 {

    /** Makes the actor role play the role. */
    void addActorRole(Role role, ActorRole actorRole) throws WTException;
}
