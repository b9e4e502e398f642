package wt.vc.baseline;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.pom.Transaction;
import wt.util.WTException;

/**
 * A change of a baseline's membership, run in a transaction that holds the lock of the baseline's
 * row, so that concurrent changes of the same baseline wait for each other.
 */
public abstract class BaselineOperation {

    protected Baseline baseline;

    protected BaselineOperation(Baseline baseline) {
        this.baseline = baseline;
    }

    /** Does the change; returns the baseline as changed. */
    public abstract Baseline execute() throws WTException;

    /** Locks the baseline and runs execute, in one transaction. */
    public Baseline executeLockingTransaction() throws WTException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            // A baseline that is not yet stored has no row to lock, so it is changed without a
            // lock.
            if (PersistenceHelper.isPersistent(baseline)) {
                PersistenceServerHelper.manager.lock(baseline);
            }
            Baseline result = execute();
            trx.commit();
            // Cleared so that the finally block does not roll back a committed transaction. An
            // exception thrown before this line rolls the transaction back.
            trx = null;
            return result;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }
}
