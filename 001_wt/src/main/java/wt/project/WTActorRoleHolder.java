package wt.project;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * The persistent base of the objects that map roles to principals and to actor roles (such as a
 * project). It keeps no state of its own in streams.
 */
public abstract class WTActorRoleHolder extends WTRoleHolder implements IndirectRoleHolder, wt.team.ActorRoleHolder2 {

    static final long serialVersionUID = 1L;

    /**
     * Role name to Vector of principal references, of actor roles, and of roles: the roles of the
     * holder and who plays them. They are kept with the object, not in its stream.
     */
    private transient RolePrincipalTable rolePrincipalMap;
    /**
     * Created lazily by the first add, so any of the three may be null.
     */
    private transient RoleActorRoleTable roleActorRoleMap;
    private transient RoleRoleTable roleRoleMap;

    public RolePrincipalTable getRolePrincipalMap() {
        return rolePrincipalMap;
    }

    public void setRolePrincipalMap(RolePrincipalTable rolePrincipalMap) throws WTPropertyVetoException {
        this.rolePrincipalMap = rolePrincipalMap;
    }

    public RoleActorRoleTable getRoleActorRoleMap() {
        return roleActorRoleMap;
    }

    public void setRoleActorRoleMap(RoleActorRoleTable roleActorRoleMap) throws WTPropertyVetoException {
        this.roleActorRoleMap = roleActorRoleMap;
    }

    public RoleRoleTable getRoleRoleMap() {
        return roleRoleMap;
    }

    public void setRoleRoleMap(RoleRoleTable roleRoleMap) throws WTPropertyVetoException {
        this.roleRoleMap = roleRoleMap;
    }

    /** The roles of the holder: the keys of its three tables. */
    public Enumeration getRoles() throws WTException {
        Vector roles = new Vector();
        // Null tables are skipped. A role found in several tables is listed once.
        Hashtable[] tables = { rolePrincipalMap, roleActorRoleMap, roleRoleMap };
        for (int i = 0; i < tables.length; i++) {
            if (tables[i] == null)
                continue;
            for (Enumeration keys = tables[i].keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                // Keys read from streams are Strings and are turned back into Roles. An unknown
                // name fails the whole call with a WTException.
                Role role = (key instanceof Role) ? (Role) key : toRole(key.toString());
                if (!roles.contains(role))
                    roles.addElement(role);
            }
        }
        return roles.elements();
    }

    /** The principals (WTPrincipalReference) that play the role. */
    public Enumeration getPrincipals(Role role) throws WTException {
        return targets(rolePrincipalMap, role);
    }

    /** The actor roles that play the role. */
    public Enumeration getActorRoleTarget(Role role) throws WTException {
        return targets(roleActorRoleMap, role);
    }

    /** The other roles whose players play the role. */
    public Enumeration getRoleTarget(Role role) throws WTException {
        return targets(roleRoleMap, role);
    }

    /** Makes the principal play the role. */
    public void addPrincipal(Role role, WTPrincipal principal) throws WTException {
        if (rolePrincipalMap == null)
            rolePrincipalMap = new RolePrincipalTable();
        // Entries are keyed by role.toString(), so every lookup must use the same string.
        Vector players = (Vector) rolePrincipalMap.get(role.toString());
        // The role entry is created even when the principal is null, so getRoles lists the role
        // with no players.
        if (players == null) {
            players = new Vector();
            rolePrincipalMap.put(role.toString(), players);
        }
        if (principal != null) {
            // Duplicates are detected by reference equality, not by the principal object.
            WTPrincipalReference ref = WTPrincipalReference.newWTPrincipalReference(principal);
            if (!players.contains(ref))
                players.addElement(ref);
        }
    }

    /** Makes the actor role play the role. */
    public void addActorRole(Role role, ActorRole actorRole) throws WTException {
        if (roleActorRoleMap == null)
            roleActorRoleMap = new RoleActorRoleTable();
        addTarget(roleActorRoleMap, role, actorRole);
    }

    /** Makes the players of the other role play the role. */
    public void addRole(Role role, Role targetRole) throws WTException {
        if (roleRoleMap == null)
            roleRoleMap = new RoleRoleTable();
        addTarget(roleRoleMap, role, targetRole);
    }

    private static void addTarget(Hashtable table, Role role, Object target) {
        Vector targets = (Vector) table.get(role.toString());
        if (targets == null) {
            targets = new Vector();
            table.put(role.toString(), targets);
        }
        // A null target still records the role, as in addPrincipal.
        if (target != null && !targets.contains(target))
            targets.addElement(target);
    }

    /** Removes the principal from the role. */
    public void deletePrincipal(Role role, WTPrincipal principal) throws WTException {
        // Removing from a role that has no entry does nothing. A role emptied this way stays in
        // getRoles.
        Vector players = (rolePrincipalMap == null) ? null : (Vector) rolePrincipalMap.get(role.toString());
        if (players != null && principal != null)
            players.removeElement(WTPrincipalReference.newWTPrincipalReference(principal));
    }

    /** Removes the role, with its principals, actor roles and role targets. */
    public void deleteRole(Role role) throws WTException {
        Hashtable[] tables = { rolePrincipalMap, roleActorRoleMap, roleRoleMap };
        // Removes the role's String key from every table that exists.
        for (int i = 0; i < tables.length; i++)
            if (tables[i] != null)
                tables[i].remove(role.toString());
    }

    public String rolePrincipalMapAsString() {
        // Gives "null" when no map has been set.
        return String.valueOf(rolePrincipalMap);
    }

    private static Enumeration targets(Hashtable table, Role role) {
        Object values = (table == null) ? null : table.get(role.toString());
        // Falls back to a Role key for tables that were filled with Role keys directly, for
        // example through the setters.
        if (values == null && table != null)
            values = table.get(role);
        // Never returns null. The enumeration runs over the stored Vector, not a copy.
        return (values == null) ? new Vector().elements() : ((Vector) values).elements();
    }

    private static Role toRole(String name) throws WTException {
        try {
            return Role.toRole(name);
        }
        catch (WTInvalidParameterException e) {
            throw new WTException(e);
        }
    }

    /**
     * Reads the state of this level for a stream version: this level has none, so any version
     * given here is one it does not know.
     */
    protected boolean readVersion(WTActorRoleHolder thisObject, ObjectInput input, long readVersion, boolean overridden,
            boolean consume) throws IOException, ClassNotFoundException {
        // This level stores no state of its own, so every version is passed to readOldVersion,
        // which always throws.
        return readOldVersion(input, readVersion, overridden, consume);
    }

    boolean readOldVersion(ObjectInput input, long readVersion, boolean overridden, boolean consume)
            throws IOException, ClassNotFoundException {
        // Always throws, so no stream version is accepted at this level.
        throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + readVersion);
    }
}
