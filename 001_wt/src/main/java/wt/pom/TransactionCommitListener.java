package wt.pom;

import wt.util.WTException;

/**
 * Transaction listener that also takes part in the commit: it is called while the transaction
 * finishes and again before it completes, when it may still change data or ask for a rollback.
 */
public interface TransactionCommitListener extends TransactionListener {

    /** Called in the finish phase, before completion. */
    public void finishTransaction() throws WTException;

    /** Called in the before-completion phase, just before the commit. */
    public void beforeCompletion() throws WTException;
}
