package wt.team;

import wt.util.WTException;

/**
 * Maps a role of a role holder to an indirect role.
 */
public class RoleRoleMap extends _RoleRoleMap {

    static final long serialVersionUID = 1L;

    public static RoleRoleMap newRoleRoleMap() throws WTException {
        return new RoleRoleMap();
    }
}
