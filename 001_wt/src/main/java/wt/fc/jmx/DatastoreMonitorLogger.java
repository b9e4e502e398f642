package wt.fc.jmx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, per session, the last SQL statement run and whether it is still running.
 */
public class DatastoreMonitorLogger {

   private static final Map<String, String> lastSql = new ConcurrentHashMap<String, String>();
   private static final Map<String, Boolean> active = new ConcurrentHashMap<String, Boolean>();

   /** Records that the session started running the statement. */
   public static void sqlStarted(String sessionKey, String sql) {
      // ConcurrentHashMap rejects null keys and values, so a null session key or statement throws
      // NullPointerException.
      lastSql.put(sessionKey, sql);
      active.put(sessionKey, Boolean.TRUE);
   }

   /** Records that the session's statement ended. */
   public static void sqlEnded(String sessionKey) {
      // Only the active flag is cleared. getLastSql keeps returning the finished statement, and
      // lastSql entries are never removed.
      active.remove(sessionKey);
   }

   public static String getLastSql(String sessionKey) {
      return lastSql.get(sessionKey);
   }

   public static boolean isActive(String sessionKey) {
      return Boolean.TRUE.equals(active.get(sessionKey));
   }
}
