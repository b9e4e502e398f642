package wt.project;

import java.util.Enumeration;

import wt.util.WTException;

/**
 * An object that maps roles to principals and to actor roles.
 */
public interface ActorRoleHolder extends RoleHolder {

    /** The actor roles that play the role. */
    Enumeration getActorRoleTarget(Role role) throws WTException;

    /** Makes the actor role play the role. */
    void addActorRole(Role role, ActorRole actorRole) throws WTException;
}
