/*
 * Builds the lock kinds as an enumerated type from the bundle named by CLASS_RESOURCE, with
 * initializeLocaleSet passing instantiateSet a reflective handle on newAdministrativeLockType. The
 * default value set is built once on first use and then shared, and per-locale sets are cached in
 * localeSets. The constants resolve themselves by value, so the default set is built during class
 * initialization.
 */
package wt.fc.adminlock;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * The kinds of administrative lock, read from the AdministrativeLockTypeRB bundle.
 */
public class AdministrativeLockType extends EnumeratedType {

   static final long serialVersionUID = 1;
   static final String CLASS_RESOURCE = "wt.fc.adminlock.AdministrativeLockTypeRB";

   /** The lock of the objects of a product design package. */
   public static final AdministrativeLockType PRODUCT_DESIGN_PACKAGE = toAdministrativeLockType("PRODUCT_DESIGN_PACKAGE");

   /** The lock of the parts whose CAD documents a part to CAD build is building. */
   public static final AdministrativeLockType PART_TO_CAD_BUILD = toAdministrativeLockType("PART_TO_CAD_BUILD");

   static Hashtable localeSets;
   /**
    * Has no initializer, so static initialization does not clear the set that the constants above
    * already built; volatile lets the double-checked build in _valueSet publish a finished array
    * to other threads.
    */
   private static volatile EnumeratedType[] valueSet;

   static EnumeratedType[] _valueSet() {
      if (valueSet == null) {
         synchronized (AdministrativeLockType.class) {
            try {
               if (valueSet == null)
                  valueSet = initializeLocaleSet(null);
            }
            catch (Throwable t) {
               throw new ExceptionInInitializerError(t);
            }
         }
      }
      return valueSet;
   }

   public static AdministrativeLockType newAdministrativeLockType(int key) throws IllegalAccessException {
      validateFriendship(key);
      return new AdministrativeLockType();
   }

   public static AdministrativeLockType toAdministrativeLockType(String value) throws WTInvalidParameterException {
      return (AdministrativeLockType) toEnumeratedType(value, _valueSet());
   }

   public static AdministrativeLockType[] getAdministrativeLockTypeSet() {
      AdministrativeLockType[] values = new AdministrativeLockType[_valueSet().length];
      // Reads the field directly because the _valueSet() call just above has built it; callers get
      // a copy, not the shared array.
      System.arraycopy(valueSet, 0, values, 0, valueSet.length);
      return values;
   }

   public EnumeratedType[] getValueSet() {
      return getAdministrativeLockTypeSet();
   }

   protected EnumeratedType[] valueSet() {
      return _valueSet();
   }

   protected synchronized EnumeratedType[] getLocaleSet(Locale locale) {
      EnumeratedType[] set = null;
      if (localeSets == null)
         localeSets = new Hashtable();
      else
         set = (EnumeratedType[]) localeSets.get(locale);
      if (set == null) {
         try {
            set = initializeLocaleSet(locale);
         }
         catch (Throwable t) {
            // A failed build is not cached, so a later call for that locale tries again.
            return null;
         }
         localeSets.put(locale, set);
      }
      return set;
   }

   static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
      // The factory is found by name with a single int parameter.
      return instantiateSet(AdministrativeLockType.class.getMethod("newAdministrativeLockType", new Class[] { int.class }), CLASS_RESOURCE, locale);
   }
}
