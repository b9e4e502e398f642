package wt.fc.jmx;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the datastore connections of this server: those open, and those in use.
 */
public class ConnectionPoolMonitor {

   private static final ConnectionPoolMonitor INSTANCE = new ConnectionPoolMonitor();

   /**
    * Keyed by identity, so two infos that are equal still count as two. It is synchronized because
    * connections open and close on many threads.
    */
   private final Map<ConnectionInfo, Boolean> connections = Collections.synchronizedMap(new IdentityHashMap<ConnectionInfo, Boolean>());
   private final AtomicInteger inUse = new AtomicInteger();

   public static ConnectionPoolMonitor getInstance() {
      return INSTANCE;
   }

   public void addConnection(ConnectionInfo info) {
      // A null info is ignored rather than counted.
      if (info != null)
         connections.put(info, Boolean.TRUE);
   }

   public void removeConnection(ConnectionInfo info) {
      if (info != null)
         connections.remove(info);
   }

   /** A connection was taken from the pool. */
   public void connectionObtained(Object connection) {
      // The argument is not used. The count stays right only if every obtain is paired with
      // exactly one free.
      inUse.incrementAndGet();
   }

   /** A connection was given back to the pool. */
   public void connectionFreed(Object connection) {
      inUse.decrementAndGet();
   }

   public int getOpenConnections() {
      return connections.size();
   }

   public int getConnectionsInUse() {
      return inUse.get();
   }
}
