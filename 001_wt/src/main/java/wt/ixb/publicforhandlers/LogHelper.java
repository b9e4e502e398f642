/*
 * Routes import and export messages to log4j. The static methods write to one shared logger:
 * developer text at debug or error level, and user messages localized through WTMessage from a
 * resource bundle. getLogger instead wraps a per-class logger in the IxLoggingIfc interface.
 */
package wt.ixb.publicforhandlers;

import org.apache.log4j.Logger;

import wt.ixb.logging.IxLoggingIfc;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Logs the messages of imports and exports: developer messages at debug level, user messages
 * (from ixbResource or another bundle) at info and error level.
 */
public class LogHelper {

   private static final String RESOURCE = "wt.ixb.publicforhandlers.ixbResource";
   /**
    * One logger named wt.ixb serves every static method here, so its level decides which devLog
    * and userLog lines appear.
    */
   private static final Logger logger = LogR.getLogger("wt.ixb");

   /** Thrown when an import or export stops on an error it has already logged. */
   public static class IxbException extends WTException {
      public IxbException(String message) {
         super(message);
      }
   }

   public static boolean isDevLogEnabled() {
      return logger.isDebugEnabled();
   }

   public static void devLog(String message) {
      logger.debug(message);
   }

   public static void devError(String message) {
      logger.error(message);
   }

   public static void devExc(Throwable t, String message) {
      logger.error(message, t);
   }

   public static void assertValue(boolean condition) {
      // Unchecked, so callers need not declare it; a false condition stops the current call with a
      // fixed message.
      if (!condition)
         throw new IllegalStateException("Import/export assertion failed");
   }

   public static void userLog(String key, Object... inserts) {
      logger.info(WTMessage.getLocalizedMessage(RESOURCE, key, inserts));
   }

   public static void userError(String key, Object[] inserts) {
      // The two-argument form always looks the key up in ixbResource; the three-argument form
      // takes any bundle.
      userError(RESOURCE, key, inserts);
   }

   public static void userError(String resource, String key, Object[] inserts) {
      logger.error(WTMessage.getLocalizedMessage(resource, key, inserts));
   }

   public static IxLoggingIfc getLogger(Class<?> c) {
      final Logger log = LogR.getLogger(c.getName());
      return new IxLoggingIfc() {
         public void warn(String message) {
            log.warn(message);
         }

         public void error(String message) {
            log.error(message);
         }

         public void logException(Exception e) {
            // The exception's localized message becomes the log text, with the stack trace
            // attached.
            log.error(e.getLocalizedMessage(), e);
         }
      };
   }
}
