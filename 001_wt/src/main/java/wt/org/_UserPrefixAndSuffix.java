package wt.org;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/** 
 *  Enumerated values for a user's name prefix or suffix.
 *
 */
public abstract class _UserPrefixAndSuffix extends EnumeratedType
{
  
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.org.orgResource";
  static final String CLASSNAME = new UserPrefixAndSuffix().getClass().getName();
  
  
  static Hashtable localeSets = null;
  static final String CLASS_RESOURCE = "wt.org.UserPrefixAndSuffixRB";
  
  /** Returns a constant object representing one of the existing UserPrefixAndSuffixs
   *  associated with the given signification.
   *
   *  @param signification The specified signification value is an int identifying an
   *   existing UserPrefixAndSuffix.
   *
   *
   *  @throws IllegalAccessException
   *    This is a restricted method; only subclasses can call it to create one of their constants.
   */
  public static UserPrefixAndSuffix newUserPrefixAndSuffix(int signification) throws IllegalAccessException
  {
    
    validateFriendship(signification);
    return new UserPrefixAndSuffix();
    
  }
  
  
  /**  Returns a UserPrefixAndSuffix representing the value specified by the external form
   *  provided; otherwise, WTInvalidParameterException is thrown.
   *
   *  @param externalForm A String that is the external form
   *         of a particular UserPrefixAndSuffix.
   *
   */
  public static UserPrefixAndSuffix toUserPrefixAndSuffix(String externalForm) throws WTInvalidParameterException
  {
    return (UserPrefixAndSuffix) toEnumeratedType(externalForm, _valueSet());
  }
  
  
  public static UserPrefixAndSuffix getUserPrefixAndSuffixDefault()
  {
    return (UserPrefixAndSuffix)defaultEnumeratedType(_valueSet());
  }
  
  public static UserPrefixAndSuffix[] getUserPrefixAndSuffixSet()
  {
    UserPrefixAndSuffix[] userprefixandsuffixs = new UserPrefixAndSuffix[_valueSet().length];
    // The _valueSet() call above guarantees valueSet is loaded before it is read directly here.
    // The copy keeps callers from changing the shared array.
    System.arraycopy(valueSet, 0, userprefixandsuffixs, 0, (int) valueSet.length);
    return userprefixandsuffixs;
  }
  
  public EnumeratedType[] getValueSet()
  {
    return (EnumeratedType[]) getUserPrefixAndSuffixSet();
  }
  
  
  /** This method is specified by wt.fc.EnumeratedType.
    */
  protected EnumeratedType[] valueSet()
  {
    return _valueSet();
  }
  
  
  /** This method is specified by wt.fc.EnumeratedType.
    */
  protected EnumeratedType[] getLocaleSet(Locale loc)
  {
    EnumeratedType[] array = null;
    // The first call only creates the cache. Later calls look up the locale before building a set
    // for it.
    if (localeSets == null)
    {
      localeSets = new Hashtable();
    }
    else
    {
      array = (EnumeratedType[]) localeSets.get(loc);
    }
    if (array == null)
    {
      try
      {
        array = initializeLocaleSet(loc);
      }
      catch (Throwable t)
      {
        // Initialization failures are ignored here.
      }
      localeSets.put(loc, array);
    }
    return array;
  }
  
  
  static EnumeratedType[] _valueSet()
  {
    // Double-checked locking. Because valueSet is volatile, a thread that sees it non-null sees a
    // fully built array.
    if (valueSet == null)
    {
      synchronized (_UserPrefixAndSuffix.class)
      {
        try
        {
          if (valueSet == null)
          {
            // A null locale builds the default set; getLocaleSet passes real locales.
            valueSet = initializeLocaleSet(null);
          }
        }
        catch (Throwable t)
        {
          // Any failure while building the default set surfaces as ExceptionInInitializerError,
          // and valueSet stays null so the next call tries again.
          throw new ExceptionInInitializerError(t);
        }
      }
    }
    
    return valueSet;
  }
  
  
  private static volatile EnumeratedType[] valueSet = null;
  
  
  static EnumeratedType[] initializeLocaleSet(Locale l) throws Throwable
  {
    Class newClass = UserPrefixAndSuffix.class;
    // The lookup depends on newUserPrefixAndSuffix keeping exactly this name and a single int
    // parameter. Renaming it breaks set construction at runtime, not at compile time.
    java.lang.reflect.Method method = newClass.getMethod("newUserPrefixAndSuffix", new Class[]{int.class});
    return instantiateSet(method, CLASS_RESOURCE, l);
  }
  
}
