/*
 * Builds rollback exceptions whose messages come from the package resource by id. When the given
 * executor service is an AbstractConnectionExecutorService that has recorded a task failure, that
 * failure is attached as the cause.
 */
package wt.pom.concurrent;

import java.util.concurrent.ExecutorService;

import wt.pom.PersistenceException;

/**
 * Signals the rollback of a transaction shared by concurrent tasks. When the executor service has
 * recorded a task exception, that exception is associated as the cause.
 */
public class ConcurrentTransactionRollbackException extends PersistenceException {
   private static final String RESOURCE = concurrentResource.class.getName();

   protected ConcurrentTransactionRollbackException(String messageID) {
      super(RESOURCE, messageID, null);
   }

   protected ConcurrentTransactionRollbackException(Exception e, String id) {
      super(e, RESOURCE, id, null);
   }
   
   /**
    * Falls back to the message-only constructor when there is no recorded failure, for example
    * before any task has thrown.
    */
   static ConcurrentTransactionRollbackException newException(String id, ExecutorService executorService) {
      Exception cause = getTaskException(executorService);

      ConcurrentTransactionRollbackException rollbackException = cause == null ? new ConcurrentTransactionRollbackException(id)
            : new ConcurrentTransactionRollbackException(cause, id);
      
      return rollbackException;
   }
   
   protected static Exception getTaskException(ExecutorService executorService) {
      Exception taskException = null;      
      // instanceof is false for null or any other executor type, so those yield a null cause.
      if(executorService instanceof AbstractConnectionExecutorService) {
         taskException = ((AbstractConnectionExecutorService) executorService).getTaskException();
      }   
      return taskException;
   }
}
