package wt.fc;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * The rows of a query, read in order as an enumeration. The rows are held by an ObjectVectorIfc.
 */
public class QueryResult implements Enumeration, Serializable {

   static final long serialVersionUID = 1;

   private ObjectVectorIfc objectVector;
   /**
    * Read position; size() counts all rows, whatever the position.
    */
   private int index;

   public QueryResult() {
      this(new ObjectVector());
   }

   public QueryResult(ObjectVectorIfc objectVector) {
      this.objectVector = objectVector;
   }

   public ObjectVectorIfc getObjectVectorIfc() {
      return objectVector;
   }

   public boolean hasMoreElements() {
      return index < objectVector.size();
   }

   public Object nextElement() {
      if (!hasMoreElements())
         throw new java.util.NoSuchElementException();
      // Past the last row this throws NoSuchElementException.
      return objectVector.elementAt(index++);
   }

   /** The rows, from the current position. */
   public Enumeration getEnumeration() {
      // Returns this result, so reading the enumeration moves this result's position too.
      return this;
   }

   public ObjectVectorIfc getObjectVector() {
      return objectVector;
   }

   public int size() {
      return objectVector.size();
   }

   /** Goes back to the first row; returns this result. */
   public QueryResult reset() {
      index = 0;
      return this;
   }

   /**
    * Adds the rows of the given vector after the rows held; a result with no rows takes a set
    * vector's kind (ObjectSetVector) with its rows.
    */
   public void append(ObjectVectorIfc other) {
      // Only an empty result adopts the set vector; otherwise other's rows join the held vector as
      // it is, and the read position never changes.
      if (objectVector.size() == 0 && other instanceof ObjectSetVector && !(objectVector instanceof ObjectSetVector))
         objectVector = new ObjectSetVector(other.getVector());
      else
         objectVector.append(other);
   }

   public void append(QueryResult other) {
      append(other.getObjectVectorIfc());
   }

   public String toString() {
      return objectVector.toString();
   }
}
