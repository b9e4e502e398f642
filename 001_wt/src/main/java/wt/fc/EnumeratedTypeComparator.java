package wt.fc;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparators of enumerated type values.
 */
public class EnumeratedTypeComparator {

   /** Orders values by their order number, then by internal value. */
   public static class AscendingOnOrder implements Comparator, Serializable {

      static final long serialVersionUID = 1;

      public int compare(Object o1, Object o2) {
         EnumeratedType e1 = (EnumeratedType) o1;
         EnumeratedType e2 = (EnumeratedType) o2;
         // Compares with < rather than subtraction, so extreme order numbers cannot overflow.
         if (e1.getOrder() != e2.getOrder())
            return e1.getOrder() < e2.getOrder() ? -1 : 1;
         // String.valueOf turns a null internal value into "null", so it sorts as that text
         // instead of throwing.
         return String.valueOf(e1.toString()).compareTo(String.valueOf(e2.toString()));
      }
   }
}
