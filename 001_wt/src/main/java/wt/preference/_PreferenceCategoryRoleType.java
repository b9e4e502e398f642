/*
 * Supplies the value set for the PreferenceCategoryRoleType enumeration. Its members are made by
 * EnumeratedType.instantiateSet from the resource bundle PreferenceCategoryRoleTypeRB, using the
 * reflected factory newPreferenceCategoryRoleType. _valueSet builds the default set once under a
 * class lock, and the string lookup, the default, the copied set and getValueSet all go through
 * it. Sets for specific locales are built on demand and cached in localeSets.
 */
package wt.preference;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _PreferenceCategoryRoleType extends EnumeratedType
{

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.preference.preferenceResource";
    /**
     * Built by constructing a PreferenceCategoryRoleType while the class initializes.
     */
    static final String CLASSNAME = (new PreferenceCategoryRoleType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.preference.PreferenceCategoryRoleTypeRB";
    /**
     * Maps a Locale to its built set; it is created on the first getLocaleSet call.
     */
    static Hashtable localeSets;
    /**
     * volatile so that the double-checked test in _valueSet sees a fully published array.
     */
    private static volatile wt.fc.EnumeratedType valueSet[];

    static wt.fc.EnumeratedType[] _valueSet()
    {
        // The first test skips the lock once the set exists. The second test, inside the lock,
        // stops two threads that both saw null from each building the set.
        if(valueSet == null)
        {
            synchronized(wt.preference._PreferenceCategoryRoleType.class)
            {
                try
                {
                    if(valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch(Throwable throwable)
                {
                    // Any failure to build the set, checked or not, surfaces as
                    // ExceptionInInitializerError.
                    throw new ExceptionInInitializerError(throwable);
                }
            }
        }
        return valueSet;
    }

    static wt.fc.EnumeratedType[] initializeLocaleSet(Locale locale)
        throws Throwable
    {
        // The factory is looked up by reflection with one int parameter and handed to
        // instantiateSet along with the bundle name and locale; a null locale gives the default
        // set.
        return instantiateSet(wt.preference.PreferenceCategoryRoleType.class.getMethod("newPreferenceCategoryRoleType", new Class[] {
            Integer.TYPE
        }), "wt.preference.PreferenceCategoryRoleTypeRB", locale);
    }

    public static PreferenceCategoryRoleType newPreferenceCategoryRoleType(int i)
        throws IllegalAccessException
    {
        // validateFriendship must accept i before an instance is made; the method declares
        // IllegalAccessException.
        validateFriendship(i);
        return new PreferenceCategoryRoleType();
    }

    public static PreferenceCategoryRoleType toPreferenceCategoryRoleType(String s)
        throws WTInvalidParameterException
    {
        // Matches the string against the default-locale set only.
        return (PreferenceCategoryRoleType)wt.fc.EnumeratedType.toEnumeratedType(s, _valueSet());
    }

    public static PreferenceCategoryRoleType getPreferenceCategoryRoleTypeDefault()
    {
        wt.fc.EnumeratedType types[] = _valueSet();
        return (PreferenceCategoryRoleType)wt.fc.EnumeratedType.defaultEnumeratedType(types);
    }

    public static PreferenceCategoryRoleType[] getPreferenceCategoryRoleTypeSet()
    {
        // Calling _valueSet first makes sure valueSet is non-null before arraycopy reads it.
        // Callers get a fresh array, so changing it does not touch the cached set.
        wt.fc.EnumeratedType types[] = new PreferenceCategoryRoleType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return (PreferenceCategoryRoleType[])types;
    }

    public wt.fc.EnumeratedType[] getValueSet()
    {
        return getPreferenceCategoryRoleTypeSet();
    }

    protected wt.fc.EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    protected wt.fc.EnumeratedType[] getLocaleSet(Locale locale)
    {
        wt.fc.EnumeratedType types[] = null;
        // On the first call the table is created and the lookup is skipped, so the set is always
        // built.
        if(localeSets == null)
        {
            localeSets = new Hashtable();
        } else
        {
            types = (wt.fc.EnumeratedType[])localeSets.get(locale);
        }
        if(types == null)
        {
            try
            {
                types = initializeLocaleSet(locale);
            }
            catch(Throwable throwable) { }
            localeSets.put(locale, types);
        }
        return types;
    }
}
