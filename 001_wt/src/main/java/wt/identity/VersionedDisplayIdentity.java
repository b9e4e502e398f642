package wt.identity;

/**
 * The display identity of a versioned object.
 */
public interface VersionedDisplayIdentity extends IteratedDisplayIdentity {

   /** The identity of the object without its version and iteration (e.g. "Bolt"). */
   public DisplayIdentity getConceptDisplayIdentity();
}
