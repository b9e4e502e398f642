/*
 * Creates the package's executor service wrappers. Each method that builds its own delegate uses a
 * fixed pool of threadCount threads. It also captures the calling thread's MethodContext and
 * SessionContext, so these methods must be called on a thread that has those contexts set. One
 * method takes an existing delegate and POM handler instead. A static helper submits tasks without
 * waiting.
 */
package wt.pom.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import wt.method.MethodContext;
import wt.method.POMHandlerIfc;
import wt.session.SessionContext;
import wt.util.WTException;

public class ExecutorServiceFactory {
   private static ExecutorServiceFactory factory;

   /**
    * The single factory is created on the first call and reused afterwards.
    */
   public static ExecutorServiceFactory getDefault() {
      if (factory == null)
         factory = new ExecutorServiceFactory();
      return factory;
   }

   /**
    * Utility method for submitting a collection of callable tasks to an executor service, collecting
    * and returning the resulting Future objects. The main difference between this method and the
    * ExecutorService.invokeAll() interface method is that this method is non-blocking.
    */
   public static <T> List<Future<T>> submitAll(ExecutorService executorService, Collection<? extends Callable<T>> tasks) {
      // Submits the tasks one by one and returns right away, with futures in task order. If a
      // submit is rejected, for example by SharedConnectionExecutorService.validateCount, earlier
      // tasks are already queued and the exception propagates.
      ArrayList<Future<T>> futures = new ArrayList<Future<T>>(tasks.size());
      for (Callable<T> task : tasks)
         futures.add(executorService.submit(task));
      return futures;
   }

   private ExecutorServiceFactory() {
   }

   public ExecutorService newExecutorService(ExecutorService executorService, SessionContext sessionContext, String methodContextClientHost,
         Object methodContextAuthentication, POMHandlerIfc pomHandler, int threadCount) {
      // Uses the caller's delegate and handler without a shared transaction; the task limit is
      // threadCount, since no slot is pre-counted.
      return new SharedConnectionExecutorService(executorService, sessionContext, methodContextClientHost, methodContextAuthentication,
            pomHandler, threadCount);
   }

   /**
    * With sharedTransaction true, the current connection must have an active transaction, or the
    * SharedConnectionExecutorService constructor throws PersistenceException.
    */
   public ExecutorService newExecutorService(int threadCount, boolean sharedTransaction) throws Exception, WTException {
      MethodContext methodContext = MethodContext.getContext();
      SessionContext sessionContext = SessionContext.getContext();
      // The pool holds threadCount threads. In shared mode the task limit is threadCount+1, with
      // one slot pre-counted for the caller. For example, threadCount 4 gives limit 5 and starting
      // count 1, so four tasks are accepted and a fifth is rejected.
      ExecutorService executorService = newDelegateExecutorService(threadCount);
      SharedConnectionExecutorService sharedExecutorService = new SharedConnectionExecutorService(executorService, sessionContext, methodContext,
            threadCount, sharedTransaction);
      return sharedExecutorService;
   }

   public ExecutorService newXAExecutorService(int threadCount) throws WTException {
      MethodContext methodContext = MethodContext.getContext();
      SessionContext sessionContext = SessionContext.getContext();

      ExecutorService executorService = newDelegateExecutorService(threadCount);
      return new XAConnectionExecutorService(executorService, sessionContext, methodContext, threadCount);
   }

   public ExecutorService newMultipleTransactionExecutorService(int threadCount) throws WTException {
      MethodContext methodContext = MethodContext.getContext();
      SessionContext sessionContext = SessionContext.getContext();

      ExecutorService executorService = newDelegateExecutorService(threadCount);
      MultipleTransactionConnectionExecutorService multipleTransactionExecutorService = new MultipleTransactionConnectionExecutorService(
            executorService, sessionContext, methodContext);

      return multipleTransactionExecutorService;
   }
   
   public ExecutorService newDelegateExecutorService(int threadCount) {
      // Executors.newFixedThreadPool throws IllegalArgumentException when threadCount is zero or
      // negative.
      return Executors.newFixedThreadPool(threadCount);
   }
}
