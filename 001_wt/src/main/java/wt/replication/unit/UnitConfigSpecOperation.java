/*
 * execute chooses by operation number among static setters and removers, which callers may also
 * use directly, outside the lock. A setter first saves a spec that is not yet persistent, sets it
 * on the unit, then updates the unit. A remover captures the old spec, clears the reference,
 * updates the unit, then deletes the old spec. Updates are skipped for a unit that is not
 * persistent, so these helpers also work on an unsaved unit.
 */
package wt.replication.unit;

import wt.doc.WTDocumentConfigSpec;
import wt.epm.EPMDocConfigSpec;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.part.WTPartConfigSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Sets (operations 1, 2, 3) or removes (4, 5, 6) the part, CAD document or document config spec
 * of a unit. A config spec set on a unit is stored with it; a removed one is deleted.
 */
public class UnitConfigSpecOperation extends UnitOperation {

    /**
     * Typed Object because its class depends on the operation. If spec and operation don't match,
     * for example a document spec with operation 1, execute throws ClassCastException.
     */
    private final Object spec;
    private final int operation;

    public UnitConfigSpecOperation(Object spec, WTUnit unit, int operation) {
        super(unit);
        this.spec = spec;
        this.operation = operation;
    }

    protected WTUnit execute(WTUnit unit) throws WTException {
        // Any value other than 1 to 5 falls to the default and removes the document config spec;
        // for example, operation 0 or 7 does this.
        switch (operation) {
            case 1: setUnitWTPartConfigSpec(unit, (WTPartConfigSpec) spec); break;
            case 2: setUnitEPMDocConfigSpec(unit, (EPMDocConfigSpec) spec); break;
            case 3: setUnitWTDocumentConfigSpec(unit, (WTDocumentConfigSpec) spec); break;
            case 4: removeUnitWTPartConfigSpec(unit); break;
            case 5: removeUnitEPMDocConfigSpec(unit); break;
            default: removeUnitWTDocumentConfigSpec(unit); break;
        }
        return unit;
    }

    public static WTPartConfigSpec getUnitWTPartConfigSpec(WTUnit unit) {
        return unit.getWtPartConfigSpec();
    }

    public static EPMDocConfigSpec getUnitEPMDocConfigSpec(WTUnit unit) {
        return unit.getEpmDocConfigSpec();
    }

    public static WTDocumentConfigSpec getUnitWTDocumentConfigSpec(WTUnit unit) {
        return unit.getWtDocumentConfigSpec();
    }

    public static void setUnitWTPartConfigSpec(WTUnit unit, WTPartConfigSpec spec) throws WTException {
        try {
            // A null spec passes through stored unchanged and clears the reference. Unlike
            // removeUnitWTPartConfigSpec, it leaves the previous spec in the store.
            unit.setWtPartConfigSpec((WTPartConfigSpec) stored(spec));
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        update(unit);
    }

    public static void setUnitEPMDocConfigSpec(WTUnit unit, EPMDocConfigSpec spec) throws WTException {
        try {
            unit.setEpmDocConfigSpec((EPMDocConfigSpec) stored(spec));
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        update(unit);
    }

    public static void setUnitWTDocumentConfigSpec(WTUnit unit, WTDocumentConfigSpec spec) throws WTException {
        try {
            unit.setWtDocumentConfigSpec((WTDocumentConfigSpec) stored(spec));
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        update(unit);
    }

    public static void removeUnitWTPartConfigSpec(WTUnit unit) throws WTException {
        // The old spec is read before the reference is cleared so that it can still be deleted
        // afterwards. A unit without a spec yields null, and then nothing is deleted.
        Persistable old = unit.getWtPartConfigSpec();
        try {
            unit.setWtPartConfigSpec(null);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        remove(unit, old);
    }

    public static void removeUnitEPMDocConfigSpec(WTUnit unit) throws WTException {
        Persistable old = unit.getEpmDocConfigSpec();
        try {
            unit.setEpmDocConfigSpec(null);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        remove(unit, old);
    }

    public static void removeUnitWTDocumentConfigSpec(WTUnit unit) throws WTException {
        Persistable old = unit.getWtDocumentConfigSpec();
        try {
            unit.setWtDocumentConfigSpec(null);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        remove(unit, old);
    }

    /**
     * Returns null and already-persistent specs as given; otherwise it saves the spec and returns
     * the saved object, which is the one set on the unit.
     */
    private static Persistable stored(Persistable spec) throws WTException {
        return (spec == null || PersistenceHelper.isPersistent(spec)) ? spec : PersistenceHelper.manager.save(spec);
    }

    private static void update(WTUnit unit) throws WTException {
        if (PersistenceHelper.isPersistent(unit)) {
            PersistenceServerHelper.manager.update(unit);
        }
    }

    /**
     * The unit is updated first, so its reference is gone from the store before the spec it
     * pointed to is deleted. An old spec that was never saved is only unlinked.
     */
    private static void remove(WTUnit unit, Persistable old) throws WTException {
        update(unit);
        if (old != null && PersistenceHelper.isPersistent(old)) {
            PersistenceHelper.manager.delete(old);
        }
    }
}
