/*
 * Resource bundle of the messages for transactions that concurrent tasks share. Each constant is
 * the key that an exception passes to look up its message, and the RBEntry annotation above it
 * holds the text.
 */
package wt.pom.concurrent;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the concurrent (shared and multiple) transactions.
 */
@RBUUID("wt.pom.concurrent.concurrentResource")
public class concurrentResource extends WTListResourceBundle {

    @RBEntry("The transaction shared by the concurrent tasks was rolled back.")
    public static final String SHARED_TRANSACTION_ROLLED_BACK = "0";

    /**
     * SharedTransactionSavepointRollbackException passes the literal key "1" rather than this
     * constant, so the two must change together.
     */
    @RBEntry("The transaction shared by the concurrent tasks was rolled back to a savepoint.")
    public static final String SHARED_TRANSACTION_SAVEPOINT_ROLLED_BACK = "1";

    /**
     * Keys only have to be unique within this bundle: pomResource uses "12" for its own
     * no-active-transaction message.
     */
    @RBEntry("The transaction cannot be shared with the tasks: no transaction is active.")
    public static final String NO_ACTIVE_TRANSACTION = "2";

    @RBEntry("The shared transaction cannot be rolled back: its commit has begun.")
    public static final String SHARED_COMMIT_STARTED = "3";

    @RBEntry("The distributed transaction of the concurrent tasks was rolled back.")
    public static final String XA_TRANSACTION_ROLLED_BACK = "4";

    @RBEntry("The distributed transaction cannot be rolled back: its commit has begun.")
    public static final String XA_COMMIT_STARTED = "5";

    @RBEntry("The connection is already shared: the tasks share a shared transaction.")
    public static final String NESTED_SHARED_TRANSACTION = "6";
}
