package wt.fc.profiling;

import wt.tools.profiler.ProfilingKey;

/**
 * The profiling key under which datastore (SQL) operations are reported to the profiler. There
 * is one; the profiler enables or disables it.
 */
public class SQLProfilingKey extends ProfilingKey {

   private static final long serialVersionUID = 1L;

   private static final SQLProfilingKey INSTANCE = new SQLProfilingKey();

   public static SQLProfilingKey getInstance() {
      return INSTANCE;
   }

   public String toString() {
      return "SQL";
   }
}
