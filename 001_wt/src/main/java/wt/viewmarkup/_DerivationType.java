/*
 * Keeps the value set of the DerivationType enumeration, built from a resource bundle through a
 * reflective factory method. Two caches are kept: one set for the default locale, built once, and
 * a map of per-Locale sets built on first request. The static lookups (by name, the default value
 * and the full set) all read the default-locale set through _valueSet(), and the instance
 * overrides hand off to those same statics.
 */
package wt.viewmarkup;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;

public abstract class _DerivationType extends wt.fc.EnumeratedType
{
  static final long serialVersionUID =1;

  static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";

  // Make an instance, just to get the class name.
  static final String CLASSNAME = new DerivationType().getClass().getName();

  // The name of the resource bundle associated with this class.
  static final String CLASS_RESOURCE = "wt.viewmarkup.DerivationTypeRB";

  // Maps a Locale to an array of all of the 
  // EnumeratedType instances having that Locale.
  static Hashtable localeSets = null;

  /**
   * Volatile, so a thread that sees a non-null array in the unlocked check of _valueSet also sees
   * it fully built.
   */
  private static volatile EnumeratedType[] valueSet = null;

  static EnumeratedType[] _valueSet() 
  {
    if (valueSet == null)
    {
      synchronized (_DerivationType.class)
      {
        try
        {
          // Checked a second time under the class lock, so only the first thread to get the lock
          // builds the set and later threads reuse it.
          if (valueSet == null)
          {
            valueSet = initializeLocaleSet(null);
          }
        }
        catch (Throwable e)
        {
          // Any failure while building the set reaches the caller as ExceptionInInitializerError.
          throw new ExceptionInInitializerError(e);
        }
      }
    }
    return valueSet;
  }
  
  public static DerivationType newDerivationType(int iconstant)
    throws java.lang.IllegalAccessException
  {
    // The constant is passed only to validateFriendship; the new instance does not get it here.
    validateFriendship(iconstant);
    return new DerivationType();
  }

  public static DerivationType toDerivationType(String name)
    throws wt.util.WTInvalidParameterException
  {
    return (DerivationType)toEnumeratedType(name, _valueSet());
  }

  public static DerivationType getDerivationTypeDefault()
  {
    return (DerivationType)defaultEnumeratedType( _valueSet());
  }

  public static DerivationType[] getDerivationTypeSet()
  {
     // Copies the cached array, so callers cannot change the shared set.
     DerivationType[] values = new DerivationType[ _valueSet().length];
     System.arraycopy( _valueSet(), 0, values, 0,  _valueSet().length);
     return values;
  }

  public EnumeratedType[] getValueSet()
  {
    return _DerivationType.getDerivationTypeSet();
  }
 
  protected EnumeratedType[] valueSet()
  {
   return _DerivationType._valueSet();
  }

  protected EnumeratedType[] getLocaleSet(Locale locale) 
  {
    EnumeratedType[]    ret = null;

    // On the first call the map is created empty, so the lookup is skipped.
    if (localeSets == null)
    {
      localeSets = new Hashtable();
    }
    else
    {
      ret = (EnumeratedType[]) localeSets.get(locale);
    }
    if (ret == null)
    {
      try
      {
        // If building fails, the exception is dropped and ret stays null.
        ret = initializeLocaleSet(locale);
      }
      catch (Throwable e)
      {
      }
      localeSets.put(locale, ret);
    }
    return ret;
  }

  static EnumeratedType[] initializeLocaleSet(Locale locale)
    throws Throwable
  {
    // Looks up newDerivationType(int) by reflection and passes it to instantiateSet with the
    // bundle name and the locale; _valueSet passes a null locale.
    return instantiateSet(DerivationType.class.getMethod("newDerivationType", new Class[] {Integer.TYPE}), CLASS_RESOURCE, locale);
  }

  
}
