package wt.fc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * An ObjectVector that keeps each row once: a row equal to one already held is dropped. Rows of
 * several columns (Object[]) are compared column by column.
 */
public class ObjectSetVector extends ObjectVector {

   static final long serialVersionUID = 1;

   private final Set seen = new HashSet();

   public ObjectSetVector() {
   }

   /** Holds the rows of the vector, each once. */
   public ObjectSetVector(java.util.Vector rows) {
      // Duplicates within the given rows are kept only once.
      for (Object row : rows)
         addElement(row);
   }

   public void addElement(Object obj) {
      // Arrays compare by identity, so a row array is wrapped as a list to compare its columns.
      // Two distinct arrays {a, b} and {a, b} then count as one row.
      Object key = obj instanceof Object[] ? (Object) Arrays.asList((Object[]) obj) : obj;
      if (seen.add(key))
         vector.addElement(obj);
   }

   public void removeAllElements() {
      super.removeAllElements();
      // The seen rows are cleared too; otherwise rows added again would be dropped.
      seen.clear();
   }
}
