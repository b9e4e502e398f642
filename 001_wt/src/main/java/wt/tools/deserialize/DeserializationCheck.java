package wt.tools.deserialize;

import java.lang.instrument.Instrumentation;

import wt.asm.agent.PreMain;
import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * Call this method in main to allow the checking of serialized objects
 */
public class DeserializationCheck {

   /**
    * Set once by the first call to doInstall and never reset, so a failed install is never
    * retried.
    */
   private static boolean installAttempted;
   private static boolean doDeserializationCheck;

   static {
      try {
         // Read once, at class load; if the property cannot be read, the check stays disabled.
         doDeserializationCheck = WTProperties.getLocalProperties().getProperty("wt.tools.deserialize.instr.enable",
               false);
      }
      catch (Exception  e) {
         doDeserializationCheck = false;
      }
   }

   /**
    * Installs the deserialization check instrumentation, if enabled by the
    * wt.tools.deserialize.instr.enable property. Only the first call has an effect.
    */
   public static void installInstrumentation() {
      // doDeserializationCheck is only assigned in the static initializer, so reading it without a
      // lock is enough here.
      if (doDeserializationCheck) {
         doInstall();
      }
   }

   /**
    * Synchronized together with installAttempted, so concurrent callers install at most once.
    */
   private static synchronized void doInstall() {
      if (!installAttempted) {
         try {
            // Set before the attempt, so even a failed install marks the work as done.
            installAttempted = true;
            Instrumentation instrumentation = PreMain.getInstrumentation();
            // Added with canRetransform=true so the already loaded blacklisted classes can be retransformed
            DeserializationTransformer xform = new DeserializationTransformer();
            instrumentation.addTransformer(xform, true);
            try {
               for (String blackListClassName : DeserializationTransformer.blackList) {
                  try {
                     // Class.forName loads a listed class that is not yet loaded; names that
                     // cannot be found or linked are logged and skipped.
                     Class clz = Class.forName(blackListClassName);
                     instrumentation.retransformClasses(clz);
                  }
                  catch (ClassNotFoundException|LinkageError e) {
                     // log and keep going
                     LogR.getLogger(DeserializationCheck.class.getName()).warn(
                           "DeserializationCheck instrumentation " + e);
                  }
               }
            }
            finally {
               // you should only do this once - don't forget to remove it afterwards
               instrumentation.removeTransformer(xform);
            }
         }
         catch (Throwable e) {
            LogR.getLogger(DeserializationCheck.class.getName()).error(
                  "Failed to install DeserializationCheck instrumentation" + e);
         }
      }
   }

}
