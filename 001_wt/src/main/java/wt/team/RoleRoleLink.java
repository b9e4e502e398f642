package wt.team;

import wt.util.WTException;

/**
 * Links a role-to-role map to its role holder.
 */
public class RoleRoleLink extends _RoleRoleLink {

    static final long serialVersionUID = 1L;

    /**
     * Builds the link from the role-role map to its indirect holder. Nothing is stored here.
     */
    public static RoleRoleLink newRoleRoleLink(RoleRoleMap map, WTIndirectRoleHolder2 holder) throws WTException {
        RoleRoleLink link = new RoleRoleLink();
        link.initialize(map, holder);
        return link;
    }
}
