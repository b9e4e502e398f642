package wt.fc.jmx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What is known of a datastore connection for monitoring: when it was opened, the sessions it
 * has served (the last is the current one), and its total JDBC time.
 */
public class ConnectionInfo implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Set when the object is built, in milliseconds since the epoch.
    */
   private final long createTime = System.currentTimeMillis();
   private final List<Object> sessionIds = new ArrayList<Object>();
   private long jdbcElapsedNanos;

   public long getCreateTime() {
      return createTime;
   }

   public synchronized void addSessionId(Object sessionId) {
      sessionIds.add(sessionId);
   }

   /**
    * Null until a session is added. A session added later replaces this one as current.
    */
   public synchronized Object getCurrentSessionId() {
      return sessionIds.isEmpty() ? null : sessionIds.get(sessionIds.size() - 1);
   }

   public synchronized long getJdbcElapsedNanos() {
      return jdbcElapsedNanos;
   }

   /**
    * Package-private, so only wt.fc.jmx classes such as DatastoreMonitor add time.
    */
   synchronized void addJdbcElapsedNanos(long nanos) {
      jdbcElapsedNanos += nanos;
   }
}
