/*
 * Lets concurrent task threads share one WTConnection through a wrapped POMHandlerIfc. The first
 * getConnection borrows from the wrapped handler and makes the connection thread-safe with a
 * SharedTransactionMonitor. Later calls add the current MethodContext id as an owner and raise
 * count, and freeConnection lowers it; the last release removes thread safety and returns the
 * connection to the wrapped handler. The four-argument constructor instead adopts a connection
 * already inside a transaction, counting the caller as its first holder. It also registers a
 * listener that restores the non-threaded state at commit or rollback when only one holder is
 * left.
 */
package wt.pom.concurrent;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.POMHandlerIfc;
import wt.pom.POMIfc;
import wt.pom.TransactionListener;
import wt.pom.TransactionManager;
import wt.pom.TransactionMonitor;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class SharedConnectionPOMHandler implements POMHandlerIfc {
   private final POMHandlerIfc handler;
   private final int threadCount;
   private final ExecutorService executorService;
   private WTConnection connection = null;
   /**
    * Number of current holders of the shared connection; 0 means nothing is borrowed and the next
    * getConnection goes to the wrapped handler.
    */
   private AtomicInteger count = new AtomicInteger(0);
   /**
    * Starts at threadCount and drops on every freeConnection and every rollback notification;
    * notifyRollback waits for it to reach zero. With threadCount 3, any three such events release
    * the wait.
    */
   private CountDownLatch rollbackLatch;
   private static final Logger LOGGER = LogR.getLogger("wt.pom.connection");

   SharedConnectionPOMHandler(POMHandlerIfc handler, int threadCount, ExecutorService executorService) {
      this.handler = handler;
      this.threadCount = threadCount;
      this.executorService = executorService;
      this.rollbackLatch = new CountDownLatch(threadCount);
      if(LOGGER.isInfoEnabled())
         LOGGER.info("SharedConnectionPOMHandler(): threadCount=" + threadCount + " pomHandler=" +  handler);
   }

   /**
    * Requires an active transaction on connection; the assert checks this only when assertions are
    * enabled.
    */
   SharedConnectionPOMHandler(POMHandlerIfc handler, int threadCount, ExecutorService executorService, WTConnection connection) throws WTException {
      this(handler, threadCount, executorService);
      this.connection = connection;
      TransactionMonitor transactionMonitor = this.connection.getTransactionMonitor();
      TransactionManager transactionManager = transactionMonitor.getTransactionManager();
      assert transactionManager.isTransactionActive();
      transactionManager.addTransactionListener(new TransactionCompleteListener(), 0);
      if(LOGGER.isInfoEnabled())
         LOGGER.info("SharedConnectionPOMHandler(): connection=" + connection + " transactionManager=" + transactionManager);
      // We are inside a transaction - enable threading:
      count.incrementAndGet();
      // count is now 1, standing for the calling thread that already holds the connection, so task
      // threads take the owner-adding branch of getConnection and never borrow a second
      // connection.
      SharedTransactionMonitor sharedTransactionMonitor = new SharedTransactionMonitor(threadCount, executorService, transactionManager);
      // Objects already in the current monitor's map are copied into the new monitor so they stay
      // reachable once the connection switches to it.
      Map existingObjects = transactionMonitor.getMap();
      if (existingObjects != null && existingObjects.size() > 0)
         sharedTransactionMonitor.getMap().putAll(existingObjects);
      this.connection.makeThreadSafe(sharedTransactionMonitor);
   }

   /**
    * Synchronized with getConnection so count changes and connection swaps cannot interleave
    * between threads.
    */
   public synchronized void freeConnection(WTConnection connection) {
      assert connection == this.connection;
      assert count.get() > 0;
      if(LOGGER.isInfoEnabled())
         LOGGER.info("SharedConnectionPOMHandler.freeConnection(): count=" + count + " latch=" + rollbackLatch.getCount() + " connection=" + connection);
      // Counted down on every release, whether or not it is the last, so rollback waiters also see
      // tasks that finished normally.
      this.rollbackLatch.countDown();
      // Only the last holder returns the connection. With count 3, the first two frees drop to 2
      // and 1 and only remove owners; the third reaches 0 and hands the connection back.
      if (count.decrementAndGet() == 0) {
         // Make sure to restore the previous non-threaded state:
         if (LOGGER.isInfoEnabled())
            LOGGER.info("SharedConnectionPOMHandler.freeConnection() removing thread safety and returning connection: connection=" + connection);
         connection.removeThreadSafe();
         handler.freeConnection(connection); // Return connection to pool
      } else {
         connection.removeOwner(MethodContext.getContext().getId());
      }
   }

   public synchronized int getTotalConnections() {
      return handler.getTotalConnections();
   }

   public synchronized POMIfc getPom() throws Exception {
      return handler.getPom();
   }

   public synchronized WTConnection getConnection() throws Exception {
      // The first borrower switches count from 0 to 1 and takes a new connection from the wrapped
      // handler; later calls reuse this.connection.
      if (count.compareAndSet(0, 1)) {
         this.connection = handler.getConnection();
         // We are outside of a transaction - enable threading:
         connection.makeThreadSafe(new SharedTransactionMonitor(threadCount, executorService));
      } else {
         connection.addOwner(MethodContext.getContext().getId());
         count.incrementAndGet();
      }
      if(LOGGER.isInfoEnabled())
         LOGGER.info("SharedConnectionPOMHandler.getConnection(): count=" + count + " connection=" + connection);
      return connection;
   }

   private class TransactionCompleteListener implements TransactionListener {

      public void notifyCommit() {
         // With other holders still active, thread safety stays until the final freeConnection.
         if (count.get() == 1) {
            if(LOGGER.isInfoEnabled())
               LOGGER.info("SharedConnectionPOMHandler.TransactionCompleteListener.notifyCommit() removing thread safety: connection=" + connection);
            // We are back to a non-threaded state:
            connection.removeThreadSafe();
         }
      }

      public void notifyRollback() {
         if(LOGGER.isInfoEnabled())
            LOGGER.info("SharedConnectionPOMHandler.TransactionCompleteListener.notifyRollback(): latch=" + rollbackLatch.getCount());
         // Counts this rollback, then blocks until every expected release or rollback has counted,
         // so thread safety is not removed while other threads may still use the connection.
         rollbackLatch.countDown();
         try {
            rollbackLatch.await();
         } catch (InterruptedException ie) {
            // An interrupt is ignored if the latch has already reached zero; otherwise it is
            // rethrown wrapped in WTRuntimeException.
            if (rollbackLatch.getCount() != 0) {
               throw new WTRuntimeException(ie);
            }
         }
         if (count.get() == 1) {
            if(LOGGER.isInfoEnabled())
               LOGGER.info("SharedConnectionPOMHandler.TransactionCompleteListener.notifyRollback() removing thread safety: connection=" + connection);
            // We are back to a non-threaded state:
            connection.removeThreadSafe();
         }
      }
   }

   /**
    * Helper method used to restore the POMHandler associated with the current thread previously set
    * to a SharedConnectionPOMHandler instance. If the current thread is not using a
    * SharedConnectionPOMHandler instance to obtain database connections, no action is taken.
    */
   static void restoreMethodContextPomHandler() {
      // Undoes setLocalPomHandler with a SharedConnectionPOMHandler by installing its wrapped
      // handler on the current thread's context; any other handler is left as is.
      MethodContext currentMethodContext = MethodContext.getContext();
      POMHandlerIfc pomHandler;
      try {
         pomHandler = currentMethodContext.getCurrentPomHandler();
      }
      catch (Exception e) {
         // A failure reading the current handler is rethrown unchecked, so callers need not
         // declare Exception.
         throw new WTRuntimeException(e);
      }
      if (pomHandler instanceof SharedConnectionPOMHandler)
         currentMethodContext.setLocalPomHandler(((SharedConnectionPOMHandler) pomHandler).handler);
   }
}
