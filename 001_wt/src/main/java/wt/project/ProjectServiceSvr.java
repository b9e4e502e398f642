package wt.project;

import wt.fc.Persistable;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * The server-side project service: resolving the roles of a role holder for an object.
 */
public interface ProjectServiceSvr {

    /**
     * Fills the holder with the principals that play the roles of the indirect holder (and of the
     * actor role holder) for the object; returns the holder.
     */
    WTRoleHolder resolveRoles(IndirectRoleHolder indirectHolder, ActorRoleHolder actorHolder, RoleHolder holder, Persistable object)
            throws ProjectException, WTException;

    /** The principal that plays the actor role for the object. */
    WTPrincipalReference resolveActorRole(ActorRole actorRole, Persistable object) throws ProjectException, WTException;
}
