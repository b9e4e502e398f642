package wt.team;

import wt.org.WTPrincipalReference;
import wt.project.ActorRole;
import wt.util.WTException;

/**
 * The server-side team service.
 */
public interface TeamServiceSvr {

    /** The principal that plays the actor role for the object (for example its creator). */
    WTPrincipalReference resolveActorRole(ActorRole actorRole, Object object) throws WTException;
}
