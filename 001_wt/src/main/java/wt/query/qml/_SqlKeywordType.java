/*
 * Backs the SqlKeywordType enumeration with a lazily built default value set and per-locale sets
 * cached in localeSets. toSqlKeywordType, getSqlKeywordTypeDefault and getSqlKeywordTypeSet all go
 * through _valueSet, which builds the set once with a null locale. getLocaleSet builds and caches
 * a set the first time a given Locale is requested.
 */
package wt.query.qml;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _SqlKeywordType extends EnumeratedType {

   static final long serialVersionUID = 1; 
   static final String RESOURCE    = "wt.query.qml.qmlResource"; 
   /**
    * The instance created here makes the value the SqlKeywordType class name rather than that of
    * _SqlKeywordType.
    */
   static final String CLASSNAME   = new SqlKeywordType().getClass().getName();
   static final String CLASS_RESOURCE = "wt.query.qml.SqlKeywordTypeRB";
   static Hashtable localeSets = null;

   private static volatile EnumeratedType[] valueSet = null;

   /**
    * Double-checked: the unlocked test skips locking once the set exists, and the second test
    * inside the lock keeps two threads from both building it.
    */
   static EnumeratedType[] _valueSet() {
      if(valueSet == null) {

         synchronized(_SqlKeywordType.class) {
            try {
               if(valueSet == null) {
                  valueSet = initializeLocaleSet((Locale)null);
               }
            } catch (Throwable _t) {
                 // Build failures of any kind, reflective lookup included, are rethrown as
                 // ExceptionInInitializerError.
                 throw  new ExceptionInInitializerError(_t);
            }
         }
      }
      return valueSet;
   }

   public static SqlKeywordType newSqlKeywordType(int _externalID) throws IllegalAccessException 
   {
      validateFriendship(_externalID);
      return new SqlKeywordType();
   }

  /**
    * Retrieves the SqlKeywordType instance, whose <CODE>String</CODE>
    * representation matches the passed in <CODE>String</CODE>.
    * @param stringRep the <CODE>String</CODE> representation of a SqlKeywordType
    *   instance.
    * @return SqlKeywordType instance that is associated with the
    *   passed <CODE>String</CODE> representation.
    * @exception wt.util.WTInvalidParameterException when SqlKeywordType instance of
    *   the passed <CODE>String</CODE> can not be found.
    * @see  wt.fc.EnumeratedType
    */
   public static SqlKeywordType toSqlKeywordType(String stringRep) throws WTInvalidParameterException
   {
      return (SqlKeywordType)toEnumeratedType(stringRep, _valueSet());
   }

   public static SqlKeywordType getSqlKeywordTypeDefault()
   {
      return (SqlKeywordType)defaultEnumeratedType(_valueSet());
   }

   public static SqlKeywordType[] getSqlKeywordTypeSet()
   {
      SqlKeywordType[] retArray = new SqlKeywordType[_valueSet().length];
      // _valueSet() in the length expression guarantees valueSet is set before arraycopy reads it;
      // the returned array is a separate copy.
      System.arraycopy(valueSet, 0, retArray, 0, valueSet.length);
      return retArray;
   }

   public EnumeratedType[] getValueSet() {
      return _SqlKeywordType.getSqlKeywordTypeSet();
   }

   protected EnumeratedType[] valueSet() {
      return _SqlKeywordType._valueSet();
   }

   protected EnumeratedType[] getLocaleSet(Locale _locale) {

      EnumeratedType[] _localeSet = null;
      // localeSets is created on the first call, so that call never consults the cache and always
      // builds its set.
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

      return instantiateSet(SqlKeywordType.class.getMethod("newSqlKeywordType", new Class[] {Integer.TYPE}), CLASS_RESOURCE, _locale);
   }

}
