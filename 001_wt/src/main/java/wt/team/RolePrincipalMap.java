/*
 * Persistable record that a principal plays a role in a role holder. Its annotation declares a
 * foreign key named RolePrincipalLink, in which this map plays theRolePrincipalMap and a
 * WTRoleHolder2 holder is required.
 */
package wt.team;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

/**
 * Records that a principal plays a role in a role holder (a team).
 */
@GenAsPersistable(foreignKeys = @GeneratedForeignKey(name = "RolePrincipalLink", myRole = @MyRole(name = "theRolePrincipalMap"),
        foreignKeyRole = @ForeignKeyRole(name = "theWTRoleHolder2", type = WTRoleHolder2.class, constraints = @PropertyConstraints(required = true))))
public class RolePrincipalMap extends _RolePrincipalMap {

    static final long serialVersionUID = 1L;

    // Returns a bare instance without calling initialize.
    public static RolePrincipalMap newRolePrincipalMap() throws wt.util.WTException {
        return new RolePrincipalMap();
    }
}
