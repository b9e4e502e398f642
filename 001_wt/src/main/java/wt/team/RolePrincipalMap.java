package wt.team;

/**
 * Records that a principal plays a role in a role holder (a team).
 */
public class RolePrincipalMap extends _RolePrincipalMap {

    static final long serialVersionUID = 1L;

    public static RolePrincipalMap newRolePrincipalMap() throws wt.util.WTException {
        return new RolePrincipalMap();
    }
}
