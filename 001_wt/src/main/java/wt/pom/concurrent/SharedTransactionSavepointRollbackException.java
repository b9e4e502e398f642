package wt.pom.concurrent;

import wt.util.WTException;

/**
 * Signals that a transaction shared by concurrent tasks was rolled back to a savepoint; a failure
 * of the rollback itself is its cause.
 */
public class SharedTransactionSavepointRollbackException extends ConcurrentTransactionRollbackException {

   SharedTransactionSavepointRollbackException() {
      // "1" is SHARED_TRANSACTION_SAVEPOINT_ROLLED_BACK of concurrentResource; both must stay in
      // step.
      super("1");
   }

   SharedTransactionSavepointRollbackException(WTException cause) {
      super(cause, "1");
   }
}
