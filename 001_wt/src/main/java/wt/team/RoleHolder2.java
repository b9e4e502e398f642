package wt.team;

import java.util.Enumeration;
import java.util.Vector;

import wt.org.WTPrincipal;
import wt.project.Role;
import wt.util.WTException;

/**
 * An object that maps roles to the principals playing them (a team, a team template, a container
 * team).
 */
public interface RoleHolder2 {

    /** The roles of the holder. */
    Vector getRoles() throws WTException;

    /** The principals (WTPrincipalReference) playing the role. */
    Enumeration getPrincipalTarget(Role role) throws WTException;

    /** Makes the principal play the role (a null principal keeps the role without players). */
    void addPrincipal(Role role, WTPrincipal principal) throws WTException;

    /** Removes the principal from the role. */
    void deletePrincipalTarget(Role role, WTPrincipal principal) throws WTException;
}
