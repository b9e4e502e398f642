/*
 * Persistable mapping from a holder's role to an indirect role. Its annotation declares a foreign
 * key named RoleRoleLink, in which this map plays theRoleRoleMap and a WTIndirectRoleHolder2
 * holder is required.
 */
package wt.team;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import wt.util.WTException;

/**
 * Maps a role of a role holder to an indirect role.
 */
@GenAsPersistable(foreignKeys = @GeneratedForeignKey(name = "RoleRoleLink", myRole = @MyRole(name = "theRoleRoleMap"),
        foreignKeyRole = @ForeignKeyRole(name = "theWTIndirectRoleHolder2", type = WTIndirectRoleHolder2.class, constraints = @PropertyConstraints(required = true))))
public class RoleRoleMap extends _RoleRoleMap {

    static final long serialVersionUID = 1L;

    // Returns a bare instance without calling initialize.
    public static RoleRoleMap newRoleRoleMap() throws WTException {
        return new RoleRoleMap();
    }
}
