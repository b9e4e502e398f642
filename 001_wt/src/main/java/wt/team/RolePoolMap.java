/*
 * Persistable entry of a role holder's role pool. Its annotation declares a foreign key named
 * RolePoolLink, in which this map plays theRolePoolMap and a WTRoleHolder2 holder is required.
 */
package wt.team;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import wt.util.WTException;

/**
 * Records a role in the role pool of a role holder.
 */
@GenAsPersistable(foreignKeys = @GeneratedForeignKey(name = "RolePoolLink", myRole = @MyRole(name = "theRolePoolMap"),
        foreignKeyRole = @ForeignKeyRole(name = "theWTRoleHolder2", type = WTRoleHolder2.class, constraints = @PropertyConstraints(required = true))))
public class RolePoolMap extends _RolePoolMap {

    static final long serialVersionUID = 1L;

    // Returns a bare instance without calling initialize.
    public static RolePoolMap newRolePoolMap() throws WTException {
        return new RolePoolMap();
    }
}
