package wt.pom;

/**
 * Listener told of the outcome of the transaction it was added to.
 */
public interface TransactionListener {

    /** Called after the transaction committed. */
    public void notifyCommit();

    /** Called after the transaction rolled back. */
    public void notifyRollback();
}
