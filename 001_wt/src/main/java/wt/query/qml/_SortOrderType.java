/*
 * Provides the value sets and lookup methods for SortOrderType, built on the inherited
 * EnumeratedType machinery. _valueSet creates the default, locale-free set once, on first use, by
 * calling initializeLocaleSet with a null locale. getLocaleSet builds one set per Locale on demand
 * and keeps it in localeSets. Both routes create members through newSortOrderType, which is
 * located by reflection, and every public lookup here reads the default set.
 */
package wt.query.qml;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _SortOrderType extends EnumeratedType {

   static final long serialVersionUID = 1; 
   static final String RESOURCE    = "wt.query.qml.qmlResource"; 
   /**
    * Creating an instance here makes this the name of the concrete subclass, not of
    * _SortOrderType.
    */
   static final String CLASSNAME   = new SortOrderType().getClass().getName();
   static final String CLASS_RESOURCE = "wt.query.qml.SortOrderTypeRB";
   static Hashtable localeSets = null;

   /**
    * volatile so that the double-checked test in _valueSet sees a fully built array when another
    * thread has published it.
    */
   private static volatile EnumeratedType[] valueSet = null;

   static EnumeratedType[] _valueSet() {
      if(valueSet == null) {

         synchronized(_SortOrderType.class) {
            try {
               if(valueSet == null) {
                  valueSet = initializeLocaleSet((Locale)null);
               }
            } catch (Throwable _t) {
                 // Any failure while building the set, including a factory method that getMethod
                 // cannot find, surfaces as an ExceptionInInitializerError rather than a checked
                 // exception.
                 throw  new ExceptionInInitializerError(_t);
            }
         }
      }
      return valueSet;
   }

   public static SortOrderType newSortOrderType(int _externalID) throws IllegalAccessException 
   {
      validateFriendship(_externalID);
      return new SortOrderType();
   }

  /**
    * Retrieves the SortOrderType instance, whose <CODE>String</CODE>
    * representation matches the passed in <CODE>String</CODE>.
    * @param stringRep the <CODE>String</CODE> representation of a SortOrderType
    *   instance.
    * @return SortOrderType instance that is associated with the
    *   passed <CODE>String</CODE> representation.
    * @exception wt.util.WTInvalidParameterException when SortOrderType instance of
    *   the passed <CODE>String</CODE> can not be found.
    * @see  wt.fc.EnumeratedType
    */
   public static SortOrderType toSortOrderType(String stringRep) throws WTInvalidParameterException
   {
      return (SortOrderType)toEnumeratedType(stringRep, _valueSet());
   }

   public static SortOrderType getSortOrderTypeDefault()
   {
      return (SortOrderType)defaultEnumeratedType(_valueSet());
   }

   public static SortOrderType[] getSortOrderTypeSet()
   {
      SortOrderType[] retArray = new SortOrderType[_valueSet().length];
      // valueSet is read directly because the _valueSet() call in the array length above has
      // already made it non-null; returning a fresh array means changes by callers never reach the
      // shared one.
      System.arraycopy(valueSet, 0, retArray, 0, valueSet.length);
      return retArray;
   }

   public EnumeratedType[] getValueSet() {
      return _SortOrderType.getSortOrderTypeSet();
   }

   protected EnumeratedType[] valueSet() {
      return _SortOrderType._valueSet();
   }

   protected EnumeratedType[] getLocaleSet(Locale _locale) {

      EnumeratedType[] _localeSet = null;
      if (localeSets == null)
         localeSets = new Hashtable();
       else
         _localeSet = (EnumeratedType[])(EnumeratedType[])localeSets.get(_locale);

      if (_localeSet == null) {
         try {
            _localeSet = initializeLocaleSet(_locale);
         } catch (Throwable _t) {
         }
         localeSets.put(_locale, _localeSet);
      }

      return (EnumeratedType[])_localeSet;
   }
   
   static EnumeratedType[] initializeLocaleSet(Locale _locale) throws Throwable {

      return instantiateSet(SortOrderType.class.getMethod("newSortOrderType", new Class[] {Integer.TYPE}), CLASS_RESOURCE, _locale);
   }

}
