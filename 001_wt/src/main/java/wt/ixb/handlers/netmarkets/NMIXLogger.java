package wt.ixb.handlers.netmarkets;

import wt.log4j.LogR;

/**
 * Writes the log of a container import.
 */
public class NMIXLogger {

   public static void writeLog(String message) {
      // Logged at info level under this class's logger.
      LogR.getLogger(NMIXLogger.class.getName()).info(message);
   }
}
