package wt.pom.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import wt.method.MethodContext;
import wt.method.POMHandlerIfc;
import wt.pom.PersistenceException;
import wt.pom.TransactionManager;
import wt.pom.WTConnection;
import wt.session.SessionContext;
import wt.util.WTException;

/**
 * Lets up to threadCount tasks share one database connection through a SharedConnectionPOMHandler.
 * The limit is lifetime, not concurrent: completed tasks are not subtracted.
 */
public class SharedConnectionExecutorService extends AbstractConnectionExecutorService {
   private int threadCount;
   private int taskCount;
   private SharedConnectionPOMHandler sharedPomHandler;

   /**
    * Create a new SharedConnectionExecutorService instance.
    * 
    * @param executorService
    *           an ExecutorService instance that implements the asynchronous execution behavior for
    *           this SharedConnectionExecutorService instance.
    * @param sessionContext
    *           specifies the SessionContext instance associated with the calling thread so that
    *           task threads are executed with the same context.
    * @param clientMethodContextHost
    *           specifies the client host for task threads.
    * @param clientMethodContextAuthentication
    *           specifies the client authentication for task threads.
    * @param pomHandler
    *           specifies the POMHandlerIfc instance used to obtain pooled connections.
    * @param threadCount
    *           specifies the maximum number of tasks that can share a single database transaction.
    */
   public SharedConnectionExecutorService(ExecutorService executorService, SessionContext sessionContext, String clientMethodContextHost,
         Object clientMethodContextAuthentication, POMHandlerIfc pomHandler, int threadCount) {
      this(executorService, sessionContext, clientMethodContextHost, clientMethodContextAuthentication, MethodContext.getContext(), threadCount, 0);
      // The handler is built after this(...) returns because it needs the final this.threadCount.
      sharedPomHandler = new SharedConnectionPOMHandler(pomHandler, this.threadCount, this);
   }

   /**
    * Create a new SharedConnectionExecutorService instance.
    * 
    * @param executorService
    *           an ExecutorService instance that implements the asynchronous execution behavior for
    *           this SharedConnectionExecutorService instance.
    * @param sessionContext
    *           specifies the SessionContext instance associated with the calling thread so that
    *           task threads are executed with the same context.
    * @param calleeMethodContext
    *           specifies the parent MethodContext instance for all method contexts associated with
    *           task threads.
    * @param threads
    *           specifies the number of task thread used to execute tasks concurrently.
    * @param sharedTransaction
    *           specifies if the thread submitting the task is part of a database transaction and
    *           must share that transaction with the task threads.
    * @throws Exception
    */
   public SharedConnectionExecutorService(ExecutorService executorService, SessionContext sessionContext, MethodContext calleeMethodContext,
         int threads, boolean sharedTransaction) throws Exception {
      this(executorService, sessionContext, calleeMethodContext.getClientHost(), calleeMethodContext.getAuthentication(), calleeMethodContext,
            threads + (sharedTransaction ? 1 : 0), sharedTransaction ? 1 : 0);
      POMHandlerIfc pomHandler = calleeMethodContext.getCurrentPomHandler();
      if (sharedTransaction) {
         WTConnection connection = (WTConnection) calleeMethodContext.getConnection();
         // Sharing requires an active transaction on the caller's connection; otherwise
         // construction fails.
         if (!connection.isTransactionActive())
            throw new PersistenceException(RESOURCE, "2", null);

         // Nested sharing is only logged, not rejected.
         if (connection.isShared() || pomHandler instanceof SharedConnectionPOMHandler) {
            PersistenceException pe = new PersistenceException(RESOURCE, "6", null);
            LOGGER.error("SharedConnectionExecutorService() ", pe);
         }
         TransactionManager transactionManager = connection.getTransactionMonitor().getTransactionManager();
         transactionManager.removeCache();
         this.sharedPomHandler = new SharedConnectionPOMHandler(pomHandler, this.threadCount, this, connection);
         // After this, the calling thread also gets its connection through the shared handler,
         // which keeps the connection count balanced with the task threads.
         calleeMethodContext.setLocalPomHandler(this.sharedPomHandler);
      }
      else
         this.sharedPomHandler = new SharedConnectionPOMHandler(pomHandler, this.threadCount, this);
   }

   private SharedConnectionExecutorService(ExecutorService executorService, SessionContext sessionContext, String methodContextClientHost,
         Object methodContextAuthentication, MethodContext parentMethodContext, int threadCount, int taskCount) {
      super(executorService, sessionContext, methodContextClientHost, methodContextAuthentication, parentMethodContext);
      this.threadCount = threadCount;
      this.taskCount = taskCount;
   }

   @Override
   protected POMHandlerIfc getPomHandler() throws WTException {
      return sharedPomHandler;
   }

   @Override
   protected void validateCount(int newTaskCount) {
      if (taskCount + newTaskCount > threadCount) {
         LOGGER.error("Task count exceeds specified thread count: currentTaskCount=" + taskCount + " rejectedTaskCount=" + newTaskCount);
         throw new RejectedExecutionException();
      }
      taskCount += newTaskCount;
   }
}
