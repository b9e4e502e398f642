/*
 * Backs the RepresentationType enumeration. It builds the value set from a resource bundle, caches
 * the locale-independent set once and per-locale sets on demand, and converts external string
 * forms to instances. Instances are made reflectively through newRepresentationType, which the set
 * builder looks up by name.
 */
package wt.representation;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _RepresentationType extends wt.fc.EnumeratedType {
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.representation.representationResource";
   static final String CLASSNAME;

   static {
      // Instantiates RepresentationType once during class loading only to read its runtime class
      // name.
      CLASSNAME = new RepresentationType().getClass().getName();
   }

   static final String CLASS_RESOURCE = "wt.representation.RepresentationTypeRB";

   static Hashtable localeSets;

   private static volatile EnumeratedType[] valueSet;

   /**
    * Double-checked lazy initialization. The volatile field makes the set built inside the lock
    * visible to other threads, and the second null check stops two threads from both building it;
    * a failure is rethrown as ExceptionInInitializerError.
    */
   static EnumeratedType[] _valueSet() {
      if (valueSet == null) {
         synchronized (_RepresentationType.class) {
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

   public static RepresentationType newRepresentationType(int enumValue) throws IllegalAccessException {
      validateFriendship(enumValue);
      return new RepresentationType();
   }

   public static RepresentationType toRepresentationType(String externalForm) throws WTInvalidParameterException {
      return (RepresentationType)toEnumeratedType(externalForm, _valueSet());
   }

   public static RepresentationType getRepresentationTypeDefault() {
      return (RepresentationType)defaultEnumeratedType(_valueSet());
   }

   public static RepresentationType[] getRepresentationTypeSet() {
      RepresentationType[] newSet = new RepresentationType[_valueSet().length];
      // Reading the field directly works because _valueSet() above has already filled it. The copy
      // keeps callers from altering the shared cached array.
      System.arraycopy(valueSet, 0, newSet, 0, valueSet.length);
      return newSet;
   }

   @Override
   public EnumeratedType[] getValueSet() {
      return getRepresentationTypeSet();
   }

   @Override
   protected EnumeratedType[] valueSet() {
      return _valueSet();
   }

   @Override
   protected EnumeratedType[] getLocaleSet(Locale locale) {
      EnumeratedType[] localeSet = null;
      // The cache is created lazily on the first call and only consulted on later calls.
      if (localeSets == null) {
         localeSets = new Hashtable();
      } else {
         localeSet = (EnumeratedType[])localeSets.get(locale);
      }
      if (localeSet == null) {
         try {
            localeSet = initializeLocaleSet(locale);
         }
         catch (Throwable t) {}
         localeSets.put(locale, localeSet);
      }
      return localeSet;
   }

   static EnumeratedType[] initializeLocaleSet(Locale locale) throws java.lang.Throwable {
      // The name and int parameter must match newRepresentationType exactly, or getMethod throws
      // and no set is built.
      return instantiateSet(RepresentationType.class.getMethod("newRepresentationType", int.class), CLASS_RESOURCE, locale);
   }
}
