/*
 * Persistable record that maps a role of a holder to an actor role. Its annotation declares a
 * foreign key named RoleActorRoleLink, in which this map plays theRoleActorRoleMap and a
 * WTActorRoleHolder2 is required on the other side.
 */
package wt.team;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import wt.util.WTException;

/**
 * Maps a role of a role holder to an actor role.
 */
@GenAsPersistable(foreignKeys = @GeneratedForeignKey(name = "RoleActorRoleLink", myRole = @MyRole(name = "theRoleActorRoleMap"),
        foreignKeyRole = @ForeignKeyRole(name = "theWTActorRoleHolder2", type = WTActorRoleHolder2.class, constraints = @PropertyConstraints(required = true))))
public class RoleActorRoleMap extends _RoleActorRoleMap {

    static final long serialVersionUID = 1L;

    // Returns a bare instance without calling initialize, unlike the link factories.
    public static RoleActorRoleMap newRoleActorRoleMap() throws WTException {
        return new RoleActorRoleMap();
    }
}
