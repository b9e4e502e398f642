package wt.team;

import wt.org.WTPrincipalReference;
import wt.project.ActorRole;
import wt.util.WTException;

/**
 * The server-side team service.
 */
public interface TeamServiceSvr {

    /** The principal that plays the actor role for the object (for example its creator). */
    WTPrincipalReference resolveActorRole(ActorRole actorRole, wt.fc.Persistable object) throws WTException;

    /** Gives the object the team made from the team template; returns the object. */
    TeamManaged doReteam(TeamManaged object, TeamTemplateReference teamTemplateRef) throws WTException, TeamException;

    /** Checks that the object can take the team of the template; returns the object. */
    TeamManaged validateReteam(TeamManaged object, TeamTemplateReference teamTemplateRef) throws WTException, TeamException;

    /** Makes the teams of the objects, with the roles of their phases (object to phase template). */
    java.util.List createTeams(java.util.Collection objects, wt.fc.collections.WTKeyedMap phaseMap) throws WTException;

    /** Resolves the life cycle roles of the objects' teams for their phases. */
    java.util.List resolveLCRoles(wt.fc.collections.WTList objects, wt.fc.collections.WTKeyedMap phaseMap) throws WTException;
}
