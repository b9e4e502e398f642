package wt.team;

import java.util.Enumeration;
import java.util.Vector;

import wt.fc.QueryResult;
import wt.project.Role;
import wt.util.WTException;

/**
 * A role holder whose roles can also be filled by the players of other roles.
 */
public abstract class WTIndirectRoleHolder2 extends WTRoleHolder2 {

    static final long serialVersionUID = 1L;

    /** The roles whose players also fill the given role (its RoleRoleMaps). */
    public Enumeration getRoleTarget(Role role) throws WTException {
        Vector targets = new Vector();
        // The query runs on each call and nothing is cached. A role without indirect roles gives
        // an empty enumeration.
        QueryResult qr = TeamHelper.service.findRoleRoleMap(role, null, this);
        while (qr.hasMoreElements()) {
            targets.addElement(((RoleRoleMap) qr.nextElement()).getIndirectRole());
        }
        return targets.elements();
    }
}
