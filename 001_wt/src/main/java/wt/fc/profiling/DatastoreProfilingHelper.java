package wt.fc.profiling;

import wt.util.TraceTimingHelper;
import wt.util.WTProperties;

/**
 * Records datastore operations with the trace-timing helper. With
 * wt.fc.profiling.bindParameterLogging the bind parameters of each statement are recorded too.
 */
public class DatastoreProfilingHelper {

   private static final boolean BIND_PARAMETER_LOGGING;

   static {
      // Read once, at class load. Changing the property needs a restart.
      boolean enabled = false;
      try {
         enabled = WTProperties.getLocalProperties().getProperty("wt.fc.profiling.bindParameterLogging", false);
      }
      catch (Throwable t) {
         // A failure to read makes this class unusable: later uses throw NoClassDefFoundError.
         throw new ExceptionInInitializerError(t);
      }
      BIND_PARAMETER_LOGGING = enabled;
   }

   public static boolean isBindParameterLoggingEnabled() {
      return BIND_PARAMETER_LOGGING;
   }

   /**
    * Starts timing an operation; the statement, and its bind parameters when logging them is
    * enabled, describe it.
    */
   public static void addBeginEntry(String className, String operation, String statement, Object bindParameters, TraceTimingHelper helper) {
      // Parameters are appended through their toString after a space, for example "select ... [1,
      // 2]". Null parameters leave the statement alone.
      Object info = BIND_PARAMETER_LOGGING && bindParameters != null ? statement + " " + bindParameters : statement;
      helper.begin(className, operation, info);
   }
}
