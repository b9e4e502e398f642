package wt.replication.receiver;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.intersvrcom.Site;
import wt.replication.unit.WTUnit;
import wt.util.WTException;

/**
 * Links a received unit to the site it came from.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "cameFrom", type = Site.class),
        roleB = @GeneratedRole(name = "unit", type = WTUnit.class))
public class CameFromUnit extends ObjectToObjectLink {

    static final long serialVersionUID = 1L;

    /**
     * These strings must match the role names in the GenAsBinaryLink annotation.
     */
    public static final String CAME_FROM_ROLE = "cameFrom";
    public static final String UNIT_ROLE = "unit";

    public static CameFromUnit newCameFromUnit(Site site, WTUnit unit) throws WTException {
        CameFromUnit link = new CameFromUnit();
        // The site becomes role A and the unit role B, as the getters below expect.
        link.initialize(site, unit);
        return link;
    }

    public Site getCameFrom() {
        // The cast holds because the annotation types role A as Site and role B as WTUnit.
        return (Site) getRoleAObject();
    }

    public WTUnit getUnit() {
        return (WTUnit) getRoleBObject();
    }
}
