/*
 * Runs every task handed to the wrapped ExecutorService inside a TaskWrapper. On the task thread,
 * the wrapper builds a fresh MethodContext from the client host, authentication, session and
 * parent context captured at construction. It installs the subclass's POM handler and runs the
 * task between Transaction start and commit, rolling back on failure. Each submission path first
 * calls validateCount with the number of new tasks, so a subclass can reject work before anything
 * reaches the delegate. Lifecycle calls such as shutdown and awaitTermination pass straight
 * through. A failing task's exception is kept in a field that getTaskException exposes to the
 * package.
 */
package wt.pom.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.POMHandlerIfc;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.util.WTException;

public abstract class AbstractConnectionExecutorService implements ExecutorService {
   protected static final String RESOURCE = concurrentResource.class.getName();
   private static final String TASK_EXCEPTION_LOGGER_NAME = "wt.pom.concurrent.taskException";
   private static final String LOGGER_NAME = "wt.pom.concurrent";

   protected static final Logger LOGGER = LogR.getLogger(LOGGER_NAME);
   protected static final Logger TASK_EXCEPTION_LOGGER = LogR.getLogger(TASK_EXCEPTION_LOGGER_NAME);

   private ExecutorService executorService;
   private SessionContext sessionContext;
   private String methodContextClientHost;
   private Object methodContextAuthentication;
   private MethodContext parentMethodContext;
   /**
    * Written on task threads and read by the submitting side, hence volatile; when several tasks
    * fail, the last write wins, and it stays null until some task throws an exception other than
    * ConcurrentTransactionRollbackException.
    */
   private volatile Exception taskException = null;

   /**
    * Reads client host and authentication from methodContext on the calling thread now, and keeps
    * methodContext itself as the parent of every task's context.
    */
   protected AbstractConnectionExecutorService(ExecutorService executorService, SessionContext sessionContext, MethodContext methodContext)
         throws Exception {
      this(executorService, sessionContext, methodContext.getClientHost(), methodContext.getAuthentication(), methodContext);
   }

   protected AbstractConnectionExecutorService(ExecutorService executorService, SessionContext sessionContext, String methodContextClientHost,
         Object methodContextAuthentication, MethodContext parentMethodContext) {
      this.executorService = executorService;
      this.sessionContext = sessionContext;
      this.methodContextClientHost = methodContextClientHost;
      this.methodContextAuthentication = methodContextAuthentication;
      this.parentMethodContext = parentMethodContext;
   }

