package wt.fc;

/**
 * An ObjectVector of the iterations of a version history, kept in the order given.
 */
public class IteratedObjectVector extends ObjectVector {

   static final long serialVersionUID = 1;

   /**
    * The last iteration in the order given. Vector throws NoSuchElementException when there is
    * none.
    */
   public Object lastElement() {
      return vector.lastElement();
   }
}
