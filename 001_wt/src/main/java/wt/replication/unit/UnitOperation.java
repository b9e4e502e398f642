package wt.replication.unit;

import wt.pom.Transaction;
import wt.util.WTException;

/**
 * A change to a unit made in one transaction, with the unit's row locked and read afresh first.
 */
public abstract class UnitOperation {

    protected WTUnit unit;

    protected UnitOperation(WTUnit unit) {
        this.unit = unit;
    }

    /** Runs the change on the locked unit; returns the unit as changed. */
    protected abstract WTUnit execute(WTUnit unit) throws WTException;

    /**
     * Locks and rereads the unit before execute, so the change is made on current data and no
     * other transaction can change the row in between. Any exception rolls the whole change back.
     */
    public WTUnit executeLockingTransaction() throws WTException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            unit = (WTUnit) WTUnitUtil.lockAndRefreshPersistentObject(unit);
            unit = execute(unit);
            trx.commit();
            // Cleared after the commit so that the finally block does not roll back.
            trx = null;
        }
        finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        return unit;
    }
}
