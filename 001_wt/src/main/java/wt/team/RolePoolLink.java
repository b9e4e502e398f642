package wt.team;

import wt.util.WTException;

/**
 * Links a role pool map to its role holder.
 */
public class RolePoolLink extends _RolePoolLink {

    static final long serialVersionUID = 1L;

    /**
     * Builds the link from the pool map to its holder. Nothing is stored here.
     */
    public static RolePoolLink newRolePoolLink(RolePoolMap map, WTRoleHolder2 holder) throws WTException {
        RolePoolLink link = new RolePoolLink();
        link.initialize(map, holder);
        return link;
    }
}
