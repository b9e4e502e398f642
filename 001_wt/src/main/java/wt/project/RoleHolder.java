package wt.project;

import java.util.Enumeration;

import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * An object that holds a mapping of roles to the principals playing them.
 */
public interface RoleHolder {

    /** The principals of each role, by role name. */
    RolePrincipalTable getRolePrincipalMap();

    /**
     * Replaces the whole map.
     */
    void setRolePrincipalMap(RolePrincipalTable rolePrincipalMap) throws wt.util.WTPropertyVetoException;

    void addPrincipal(Role role, WTPrincipal principal) throws WTException;

    Enumeration getPrincipals(Role role) throws WTException;

    void deletePrincipal(Role role, WTPrincipal principal) throws WTException;

    Enumeration getRoles() throws WTException;

    /**
     * Removes the role along with everything that plays it.
     */
    void deleteRole(Role role) throws WTException;

    /**
     * Readable form of the map, for messages and logs.
     */
    String rolePrincipalMapAsString();
}
