/*
 * Provides the value set behind the BaselineConflictType enumeration. The value set is built from
 * the BaselineConflictTypeRB bundle by reflectively calling newBaselineConflictType, and it is
 * created once on first use. Key lookup, the default value and copies of the set all go through
 * _valueSet. Localized sets are built per Locale on demand and cached in a shared Hashtable.
 */
package wt.vc.baseline;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _BaselineConflictType extends ConflictType {

	static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.baseline.baselineResource";
    /**
     * Built by creating one BaselineConflictType while the class initializes.
     */
    static final String CLASSNAME = (  new BaselineConflictType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.vc.baseline.BaselineConflictTypeRB";

   /**
    * Maps a Locale to its localized value array. It is created by the first getLocaleSet call and
    * accessed through the BaselineConflictType name.
    */
   static Hashtable localeSets;
   // **********************************************************************
   // Set of enumerated values, initialized lazily on first use.
   // ***********************************************************************
   private static volatile EnumeratedType[] valueSet;

   /**
    * Double-checked locking on the class, with the volatile field, means the set is built at most
    * once. A build failure is rethrown as ExceptionInInitializerError.
    */
   static EnumeratedType[] _valueSet () {
      if (valueSet == null) {
         synchronized (_BaselineConflictType.class) {
              try {
               if (valueSet == null) {
                  // A null locale builds the default, non-localized set.
                  valueSet = initializeLocaleSet(null);
               }
            }
            catch(java.lang.Throwable t) {
               throw new java.lang.ExceptionInInitializerError(t);
            }
         }
      }
      return valueSet;
   }

   /**
    * The reflective factory that instantiateSet calls with each ordinal. validateFriendship
    * decides whether the call is allowed, and the ordinal is not used beyond that check.
    */
   public static BaselineConflictType newBaselineConflictType (int ordinal) throws  IllegalAccessException {
      validateFriendship(ordinal);
          return new BaselineConflictType();
      }
      // ***********************************************************************
   // Return instance for value represented by key
   // ***********************************************************************
   static public BaselineConflictType toBaselineConflictType(String key) throws WTInvalidParameterException {
      return (BaselineConflictType)toEnumeratedType( key, _valueSet() );
   }
   // ***********************************************************************
   // Find default for the set of enumerated instances
   // ***********************************************************************
   static public BaselineConflictType getBaselineConflictTypeDefault () {
      return (BaselineConflictType)defaultEnumeratedType(_valueSet());
   }

   static public BaselineConflictType [] getBaselineConflictTypeSet() {
       // Calling _valueSet() first ensures the field is initialized before arraycopy reads it
       // directly. The copy keeps callers from changing the cached array.
       BaselineConflictType[] array = new BaselineConflictType[_valueSet().length];
       System.arraycopy( valueSet, 0, array, 0, valueSet.length );
       return array;
   }
    @Override
	public EnumeratedType[] getValueSet() {
        return (BaselineConflictType[])getBaselineConflictTypeSet();
   }
   @Override
   protected EnumeratedType[] valueSet() {
       return _valueSet();
    }

   @Override
   protected EnumeratedType[] getLocaleSet (Locale locale) {
         EnumeratedType[] result = null;
      if (BaselineConflictType.localeSets == null) {
         BaselineConflictType.localeSets = new Hashtable();
      } else {
         result = (EnumeratedType[])BaselineConflictType.localeSets.get(locale);
      }
      // A miss builds the set for that locale and caches it, so later calls for the same Locale
      // reuse it.
      if (result == null) {
         try {
            result = initializeLocaleSet(locale);
         }
         catch(java.lang.Throwable t) {
                }
         BaselineConflictType.localeSets.put(locale, result);
      }
      return result;
    }

   static EnumeratedType[] initializeLocaleSet (Locale locale) throws  java.lang.Throwable {
      // Finds the public static factory that takes one int and hands it to instantiateSet with the
      // bundle name and locale.
      return instantiateSet( BaselineConflictType.class.getMethod("newBaselineConflictType", new Class[] {java.lang.Integer.TYPE}),
       "wt.vc.baseline.BaselineConflictTypeRB", locale );
   }
}
