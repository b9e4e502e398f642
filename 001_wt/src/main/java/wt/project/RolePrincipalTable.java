package wt.project;

import java.util.Hashtable;

/**
 * Maps role names to the vectors of principals that play them.
 */
public class RolePrincipalTable extends Hashtable {

    static final long serialVersionUID = 1L;

    /**
     * Keys are role names as Strings; WTActorRoleHolder stores role.toString().
     */
    public RolePrincipalTable() {
    }
}
