/*
 * Provides the value set behind the BaselineResolutionType enumeration. All instances come from
 * the BaselineResolutionTypeRB bundle through instantiateSet, which calls
 * newBaselineResolutionType reflectively. The default set is built once under the class lock and
 * shared by key lookup, the default value and the set copies. Localized arrays are created per
 * Locale when first requested and kept in a Hashtable.
 */
package wt.vc.baseline;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _BaselineResolutionType extends ResolutionType {

	static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.baseline.baselineResource";
    /**
     * A BaselineResolutionType is instantiated during class initialization just to read its class
     * name.
     */
    static final String CLASSNAME = (  new BaselineResolutionType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.vc.baseline.BaselineResolutionTypeRB";

   /**
    * Cache from Locale to localized value array. It is created by the first getLocaleSet call and
    * referenced through the BaselineResolutionType name.
    */
   static Hashtable localeSets;
   // **********************************************************************
   // Set of enumerated values, initialized lazily on first use.
   // ***********************************************************************
   private static volatile EnumeratedType[] valueSet;

   /**
    * The volatile field together with a second null check inside the lock means only one thread
    * builds the set. Any failure becomes an ExceptionInInitializerError.
    */
   static EnumeratedType[] _valueSet () {
      if (valueSet == null) {
         synchronized (_BaselineResolutionType.class) {
            try {
               if (valueSet == null) {
                  valueSet =  initializeLocaleSet(null);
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
    * Invoked reflectively once per ordinal while a set is being built. validateFriendship decides
    * whether the caller may create instances.
    */
   public static BaselineResolutionType newBaselineResolutionType (int ordinal) throws  IllegalAccessException {
      validateFriendship(ordinal);
      return new BaselineResolutionType();
    }
      // ***********************************************************************
   // Return instance for value represented by key
   // ***********************************************************************
   static public BaselineResolutionType toBaselineResolutionType(String key) throws  WTInvalidParameterException {
       return (BaselineResolutionType)toEnumeratedType(key, _valueSet() );
   }
   // ***********************************************************************
   // Find default for the set of enumerated instances
   // ***********************************************************************
   static public BaselineResolutionType getBaselineResolutionTypeDefault () {
       return (BaselineResolutionType)defaultEnumeratedType(_valueSet());
   }

   static public BaselineResolutionType [] getBaselineResolutionTypeSet () {
       // _valueSet() runs first so the field is non-null before arraycopy reads it. Callers get a
       // copy, so the cached array cannot be altered through it.
       BaselineResolutionType[] array = new BaselineResolutionType[_valueSet().length];
       System.arraycopy(valueSet, 0, array, 0, valueSet.length);
       return array;
   }
    @Override
	public EnumeratedType[] getValueSet() {
        return (BaselineResolutionType[])getBaselineResolutionTypeSet();
    }

   @Override
   protected EnumeratedType[] valueSet() {
       return _valueSet();
    }
   @Override
   protected EnumeratedType[] getLocaleSet(Locale locale) {
         EnumeratedType[] result = null;
      if (BaselineResolutionType.localeSets == null) {
         BaselineResolutionType.localeSets = new java.util.Hashtable();
      } else {
         result = (EnumeratedType[])BaselineResolutionType.localeSets.get(locale);
      }
      // When nothing is cached for this Locale, the set is built and stored, and later calls
      // return the stored array.
      if (result == null) {
         try {
            result = initializeLocaleSet(locale);
         }
         catch(java.lang.Throwable t) {
                }
         BaselineResolutionType.localeSets.put(locale, result);
      }
      return result;
    }
   /**
    * The factory is looked up by name with an int parameter. A null locale yields the default set
    * used by _valueSet.
    */
   static EnumeratedType[] initializeLocaleSet(Locale locale) throws java.lang.Throwable {                return instantiateSet(
   BaselineResolutionType.class.getMethod("newBaselineResolutionType", new Class[] {java.lang.Integer.TYPE}), "wt.vc.baseline.BaselineResolutionTypeRB",
   locale );
   }
}
