/*
 * Backs the MarkUpType enumeration. The default value set is built lazily by handing newMarkUpType
 * and the MarkUpTypeRB resource name to instantiateSet. It is cached in a volatile field, and key
 * lookups, the default value and copies of the set all read that cached array. Locale-specific
 * sets are built the same way and cached per Locale.
 */
package wt.viewmarkup;

import java.util.Hashtable;
import java.util.Locale;

public abstract class _MarkUpType extends wt.fc.EnumeratedType {
    /**
     * 
     * markUpType defines which kind of markUp this is being created.
     *
     */

   static final long serialVersionUID = 1;

   static final String RESOURCE       = "wt.viewmarkup.viewmarkupResource";   
   /**
    * Builds a MarkUpType during class initialization to get the concrete subclass name.
    */
   static final String CLASSNAME      = new MarkUpType().getClass().getName();
   static final String CLASS_RESOURCE = "wt.viewmarkup.MarkUpTypeRB";

   static Hashtable localeSets;

   /**
    * Declared volatile so the double-checked lazy initialization in _valueSet publishes a fully
    * built array to other threads.
    */
   private static volatile wt.fc.EnumeratedType[] valueSet;

   static wt.fc.EnumeratedType[] _valueSet() {
      // Checked once without the lock and again inside it, so only one thread builds the set. A
      // failure is rethrown as ExceptionInInitializerError and leaves the field null, so a later
      // call tries again.
      if (valueSet == null) {
         synchronized (_MarkUpType.class) {
            try {
               if (valueSet == null) {
                  valueSet = initializeLocaleSet(null);
               }
            } catch (Throwable t) {
               throw new ExceptionInInitializerError(t);
            }
         }
      }
      return valueSet;
   }

   public static MarkUpType newMarkUpType(int value) throws IllegalAccessException {
      // validateFriendship runs before any instance is created. The int value is not stored by
      // this method.
      validateFriendship(value);
      return new MarkUpType();
   }

   public static MarkUpType toMarkUpType(String key) throws wt.util.WTInvalidParameterException {
      return (MarkUpType)wt.fc.EnumeratedType.toEnumeratedType(key, _valueSet());
   }

   public static MarkUpType getMarkUpTypeDefault() {
      return(MarkUpType)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
   }

   public static MarkUpType[] getMarkUpTypeSet() {
      MarkUpType[] retVal = new MarkUpType[_valueSet().length];
      // Reads the field directly, relying on _valueSet() above having just initialized it. Callers
      // get a copy, so changing the returned array does not touch the cache.
      System.arraycopy(valueSet, 0, retVal, 0, valueSet.length);
      return retVal;
   }

   public wt.fc.EnumeratedType[] getValueSet() {
      return getMarkUpTypeSet();
   }

   protected wt.fc.EnumeratedType[] valueSet() {
      return _valueSet();
   }

   protected wt.fc.EnumeratedType[] getLocaleSet(Locale locale) {
      wt.fc.EnumeratedType[] retVal = null;
      // The per-locale cache is created on first use. Exceptions from initializeLocaleSet are
      // swallowed below.
      if (localeSets == null) {
         localeSets = new Hashtable();
      } else {
         retVal = (wt.fc.EnumeratedType[])(wt.fc.EnumeratedType[])localeSets.get(locale);
      }
      if (retVal == null) {
         try {
            retVal = initializeLocaleSet(locale);
         } catch (Throwable t) {
         }
         localeSets.put(locale, retVal);
      }
      return retVal;
   }

   /**
    * Passing a null locale yields the default set that _valueSet caches.
    */
   static wt.fc.EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
      return instantiateSet(MarkUpType.class.getMethod("newMarkUpType", new Class[] { int.class }),
         CLASS_RESOURCE, locale);
   }

}
