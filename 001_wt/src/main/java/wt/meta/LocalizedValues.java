package wt.meta;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The localized properties of one metadata element (display, description, ...), as kept in a
 * metadata resource bundle, keyed by property name.
 */
public class LocalizedValues implements Serializable {

   static final long serialVersionUID = 1;

   public static final String DISPLAY = "display";

   private final Map<String, String> properties;

   public LocalizedValues() {
      this(new HashMap<String, String>());
   }

   public LocalizedValues(Map<String, String> properties) {
      // The given map itself is kept, so later changes to it show through getProperties and
      // getDisplay.
      this.properties = properties;
   }

   public Map<String, String> getProperties() {
      return properties;
   }

   public String getDisplay() {
      return properties.get(DISPLAY);
   }

   public String toString() {
      // Gives "null" when no display text is held.
      return String.valueOf(getDisplay());
   }
}
