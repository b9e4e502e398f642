package wt.identity;

/**
 * The display identity of an iterated object, whose iteration label has a display identity of its
 * own.
 */
public interface IteratedDisplayIdentity {

   /**
    * The identity of the iteration label alone, without the object's own identifier.
    */
   public DisplayIdentity getIterationDisplayIdentity();
}
