package wt.fc;

/**
 * Lets the reading code of an evolvable object ask that the blob it was read from be written
 * again in the current layout. The request is recorded for the current thread.
 */
public class EvolvableHelper {

   /**
    * Kept per thread, so a request made while one thread reads a blob does not mark blobs read by
    * other threads.
    */
   private static final ThreadLocal<Boolean> rewriteRequested = new ThreadLocal<Boolean>();

   /** Asks that the blobbed object being read be rewritten in its current layout. */
   public static void requestRewriteOfEvolvedBlobbedObject() {
      rewriteRequested.set(Boolean.TRUE);
   }
}
