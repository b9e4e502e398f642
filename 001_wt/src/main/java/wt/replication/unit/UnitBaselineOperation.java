/*
 * Runs inside UnitOperation's locking transaction. execute always deletes the unit's current
 * baseline first; for operation 1 it then saves a new baseline with its flag set, optionally fills
 * it with members, and stores the unit's reference to it. Any operation value other than 1 removes
 * the baseline only.
 */
package wt.replication.unit;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.Baselineable;
import wt.vc.config.ConfigHelper;

/**
 * Creates (operation 1) or removes (operation 2) the replication baseline of a unit. A new
 * baseline replaces the unit's old one; with members, it holds the iteration of each seed master
 * that the unit's part config spec selects.
 */
public class UnitBaselineOperation extends UnitOperation {

    /**
     * True flags the baseline as imported; asExported is always set to the opposite, so exactly
     * one of the two flags is true.
     */
    private final boolean asImported;
    private final boolean baselineMembers;
    private final int operation;

    public UnitBaselineOperation(WTUnit unit, boolean asImported, boolean baselineMembers, int operation) {
        super(unit);
        this.asImported = asImported;
        this.baselineMembers = baselineMembers;
        this.operation = operation;
    }

    /**
     * With asImported false and no members, operation 1 built this way saves an empty baseline
     * flagged as exported.
     */
    public UnitBaselineOperation(WTUnit unit, int operation) {
        this(unit, false, false, operation);
    }

    protected WTUnit execute(WTUnit unit) throws WTException {
        // Removal comes first for every operation, so a unit never keeps its old baseline beside a
        // new one. For operation 2 this is the whole job.
        removeReplicationBaseline(unit);
        if (operation != 1) {
            return unit;
        }
        ReplicationBaseline baseline = ReplicationBaseline.newReplicationBaseline();
        try {
            baseline.setAsImported(asImported);
            baseline.setAsExported(!asImported);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        baseline = (ReplicationBaseline) PersistenceHelper.manager.save(baseline);
        // Members are added only when requested and when the unit has a part config spec; without
        // a spec, the baseline stays empty. Seeds that are not Mastered and iterations that are
        // not Baselineable are skipped.
        if (baselineMembers && unit.getWtPartConfigSpec() != null) {
            QueryResult seeds = UnitSeedOperation.getUnitSeedObjects(unit);
            while (seeds.hasMoreElements()) {
                Object seed = seeds.nextElement();
                if (seed instanceof Mastered) {
                    QueryResult iterations = ConfigHelper.service.filteredIterationsOf((Mastered) seed, unit.getWtPartConfigSpec());
                    while (iterations.hasMoreElements()) {
                        Object iteration = iterations.nextElement();
                        if (iteration instanceof Baselineable) {
                            // The reference is reassigned each time, so the object that
                            // addToBaseline returns last is the one later set on the unit.
                            baseline = (ReplicationBaseline) BaselineHelper.service.addToBaseline((Baselineable) iteration, baseline);
                        }
                    }
                }
            }
        }
        try {
            unit.setBaseline(baseline);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        PersistenceServerHelper.manager.update(unit);
        return unit;
    }

    public static ReplicationBaseline getReplicationBaseline(WTUnit unit) {
        return unit.getBaseline();
    }

    /** Deletes the unit's baseline, if it has one, and clears the unit's reference to it. */
    public static void removeReplicationBaseline(WTUnit unit) throws WTException {
        ReplicationBaseline old = unit.getBaseline();
        if (old == null) {
            return;
        }
        try {
            unit.setBaseline(null);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        // As a public helper it may be given an unsaved unit or baseline, so each store write is
        // skipped for an object that is not persistent. The cleared reference is stored before the
        // old baseline is deleted.
        if (PersistenceHelper.isPersistent(unit)) {
            PersistenceServerHelper.manager.update(unit);
        }
        if (PersistenceHelper.isPersistent(old)) {
            PersistenceHelper.manager.delete(old);
        }
    }
}
