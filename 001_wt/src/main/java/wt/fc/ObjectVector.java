package wt.fc;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps the rows of a query, in order, in a Vector.
 */
public class ObjectVector implements ObjectVectorIfc, Serializable {

   static final long serialVersionUID = 1;

   protected Vector vector;

   public ObjectVector() {
      vector = new Vector();
   }

   public ObjectVector(Vector vector) {
      // The given vector is used as it is, not copied: changes to it show here and the reverse.
      this.vector = vector;
   }

   /** A row of a single-result query (one selected class) holds one object: the object is kept. */
   public void addElement(Object obj) {
      // Only one-element arrays are unwrapped; longer rows are kept as arrays.
      if (obj instanceof Persistable[] && ((Persistable[]) obj).length == 1)
         obj = ((Persistable[]) obj)[0];
      vector.addElement(obj);
   }

   public int size() {
      return vector.size();
   }

   public Vector getVector() {
      // Returns the live vector, so changes made through it change this ObjectVector.
      return vector;
   }

   public Enumeration elements() {
      return vector.elements();
   }

   public boolean contains(Object obj) {
      return vector.contains(obj);
   }

   public Object elementAt(int index) {
      return vector.elementAt(index);
   }

   /** Appends the rows of the other vector as they stand there. */
   public void append(ObjectVectorIfc other) {
      // The other's rows are added without unwrapping or any duplicate check.
      vector.addAll(other.getVector());
   }

   public void removeAllElements() {
      vector.removeAllElements();
   }

   public boolean removeElement(Object obj) {
      return vector.removeElement(obj);
   }

   public String toString() {
      return vector.toString();
   }
}
