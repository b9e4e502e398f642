package wt.queue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import wt.fc.Item;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * A persistent queue of entries run in the method server. Subclasses say which entries are ready
 * and how they are run; this class keeps the queue state, the failure handling common to all
 * queues and the execution statistics.
 */
@GenAsPersistable(superClass = Item.class,
		properties = {
				@GeneratedProperty(name = "deleteWhenEmpty", type = boolean.class),
				@GeneratedProperty(name = "enabled", type = boolean.class),
				@GeneratedProperty(name = "exceptionRetries", type = Long.class),
				@GeneratedProperty(name = "executionHost", type = String.class),
				@GeneratedProperty(name = "lastStateSet", type = String.class),
				@GeneratedProperty(name = "maxEntryExecutionTimeThreshold", type = Long.class),
				@GeneratedProperty(name = "name", type = String.class),
				@GeneratedProperty(name = "queueLockReference", type = ObjectReference.class),
				@GeneratedProperty(name = "queueState", type = String.class),
				@GeneratedProperty(name = "randomAccessQueue", type = boolean.class),
				@GeneratedProperty(name = "removeFailedEntires", type = boolean.class),
				@GeneratedProperty(name = "stopDeleteRequest", type = boolean.class),
				@GeneratedProperty(name = "stopInterruptWaitEntryCompletion", type = boolean.class),
				@GeneratedProperty(name = "stopWaitEntryCompletion", type = boolean.class),
				@GeneratedProperty(name = "suspendDuration", type = Long.class),
				@GeneratedProperty(name = "suspendUntil", type = Long.class),
				@GeneratedProperty(name = "totalEntries", type = Integer.class),
				@GeneratedProperty(name = "totalNotificationThreshold", type = Integer.class),
				@GeneratedProperty(name = "waitingEntries", type = Integer.class),
				@GeneratedProperty(name = "waitingNotificationThreshold", type = Integer.class)
		})
public abstract class WtQueue extends _WtQueue {
   static final long serialVersionUID = 1;

   /**
    * Key under which a queue records, in the method context, the operation it performs for the
    * queue service.
    */
   static final String STANDARD_QUEUE_SERVICE = StandardQueueService.class.getName();

   /**
    * The local properties, read once for all queues.
    */
   static final WTProperties properties;

   static {
      // If the local properties cannot be read, the error is rethrown, so loading the class fails
      // rather than leaving properties null.
      try {
         properties = WTProperties.getLocalProperties();
      } catch (Throwable t) {
         throw new ExceptionInInitializerError(t);
      }
   }

   /**
    * Names of the queues whose processing is to stop after the current entry.
    */
   private static final Map<String, Boolean> STOP_PROCESSING = new ConcurrentHashMap<String, Boolean>();

   /**
    * Set while a change of this queue is made inside a transaction of the queue service.
    */
   transient boolean transactionActive;

   /**
    * The entry being run, while one is.
    */
   transient WtQueueEntry executingEntry;

   /**
    * The execution statistics of this queue, once loaded.
    */
   transient WtQueueStats stats;

   public static void setStopProcessing(String queueName, boolean stop) {
      // False is stored rather than removed, and stopProcessing reads it the same as no entry. A
      // null name throws NullPointerException.
      STOP_PROCESSING.put(queueName, Boolean.valueOf(stop));
   }

   public static boolean stopProcessing(String queueName) {
      Boolean stop = STOP_PROCESSING.get(queueName);
      // An unknown queue name reads as not stopping.
      return stop != null && stop.booleanValue();
   }

   abstract Logger getLogger();

   abstract Class getQType();

   /**
    * Runs one entry and returns it; null when it was deleted meanwhile.
    */
   abstract WtQueueEntry execEntry(WtQueueEntry entry) throws WTException;

   /**
    * Runs the entries that are ready.
    */
   abstract void execEntries() throws WTException;

   abstract WtQueueEntry getNextReadyEntry() throws WTException;

   abstract QueryResult getExecutingEntries() throws WTException;

