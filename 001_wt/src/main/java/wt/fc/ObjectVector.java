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
      this.vector = vector;
   }

   public void addElement(Object obj) {
      vector.addElement(obj);
   }

   public int size() {
      return vector.size();
   }

   public Vector getVector() {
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

   public void append(ObjectVectorIfc other) {
      Vector rows = other.getVector();
      for (int i = 0; i < rows.size(); i++)
         addElement(rows.elementAt(i));
   }

   public void removeAllElements() {
      vector.removeAllElements();
   }

   public String toString() {
      return vector.toString();
   }
}
