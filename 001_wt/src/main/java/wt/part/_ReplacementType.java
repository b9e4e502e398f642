/*
 * Supplies the value-set machinery for the ReplacementType enumerated type. _valueSet builds the
 * default set once, lazily, under a class lock, and getLocaleSet builds and caches one set per
 * Locale. Both paths go through initializeLocaleSet, which finds the public
 * newReplacementType(int) factory by reflection and passes it with CLASS_RESOURCE to
 * instantiateSet.
 */
package wt.part;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;

/**
 * This class holds the replacement type of a part.
 */
public abstract class _ReplacementType extends wt.fc.EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.part.partResource";

    static final String CLASSNAME = new ReplacementType().getClass().getName();

    static final String CLASS_RESOURCE = "wt.part.ReplacementTypeRB";

    static Hashtable localeSets;

    /**
     * Kept volatile so that the unlocked first check in _valueSet cannot see a partly built array.
     */
    private volatile static EnumeratedType valueSet[] = null;

    static EnumeratedType[] _valueSet()
    {
        if (valueSet == null)
        {
            synchronized (_ReplacementType.class)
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
                    // Any failure while building is rethrown as ExceptionInInitializerError;
                    // valueSet stays null, so the next call retries.
                    throw new ExceptionInInitializerError(e);
                }
            }
        }
        return valueSet;
    }

    /**
     * Creates a new ReplacementType object.
     */
    public static ReplacementType newReplacementType(int value) throws java.lang.IllegalAccessException
    {
        validateFriendship(value);
        return new ReplacementType();
    }

    /**
     * Converts a String into a ReplacementType object.
     */
    public static ReplacementType toReplacementType(String stringValue) throws wt.util.WTInvalidParameterException
    {
        // Matches the string against the default set, loading that set first if needed.
        return (ReplacementType) toEnumeratedType(stringValue, _valueSet());
    }

    public static ReplacementType getReplacementTypeDefault()
    {
        return (ReplacementType) defaultEnumeratedType(_valueSet());
    }

    public static ReplacementType[] getReplacementTypeSet()
    {
        // Sizing the copy through _valueSet() guarantees the field is set before arraycopy reads
        // _ReplacementType.valueSet directly. Returning a copy keeps callers from changing the
        // cached set.
        ReplacementType valueSet[] = new ReplacementType[_valueSet().length];
        System.arraycopy(_ReplacementType.valueSet, 0, valueSet, 0, _ReplacementType.valueSet.length);

        return valueSet;
    }

    public EnumeratedType[] getValueSet()
    {
        return getReplacementTypeSet();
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
        // A Locale already seen returns its cached array; a miss builds the set and stores it
        // under that Locale.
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
        Class cls = ReplacementType.class;
        Method method = cls.getMethod("newReplacementType", int.class);
        return instantiateSet(method, CLASS_RESOURCE, locale);
    }
}
