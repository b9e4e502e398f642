package wt.fc.jmx;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * Chooses the log level of a measured value from per-level thresholds.
 */
public class Log4jTraceTimingLogger {

   /**
    * @param levels the levels, lowest first
    * @param thresholds the value from which each level applies
    * @return the highest level whose threshold the value reaches, or the lowest level
    */
   public static Level getLevel(long value, List<Level> levels, Map<Level, Long> thresholds) {
      // With an empty list the result is TRACE.
      Level result = levels.isEmpty() ? Level.TRACE : levels.get(0);
      for (Level level : levels) {
         Long threshold = thresholds.get(level);
         // Levels without a threshold are skipped. Later levels win, so with DEBUG 100, INFO 500,
         // WARN 1000 a value of 700 gives INFO.
         if (threshold != null && value >= threshold.longValue())
            result = level;
      }
      return result;
   }
}
