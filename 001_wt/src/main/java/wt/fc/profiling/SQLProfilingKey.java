package wt.fc.profiling;

import wt.tools.profiler.ProfilingKeyAdapter;

/**
 * The profiling key under which datastore (SQL) operations are reported to the profiler. There
 * is one; the profiler enables or disables it.
 */
public class SQLProfilingKey extends ProfilingKeyAdapter {

   private static final long serialVersionUID = 1L;

   private static final SQLProfilingKey INSTANCE = new SQLProfilingKey();

   /**
    * Private, so INSTANCE is the one key and the profiler toggles it.
    */
   private SQLProfilingKey() {
      super("SQL", "Execution Time", "Bind Parameters");
   }

   public static SQLProfilingKey getInstance() {
      return INSTANCE;
   }
}