   /*********************************************************************/
   /** java.util.concurrent.ExecutorService interface methods. **/
   /*********************************************************************/
   public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
      // The whole collection is counted in one validateCount call, so a rejection leaves none of
      // these tasks submitted.
      validateCount(tasks.size());
      return executorService.invokeAll(buildWrappers(tasks), timeout, unit);
   }

   public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
      validateCount(tasks.size());
      return executorService.invokeAll(buildWrappers(tasks));
   }

   public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      validateCount(tasks.size());
      return executorService.invokeAny(buildWrappers(tasks), timeout, unit);
   }

   public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
      validateCount(tasks.size());
      return executorService.invokeAny(buildWrappers(tasks));
   }

   /**
    * Goes through the delegate's submit, so a failure in command is captured in a Future nobody
    * keeps; it is still logged and recorded in taskException by the wrapper.
    */
   public void execute(Runnable command) {
      validateCount(1);
      executorService.submit(new TaskWrapper(command, null));
   }

   public Future<?> submit(Runnable task) {
      validateCount(1);
      return executorService.submit(new TaskWrapper(task, null));
   }

   public <T> Future<T> submit(Callable<T> task) {
      validateCount(1);
      return executorService.submit(new TaskWrapper(task));
   }

   public <T> Future<T> submit(Runnable task, T result) {
      validateCount(1);
      return executorService.submit(new TaskWrapper(task, result));
   }

   public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
      return executorService.awaitTermination(timeout, unit);
   }

   public boolean isShutdown() {
      return executorService.isShutdown();
   }

   public boolean isTerminated() {
      return executorService.isTerminated();
   }

   public void shutdown() {
      executorService.shutdown();
   }

   public List<Runnable> shutdownNow() {
      return executorService.shutdownNow();
   }

   /***
    * Returns a POMHandlerIfc instance to be set as the POMHandler for task execution threads.
    * @return POMHandlerIfc to be set as the POMHandler for task execution threads.
    * @throws WTException
    */
   protected abstract POMHandlerIfc getPomHandler() throws WTException;

   /* Placeholder method for subclass constraint checking functionality. */
   protected void validateCount(int newTaskCount) {
   }

   /**
    * Returns null until a task has failed; ConcurrentTransactionRollbackException.newException
    * uses it to attach the cause.
    */
   protected Exception getTaskException() {
      return taskException;
   }

   /**
    * Wraps tasks in iteration order, so the Futures returned by invokeAll line up with the
    * caller's collection; an empty collection gives an empty list.
    */
   private <T> ArrayList<? extends Callable<T>> buildWrappers(Collection<? extends Callable<T>> tasks) {
      ArrayList<TaskWrapper<T>> callables = new ArrayList<TaskWrapper<T>>();
      for (Callable<T> task : tasks) {
         callables.add(new TaskWrapper<T>(task));
      }
      return callables;
   }

   /**
    * The task wrapper class is responsible for establishing the relevant execution context including
    * SessionContext, MethodContext, and the POM connection handler.
    */
   private class TaskWrapper<T> implements Callable<T> {
      /**
       * Exactly one of target and runnable is set, depending on the constructor; call picks the
       * Runnable path when target is null.
       */
      Callable<T> target = null;
      Runnable runnable = null;
      T defaultResult = null;

      private TaskWrapper(Callable<T> target) {
         this.target = target;
      }

      private TaskWrapper(Runnable runnable, T defaultResult) {
         this.runnable = runnable;
         this.defaultResult = defaultResult;
      }

      @Override
      public T call() throws Exception {
         if (LOGGER.isInfoEnabled())
            LOGGER.info("AbstractConnectionExecutorService.Task() started: " + this);
         T result = null;
         MethodContext methodContext = null;
         try {
            // The context is created on the task thread, so its registration belongs to that
            // thread and is undone in the outer finally.
            methodContext = new MethodContext(methodContextClientHost, methodContextAuthentication);
            methodContext.setSessionContext(sessionContext);
            methodContext.setParentMethodContext(parentMethodContext);
            POMHandlerIfc pomHandler = getPomHandler();
            // When the subclass returns null, no local handler is set on the task's context.
            if (pomHandler != null)
               methodContext.setLocalPomHandler(pomHandler);
            if (LOGGER.isInfoEnabled())
               LOGGER.info("AbstractConnectionExecutorService.Task() pomHandler=" + pomHandler);

            Transaction transaction = new Transaction();
            try {
               transaction.start();
               if (target == null) {
                  // Set before run so a Runnable task yields defaultResult, e.g. submit(task,
                  // "done") gives a Future whose get returns "done", and execute or
                  // submit(Runnable) give null.
                  result = defaultResult;
                  runnable.run();
               }
               else
                  result = target.call();
               transaction.commit();
               // Clearing the reference marks success so the finally skips rollback; if commit
               // itself throws, transaction is still set and rollback runs.
               transaction = null;
            }
            catch (ConcurrentTransactionRollbackException re) {
               // A rollback exception is logged at info only and rethrown without touching
               // taskException, so the earlier real cause stays recorded.
               TASK_EXCEPTION_LOGGER.info(getClass().getName() + ".run() exception", re);
               throw re;
            }
            catch (Exception e) {
               // Any other exception overwrites taskException, then is rethrown, so Future.get
               // reports it as the cause of an ExecutionException.
               taskException = e;
               TASK_EXCEPTION_LOGGER.error(getClass().getName() + ".run() exception", e);
               throw e;
            }
            finally {
               // Also runs when an Error escapes the task, since transaction is still non-null on
               // every path but success.
               if (transaction != null)
                  transaction.rollback();
            }
         }
         finally {
            // methodContext is null only when the MethodContext constructor itself threw.
            if (methodContext != null)
               methodContext.unregister();
            if (LOGGER.isInfoEnabled())
               LOGGER.info("AbstractConnectionExecutorService.Task() ended: " + this);
         }
         return result;
      }
   }
}
