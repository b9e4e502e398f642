package wt.queue;

import java.util.Enumeration;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * Persistent execution statistics of one queue, found by the queue name: entries run, time
 * spent, shortest and longest run, and the mean run time as throughput.
 */
public abstract class WtQueueStats extends _WtQueueStats {
   /**
    * Kept at 1. Layout compatibility is decided by the externalization version that the subclasses
    * write into the stream.
    */
   static final long serialVersionUID = 1;

   /**
    * All stored statistics of the given kind (processing or schedule queues).
    */
   public static Enumeration<WtQueueStats> getStatsTable(Class<? extends WtQueueStats> statsClass) throws WTException {
      // Yields one element per stored row that the query on the given class matches, and an empty
      // enumeration when none are stored.
      return PersistenceServerHelper.manager.query(new QuerySpec(statsClass));
   }

   public WtQueueStats refresh() throws WTException {
      // The refreshed state is in the returned object, so callers should keep the result.
      return (WtQueueStats) PersistenceHelper.manager.refresh(this);
   }

   public void update() throws WTException {
      PersistenceServerHelper.manager.update(this);
   }
}
