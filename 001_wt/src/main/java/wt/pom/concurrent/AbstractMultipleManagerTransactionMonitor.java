/*
 * Gives TransactionMonitor implementations an executor service, a ConcurrentHashMap returned by
 * getMap to every caller, and a TransactionManager per thread. Each thread's manager comes from
 * WTConnection.newTransactionManager on its first use, unless the two-argument constructor seeded
 * the constructing thread's slot.
 */
package wt.pom.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import wt.pom.PersistenceException;
import wt.pom.TransactionManager;
import wt.pom.TransactionMonitor;
import wt.pom.WTConnection;
import wt.util.WTException;

public abstract class AbstractMultipleManagerTransactionMonitor implements TransactionMonitor {
   protected static final String RESOURCE = concurrentResource.class.getName();
   private ExecutorService executorService;
   private ConcurrentHashMap map = new ConcurrentHashMap();
   /**
    * Static, so one slot per thread is shared by all instances of every subclass; seeding it in a
    * constructor affects the thread, not the instance.
    */
   private static ThreadLocal<TransactionManager> transactionManagers = new ThreadLocal<TransactionManager>() {
      protected synchronized TransactionManager initialValue() {
         return WTConnection.newTransactionManager();
      }
   };

   public AbstractMultipleManagerTransactionMonitor(ExecutorService executorService) {
      this.executorService = executorService;
   }

   public AbstractMultipleManagerTransactionMonitor(ExecutorService executorService, TransactionManager transactionManager) {
      this(executorService);
      // A null manager leaves the slot to be filled lazily on first use.
      if (transactionManager != null)
         transactionManagers.set(transactionManager);
   }

   public boolean isTransactionActive() {
      return transactionManagers.get().isTransactionActive();
   }

   public TransactionManager getTransactionManager() throws PersistenceException {
      return transactionManagers.get();
   }

   @SuppressWarnings("unchecked")
   public Map getMap() throws WTException {
      return map;
   }

   protected ExecutorService getExecutorService() {
      return executorService;
   }
}