   /**
    * The number of entries in the given status, or of all entries for a null status.
    */
   abstract Integer getCount(String status) throws WTException;

   abstract WtQueueStats createStats() throws WTException;

   abstract WtQueueStats getStats() throws WTException;

   public Integer getTotalEntryCount() throws WTException {
      // A null status counts every entry, whatever its status.
      return getCount(null);
   }

   public Integer getWaitingEntryCount() throws WTException {
      return getCount("READY");
   }

   /**
    * The name under which the queue is cached: its class and name.
    */
   public String getCacheName() {
      // QueueModificationListener builds the same key, trimmed. The two must agree, or a committed
      // change leaves a stale queue in QueueCache.
      return getQType().getName() + ":" + getName();
   }

   public ObjectReference getQueueLockReference() {
      return queueLockReference;
   }

   /**
    * Whether the queue is suspended after a severe failure; the suspension ends by itself.
    */
   public boolean queueSuspended() {
      Long until = getSuspendUntil();
      // The suspension is a time in milliseconds. Once that time has passed, the queue counts as
      // runnable again, even though suspendUntil is not cleared. A null time means not suspended.
      return until != null && until.longValue() > System.currentTimeMillis();
   }

   /**
    * Whether the queue may run entries: it is enabled, started and not suspended.
    */
   public boolean runnable() {
      // The state is compared as a string, so a null state counts as not started.
      return isEnabled() && "STARTED".equals(getQueueState()) && !queueSuspended();
   }

   /**
    * Writes the state of the queue to its log.
    */
   public void dump() {
      getLogger().info("Queue " + getName() + ": state=" + getQueueState() + ", enabled=" + isEnabled() + ", host="
            + getExecutionHost() + ", suspendUntil=" + getSuspendUntil() + ", executing=" + executingEntry);
   }

   public void insert() throws WTException {
      PersistenceServerHelper.manager.insert(this);
   }

   /**
    * Saves the queue; a change made in a transaction wakes the queue monitor once it is committed.
    */
   public void update() throws WTException {
      PersistenceServerHelper.manager.update(this);
      // The listener is added only inside a transaction. A change saved outside one neither clears
      // the cached queue nor wakes the monitor.
      if (Transaction.isTransactionActive()) {
         QueueModificationListener listener = new QueueModificationListener(this);
         listener.setMessage("update, state " + getQueueState());
         Transaction.addTransactionListener(listener);
      }
   }

   public WtQueue refresh() throws WTException {
      return (WtQueue) PersistenceHelper.manager.refresh(this);
   }

