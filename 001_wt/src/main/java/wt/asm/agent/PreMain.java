package wt.asm.agent;

import java.lang.instrument.Instrumentation;

/**
 * The Java agent of the server: started with -javaagent (Premain-Class, or Agent-Class when
 * attached later), it keeps the {@link Instrumentation} so that transformers can be added at run
 * time (see wt.tools.deserialize.DeserializationCheck).
 */
public class PreMain {

   /**
    * volatile, so a value set by premain or agentmain on the launching thread is seen by any
    * thread reading it later.
    */
   private static volatile Instrumentation instrumentation;

   public static void premain(String agentArgs, Instrumentation inst) {
      instrumentation = inst;
   }

   /**
    * Attaching after start sets the same field, so getInstrumentation works either way.
    */
   public static void agentmain(String agentArgs, Instrumentation inst) {
      instrumentation = inst;
   }

   /**
    * The instrumentation of this VM.
    *
    * @throws IllegalStateException when the VM was not started with this agent
    */
   public static Instrumentation getInstrumentation() {
      if (instrumentation == null) {
         throw new IllegalStateException("The VM was not started with -javaagent for " + PreMain.class.getName());
      }
      return instrumentation;
   }
}
