package wt.team;

import wt.util.WTException;

/**
 * Records a role in the role pool of a role holder.
 */
public class RolePoolMap extends _RolePoolMap {

    static final long serialVersionUID = 1L;

    public static RolePoolMap newRolePoolMap() throws WTException {
        return new RolePoolMap();
    }
}