   /**
    * The principal the entries of the queues are run for when none is given.
    */
   WTPrincipal getAdministrator() throws WTException {
      // the queue threads ask before they make the method contexts of their entries
      MethodContext context = MethodContext.getContext(Thread.currentThread()) == null
            ? new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "getAdministrator")) : null;
      // A context is made only when the thread has none, and only that context is unregistered.
      try {
         return SessionHelper.manager.getAdministrator();
      } finally {
         if (context != null) {
            context.unregister();
         }
      }
   }

   /**
    * The number of times the entry has failed so far.
    */
   long establishFailureCount(WtQueueEntry entry) {
      Long count = entry.getFailureCount();
      // A null count means the entry has not failed yet.
      return (count == null) ? 0L : count.longValue();
   }

   /**
    * A completed entry is removed from the queue.
    */
   WtQueueEntry processCompletedEntry(WtQueueEntry entry, StatusInfo statusInfo) throws WTException {
      entry.setStatusInfo(statusInfo);
      // The status is set before removal, so the returned entry still carries it although it is no
      // longer stored.
      removeEntry(entry);
      return entry;
   }

   /**
    * A failed entry is kept, with its status and end time, unless failed entries are removed.
    */
   WtQueueEntry processFailed(WtQueueEntry entry, StatusInfo statusInfo) throws WTException {
      entry.setStatusInfo(statusInfo);
      // The end time is set even when the entry is then removed, so the returned entry shows when
      // it failed.
      entry.setEndExec(new java.sql.Timestamp(System.currentTimeMillis()));
      if (isRemoveFailedEntires()) {
         removeEntry(entry);
         return entry;
      }
      return entry.update();
   }

   /**
    * An entry that asked to run again is made ready.
    */
   WtQueueEntry processResetReady(WtQueueEntry entry, StatusInfo statusInfo) throws WTException {
      entry.setStatusInfo(statusInfo);
      // The old start time is cleared, so the next run does not carry it over.
      entry.setStartExec(null);
      return entry.update();
   }

   /**
    * Looks at the status of an entry run: true when the queue is to halt, that is when the entry
    * failed severely past its retries and the queue is suspended.
    */
   boolean processResultStatus(WtQueueEntry entry) throws WTException {
      // The entry must carry a status, because a null status info throws NullPointerException
      // here.
      String code = entry.getStatusInfo().getCode();
      if ("SUSPENDED".equals(code)) {
         // SUSPENDED is the only code that halts the queue. NOTIFY and FAILED are only logged.
         return true;
      }
      if ("NOTIFY".equals(code) || "FAILED".equals(code)) {
         getLogger().error("Queue " + getName() + " entry " + entry.getEntryNumber() + " ended with status " + code + ": "
               + entry.getStatusInfo().getMessage());
      }
      return false;
   }

   void removeEntry(WtQueueEntry entry) throws WTException {
      // The removal runs in its own transaction. Setting it to null after the commit keeps finally
      // from rolling back a committed transaction, while any failure before that is rolled back.
      Transaction transaction = new Transaction();
      try {
         transaction.start();
         PersistenceServerHelper.manager.remove(entry);
         transaction.commit();
         transaction = null;
      } finally {
         if (transaction != null) {
            transaction.rollback();
         }
      }
   }

   /**
    * Adds one entry run, from start to end, to the statistics.
    */
   void recordStats(long start, long end) throws WTException {
      WtQueueStats current = getStats();
      long time = end - start;
      // Null totals count as zero, so the first run sets the count to 1 and the total to its own
      // time.
      long executed = value(current.getTotalEntriesExecuted()) + 1L;
      long total = value(current.getTotalExecutionTime()) + time;
      current.setTotalEntriesExecuted(executed);
      current.setTotalExecutionTime(total);
      // The first run sets both the minimum and the maximum.
      if (current.getMinExecutionTime() == null || time < current.getMinExecutionTime().longValue()) {
         current.setMinExecutionTime(time);
      }
      if (current.getMaxExecutionTime() == null || time > current.getMaxExecutionTime().longValue()) {
         current.setMaxExecutionTime(time);
      }
      // This is the mean time per entry, truncated: 3 runs taking 1000 in all give 333. executed
      // is at least 1, so there is no division by zero.
      current.setCurrentThroughput(total / executed);
      // The statistics are saved after every entry run.
      current.update();
   }

   /**
    * Adds one pass of the queue over its entries, from start to end, to the statistics.
    */
   void recordQueueStats(long start, long end) throws WTException {
      // the queue threads call it after the method contexts of their entries have ended
      MethodContext context = MethodContext.getContext(Thread.currentThread()) == null
            ? new MethodContext(new QueuePseudoMethodArgs(CLASSNAME, "recordQueueStats")) : null;
      try {
         WtQueueStats current = getStats();
         // This total adds whole passes over the queue, kept apart from the per-entry totals in
         // recordStats.
         current.setTotalQExecutionTime(value(current.getTotalQExecutionTime()) + (end - start));
         current.update();
      } finally {
         if (context != null) {
            context.unregister();
         }
      }
   }

   private static long value(Long l) {
      return (l == null) ? 0L : l.longValue();
   }

   /**
    * Streams of these two earlier layouts of the queue are not read by this release.
    */
   boolean readVersion6098226469578592873L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
      // Such a stream fails here with InvalidClassException rather than being read in part.
      throw new InvalidClassException(CLASSNAME, "Queue stream layout " + version + " is no longer supported");
   }

   boolean readVersion_3467512890522574741L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Queue stream layout " + version + " is no longer supported");
   }
}
