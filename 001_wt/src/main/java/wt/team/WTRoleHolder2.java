package wt.team;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import wt.fc.QueryResult;
import wt.org.WTPrincipal;
import wt.project.Role;
import wt.util.WTException;

/**
 * The persistent base of the role holders: it maps roles to principals, through the team service,
 * and has a team category.
 */
public abstract class WTRoleHolder2 extends _WTRoleHolder2 {

    static final long serialVersionUID = 1L;

    /** Role to list of principal references, loaded on first use and kept with the object. */
    private transient Map rolePrincipalMap;

    /**
     * The role-principal map of this holder, read through the team service the first time.
     */
    public Map getRolePrincipalMap() throws WTException {
        // The field is transient, so after deserialization, or after setRolePrincipalMap(null),
        // the map is read again here.
        if (rolePrincipalMap == null)
            rolePrincipalMap = TeamHelper.service.populateRolePrincipalHash(this);
        return rolePrincipalMap;
    }

    /** The role-principal map as loaded so far, or null if not loaded yet. */
    public Map getReadOnlyRolePrincipalMap() {
        // Returns the field itself, with no copy and no load. It stays null until
        // getRolePrincipalMap or setRolePrincipalMap fills it.
        return rolePrincipalMap;
    }

    public void setRolePrincipalMap(Map rolePrincipalMap) {
        this.rolePrincipalMap = rolePrincipalMap;
    }

    /** The principal references of all the roles, each once (see TeamService.getMembers). */
    public Vector getMembers() throws WTException {
        return TeamHelper.service.getMembers(this);
    }

    public Vector getRoles() throws WTException {
        return TeamHelper.service.findRoles(this);
    }

    public Enumeration getPrincipalTarget(Role role) throws WTException {
        Vector targets = new Vector();
        // Queries the maps on each call instead of using rolePrincipalMap. A role without
        // principals gives an empty enumeration.
        QueryResult qr = TeamHelper.service.findRolePrincipalMap(role, null, this);
        while (qr.hasMoreElements()) {
            targets.addElement(((RolePrincipalMap) qr.nextElement()).getPrincipalParticipant());
        }
        return targets.elements();
    }

    public void addPrincipal(Role role, WTPrincipal principal) throws WTException {
        // Changes go through the service; this method leaves rolePrincipalMap as it is.
        TeamHelper.service.addRolePrincipalMap(role, principal, this);
    }

    public void deletePrincipalTarget(Role role, WTPrincipal principal) throws WTException {
        TeamHelper.service.deleteRolePrincipalMap(role, principal, this);
    }
}
