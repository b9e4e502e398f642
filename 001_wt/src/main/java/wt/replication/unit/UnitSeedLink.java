package wt.replication.unit;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.fc.WTObject;
import wt.util.WTException;

/**
 * Links a unit to one of its seed objects (a part or CAD document master): the objects whose
 * structures the unit replicates.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "unit", type = WTUnit.class),
        roleB = @GeneratedRole(name = "seed", type = WTObject.class))
public class UnitSeedLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1L;

    public static final String UNIT_ROLE = "unit";
    public static final String SEED_ROLE = "seed";

    /**
     * This only builds the link, and the caller stores it. UnitSeedOperation.add saves it.
     */
    public static UnitSeedLink newUnitSeedLink(WTUnit unit, WTObject seed) throws WTException {
        UnitSeedLink link = new UnitSeedLink();
        link.initialize(unit, seed);
        return link;
    }

    public WTUnit getUnit() {
        // Role A is always the unit and role B the seed, as declared above.
        return (WTUnit) getRoleAObject();
    }

    public WTObject getSeed() {
        return (WTObject) getRoleBObject();
    }
}
