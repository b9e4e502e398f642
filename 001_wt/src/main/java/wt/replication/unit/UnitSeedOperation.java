/*
 * execute makes seed changes inside UnitOperation's locking transaction; the static helpers query
 * and save UnitSeedLink rows directly. add checks for an existing link first, so add links a seed
 * to a unit at most once. Removal deletes the link it finds or does nothing, and any operation
 * other than 1 removes.
 */
package wt.replication.unit;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.util.WTException;

/**
 * Adds a seed object to a unit (operation 1) or removes it (operation 2), and reads a unit's seeds.
 */
public class UnitSeedOperation extends UnitOperation {

    private final WTObject seed;
    private final int operation;

    public UnitSeedOperation(WTObject seed, WTUnit unit, int operation) {
        super(unit);
        this.seed = seed;
        this.operation = operation;
    }

    protected WTUnit execute(WTUnit unit) throws WTException {
        if (operation == 1) {
            add(seed, unit);
        }
        else {
            UnitSeedLink link = findUnitSeedLink(seed, unit);
            if (link != null) {
                PersistenceHelper.manager.delete(link);
            }
        }
        return unit;
    }

    /** Links the seed to the unit unless it is already one of its seeds. */
    public static void add(WTObject seed, WTUnit unit) throws WTException {
        if (findUnitSeedLink(seed, unit) == null) {
            PersistenceHelper.manager.save(UnitSeedLink.newUnitSeedLink(unit, seed));
        }
    }

    public static UnitSeedLink findUnitSeedLink(WTObject seed, WTUnit unit) throws WTException {
        // Finds links with this unit in the unit role and this seed on the other side. When
        // several rows match, only the first is returned.
        QueryResult qr = PersistenceHelper.manager.find(UnitSeedLink.class, unit, UnitSeedLink.UNIT_ROLE, seed);
        return qr.hasMoreElements() ? (UnitSeedLink) qr.nextElement() : null;
    }

    public static QueryResult getUnitSeedLinks(WTUnit unit) throws WTException {
        // The false flag returns the link objects themselves, while getUnitSeedObjects passes true
        // to get the seeds at the far end.
        return PersistenceHelper.manager.navigate(unit, UnitSeedLink.SEED_ROLE, UnitSeedLink.class, false);
    }

    public static QueryResult getUnitSeedObjects(WTUnit unit) throws WTException {
        return PersistenceHelper.manager.navigate(unit, UnitSeedLink.SEED_ROLE, UnitSeedLink.class, true);
    }
}
