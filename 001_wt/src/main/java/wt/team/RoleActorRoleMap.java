package wt.team;

import wt.util.WTException;

/**
 * Maps a role of a role holder to an actor role.
 */
public class RoleActorRoleMap extends _RoleActorRoleMap {

    static final long serialVersionUID = 1L;

    public static RoleActorRoleMap newRoleActorRoleMap() throws WTException {
        return new RoleActorRoleMap();
    }
}
