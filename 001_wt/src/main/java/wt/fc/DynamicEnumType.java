package wt.fc;

import java.util.Map;

/**
 * An enumerated type whose values can also be made at run time, for internal values that its
 * resource bundle does not hold.
 */
public abstract class DynamicEnumType extends EnumeratedType {

   static final long serialVersionUID = 1;

   /**
    * Gives the new instance the internal value and registers it in the type's map of dynamic
    * values.
    */
   protected static void dynamicInstance(DynamicEnumType instance, String value, Map dynamicSet) {
      // setValue also sets the display to the internal value.
      instance.setValue(value);
      // Keyed by the internal value, so registering the same value again replaces the earlier
      // instance.
      dynamicSet.put(value, instance);
   }
}
