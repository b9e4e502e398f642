/*
 * Joins a RoleActorRoleMap to the WTActorRoleHolder2 it belongs to.
 */
package wt.team;

import wt.util.WTException;

/**
 * Links a role-to-actor-role map to its role holder.
 */
public class RoleActorRoleLink extends _RoleActorRoleLink {

    static final long serialVersionUID = 1L;

    /**
     * Creates the link and passes the map and the holder to the inherited initialize; a
     * WTException thrown there reaches the caller.
     */
    public static RoleActorRoleLink newRoleActorRoleLink(RoleActorRoleMap map, WTActorRoleHolder2 holder) throws WTException {
        RoleActorRoleLink link = new RoleActorRoleLink();
        link.initialize(map, holder);
        return link;
    }
}
