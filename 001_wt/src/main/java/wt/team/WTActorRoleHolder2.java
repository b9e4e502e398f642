package wt.team;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import wt.project.Role;
import wt.util.WTException;

/**
 * A role holder that also maps roles to actor roles (such as the creator of an object), resolved
 * when the holder is used.
 */
public abstract class WTActorRoleHolder2 extends WTIndirectRoleHolder2 implements ActorRoleHolder2 {

    static final long serialVersionUID = 1L;

    /** Role to list of actor roles, loaded on first use and kept with the object. */
    private transient Map roleActorRoleMap;

    /**
     * The role-actor role map of this holder, read through the team service the first time.
     */
    public Map getRoleActorRoleMap() throws WTException {
        // The field is transient, so a deserialized holder loads the map here on first use.
        // Setting null through setRoleActorRoleMap also forces a reload.
        if (roleActorRoleMap == null)
            roleActorRoleMap = TeamHelper.service.populateRoleActorRoleMap(this);
        return roleActorRoleMap;
    }

    /** The actor roles (ActorRole) that play the role. */
    public Enumeration getActorRoleTarget(Role role) throws WTException {
        List targets = (List) getRoleActorRoleMap().get(role);
        // A role without actor roles gives an empty enumeration, not null.
        return Collections.enumeration(targets == null ? Collections.EMPTY_LIST : targets);
    }

    /** Makes the actor role play the role, through the team service. */
    public void addActorRole(Role role, wt.project.ActorRole actorRole) throws WTException {
        // The service makes the change; this method does not itself touch roleActorRoleMap.
        TeamHelper.service.addRoleActorRoleMap(role, actorRole, this);
    }

    /** The role-actor role map as loaded so far, or null if not loaded yet. */
    public Map getReadOnlyRoleActorRoleMap() {
        // Returns the field itself, not a copy, and never loads it.
        return roleActorRoleMap;
    }

    public void setRoleActorRoleMap(Map roleActorRoleMap) {
        this.roleActorRoleMap = roleActorRoleMap;
    }
}
