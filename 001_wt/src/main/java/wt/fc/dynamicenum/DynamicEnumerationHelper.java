package wt.fc.dynamicenum;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import wt.fc.EnumeratedType;
import wt.inf.container.WTContainer;
import wt.util.WTException;

/**
 * Gives the values of (dynamic) enumerated types.
 */
public class DynamicEnumerationHelper {

   /**
    * @param container the context the values are asked for; values are the same in every context
    * @param classname the enumerated type
    * @param selectableOnly leave out the values that are not selectable
    * @return the values, sorted by the comparator
    */
   public static SortedSet getSortedValueSet(WTContainer container, String classname, boolean selectableOnly, Comparator comparator)
         throws WTException {
      EnumeratedType[] values;
      try {
         Class type = Class.forName(classname);
         values = (EnumeratedType[]) type.getMethod("get" + type.getSimpleName() + "Set", new Class[0]).invoke(null, new Object[0]);
      }
      catch (Exception e) {
         throw new WTException(e);
      }
      SortedSet set = new TreeSet(comparator);
      for (int i = 0; i < values.length; i++)
         if (!selectableOnly || values[i].isSelectable())
            set.add(values[i]);
      return set;
   }
}
