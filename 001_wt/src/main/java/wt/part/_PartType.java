/*
 * Supplies the value set of the PartType enumeration from the resource bundle wt.part.PartTypeRB.
 * The default-locale set is built once, with double-checked locking on a volatile field.
 * Per-locale sets are cached in a shared Hashtable. Name lookup, the default value and the full
 * set all go through _valueSet(). The sets are built by instantiateSet, which is handed the
 * newPartType factory by reflection.
 */
package wt.part;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _PartType extends EnumeratedType
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Found by constructing a PartType while the class initializes.
     */
    static final String CLASSNAME = (new PartType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.part.PartTypeRB";
    static Hashtable localeSets;

    static EnumeratedType[] _valueSet()
    {
        // Double-checked locking: the volatile field lets other threads see the finished array,
        // and the second check inside the lock stops a second build.
        if(valueSet == null)
            synchronized(_PartType.class)
            {
                try
                {
                    if(valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch(Throwable _ex)
                {
                    // Any failure while building the default set comes out as
                    // ExceptionInInitializerError.
                    throw new ExceptionInInitializerError(_ex);
                }
            }
        return valueSet;
    }

    public static PartType newPartType(int value)
        throws IllegalAccessException
    {
        // An instance is returned only after validateFriendship accepts the value.
        validateFriendship(value);
        return new PartType();
    }

    public static PartType toPartType(String name)
        throws WTInvalidParameterException
    {
        return (PartType)toEnumeratedType(name, _valueSet());
    }

    public static PartType getPartTypeDefault()
    {
        return (PartType)defaultEnumeratedType(_valueSet());
    }

    public static PartType[] getPartTypeSet()
    {
        // Calling _valueSet() first makes sure the field is built before arraycopy reads it. The
        // copy keeps callers from altering the cached array.
        PartType s[] = new PartType[_valueSet().length];
        System.arraycopy(valueSet, 0, s, 0, s.length);
        return s;
    }

    public EnumeratedType[] getValueSet()
    {
        return getPartTypeSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale locale)
    {
        EnumeratedType set[] = null;
        // The cache is created on first use; later calls look up the locale before building.
        if(localeSets == null)
            localeSets = new Hashtable();
        else
            set = (EnumeratedType[])localeSets.get(locale);
        if(set == null)
        {
            try
            {
                set = initializeLocaleSet(locale);
            }
            catch(Throwable _ex) { }
            localeSets.put(locale, set);
        }
        return set;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale)
        throws Throwable
    {
        // Looks up newPartType(int) by reflection and passes it with the bundle name; a null
        // locale gives the default set.
        return instantiateSet(PartType.class.getMethod("newPartType", new Class[] {
            Integer.TYPE
        }), "wt.part.PartTypeRB", locale);
    }

    private static volatile EnumeratedType valueSet[] = null;

}
