/*
 * Backs the Source enumerated type. Conversion from a string, the default value and the full set
 * are all answered from a value set loaded lazily on first use. That set, and each per-locale set
 * cached by getLocaleSet, comes from instantiateSet, which is given the newSource factory found by
 * reflection and the CLASS_RESOURCE name.
 */
package wt.part;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;

/**
 * Definition of a class to hold the Source for a WTPart object.
 */
public abstract class _Source extends wt.fc.EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.part.partResource";

    /**
     * Creates a Source during class initialization only to read the concrete class name.
     */
    static final String CLASSNAME = new Source().getClass().getName();

    static final String CLASS_RESOURCE = "wt.part.SourceRB";

    static Hashtable localeSets;

    private volatile static EnumeratedType valueSet[] = null;

    static EnumeratedType[] _valueSet()
    {
        if (valueSet == null)
        {
            // Double-checked locking: only the first callers contend for the class lock, and the
            // volatile field lets later callers skip it.
            synchronized (_Source.class)
            {
                // Double check locking pattern.
                try
                {
                    if (valueSet == null)
                    {
                        valueSet = initializeLocaleSet(null);
                    }
                }
                catch (Throwable e)
                {
                    throw new ExceptionInInitializerError(e);
                }
            }
        }
        return valueSet;
    }

    /**
     * Creates a new Source object.
     */
    public static Source newSource(int value) throws java.lang.IllegalAccessException
    {
        // Instance creation is gated by validateFriendship, which may throw
        // IllegalAccessException; the int is used for nothing else.
        validateFriendship(value);
        return new Source();
    }

    /**
     * Converts a String into a Source object.
     */
    public static Source toSource(String stringValue) throws wt.util.WTInvalidParameterException
    {
        return (Source) toEnumeratedType(stringValue, _valueSet());
    }

    public static Source getSourceDefault()
    {
        return (Source) defaultEnumeratedType(_valueSet());
    }

    public static Source[] getSourceSet()
    {
        Source valueSet[] = new Source[_valueSet().length];
        // The call to _valueSet() in the length expression loads the field that arraycopy then
        // reads, and a fresh array is returned on each call.
        System.arraycopy(_Source.valueSet, 0, valueSet, 0, _Source.valueSet.length);

        return valueSet;
    }

    public EnumeratedType[] getValueSet()
    {
        return getSourceSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale locale)
    {
        EnumeratedType aEnumeratedType[] = null;
        if (localeSets == null)
        {
            localeSets = new Hashtable();
        }
        else
        {
            aEnumeratedType = (EnumeratedType[]) localeSets.get(locale);
        }
        if (aEnumeratedType == null)
        {
            try
            {
                aEnumeratedType = initializeLocaleSet(locale);
            }
            catch (Throwable e)
            {
            }
            localeSets.put(locale, aEnumeratedType);
        }
        return aEnumeratedType;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable
    {
        Class cls = Source.class;
        // getMethod finds only public methods, so newSource must stay public for this lookup to
        // work.
        Method method = cls.getMethod("newSource", int.class);
        return instantiateSet(method, CLASS_RESOURCE, locale);
    }
}
