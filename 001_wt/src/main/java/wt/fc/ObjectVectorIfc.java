package wt.fc;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A ResultProcessor that keeps the rows in a Vector.
 */
public interface ObjectVectorIfc extends ResultProcessor {

   /**
    * ObjectVector.append reads another vector's rows through this.
    */
   public Vector getVector();

   public Enumeration elements();

   public boolean contains(Object obj);

   public Object elementAt(int index);

   public void removeAllElements();

   /** Adds the rows of the other vector after the rows held. */
   public void append(ObjectVectorIfc other);

   /** Whether no row is held. */
   default boolean isEmpty() {
      // Relies on size() being consistent with the rows held.
      return size() == 0;
   }

   /** The first row held (an ArrayIndexOutOfBoundsException when none is). */
   default Object firstElement() {
      return elementAt(0);
   }
}
