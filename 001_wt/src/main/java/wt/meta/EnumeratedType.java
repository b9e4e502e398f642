package wt.meta;

import java.util.Locale;

/**
 * A value of an enumerated type: an internal value, and a display text per locale.
 */
public interface EnumeratedType {

   /** The value as stored: the class name, a dot, and the internal value. */
   public String getStringValue();

   /**
    * This is the text shown for the value in the given locale; getStringValue is what is stored.
    */
   public String getDisplay(Locale locale);
}
