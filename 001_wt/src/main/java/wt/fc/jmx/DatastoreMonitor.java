/*
 * Adds each JDBC call's elapsed nanoseconds and a call count to static server-wide atomic
 * counters, so concurrent threads never lose updates. The same time is also credited to the
 * connection's info and to the current thread's method context, but only when each is present.
 */
package wt.fc.jmx;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Totals the time spent in JDBC calls, for the server and per connection.
 */
public class DatastoreMonitor {

   private static final AtomicLong jdbcElapsedNanos = new AtomicLong();
   private static final AtomicLong jdbcCalls = new AtomicLong();

   public static void incrementJdbcElapsedTime(long nanos, ConnectionInfo info) {
      jdbcElapsedNanos.addAndGet(nanos);
      jdbcCalls.incrementAndGet();
      if (info != null)
         info.addJdbcElapsedNanos(nanos);
      // The context is looked up by the calling thread, so a thread with no method context adds
      // only to the global counters and the connection.
      wt.method.MethodContext context = wt.method.MethodContext.getContext(Thread.currentThread());
      if (context != null)
         context.mbean.addJdbcElapsedNanos(nanos);
   }

   public static long getJdbcElapsedNanos() {
      return jdbcElapsedNanos.get();
   }

   public static long getJdbcCalls() {
      return jdbcCalls.get();
   }
}
