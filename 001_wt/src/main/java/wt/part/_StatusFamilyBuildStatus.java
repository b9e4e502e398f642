/*
 * Supplies lookup and listing of StatusFamilyBuildStatus values. _valueSet lazily creates a single
 * shared value set, which the string converter, the default getter and the set getter all use,
 * while getLocaleSet keeps a separate cached set for each Locale. Every set is produced by
 * instantiateSet, which is given the newStatusFamilyBuildStatus factory located by reflection and
 * the resource named by CLASS_RESOURCE.
 */
package wt.part;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;

/**
 * This class holds the build status of the status family of a WTPart.
 */
public abstract class _StatusFamilyBuildStatus extends wt.fc.EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.part.partResource";

    /**
     * Built by instantiating the concrete class once during static initialization.
     */
    static final String CLASSNAME = new StatusFamilyBuildStatus().getClass().getName();

    static final String CLASS_RESOURCE = "wt.part.StatusFamilyBuildStatusRB";

    static Hashtable localeSets;

    /**
     * Filled lazily; being volatile ensures that a thread passing the unlocked null check sees a
     * complete array.
     */
    private volatile static EnumeratedType valueSet[] = null;

    static EnumeratedType[] _valueSet()
    {
        if (valueSet == null)
        {
            synchronized (_StatusFamilyBuildStatus.class)
            {
                // Double check locking pattern.
                try
                {
                    if (valueSet == null)
                    {
                        // This shared set is built with a null Locale, apart from the per-locale
                        // sets kept in localeSets.
                        valueSet = initializeLocaleSet(null);
                    }
                }
                catch (Throwable e)
                {
                    // Failures surface as ExceptionInInitializerError and leave the field null, so
                    // the next call can retry.
                    throw new ExceptionInInitializerError(e);
                }
            }
        }
        return valueSet;
    }

    /**
     * Creates a new StatusFamilyBuildStatus object.
     */
    public static StatusFamilyBuildStatus newStatusFamilyBuildStatus(int value) throws java.lang.IllegalAccessException
    {
        validateFriendship(value);
        return new StatusFamilyBuildStatus();
    }

    /**
     * Converts a String into a StatusFamilyBuildStatus object.
     */
    public static StatusFamilyBuildStatus toStatusFamilyBuildStatus(String stringValue) throws wt.util.WTInvalidParameterException
    {
        return (StatusFamilyBuildStatus) toEnumeratedType(stringValue, _valueSet());
    }

    public static StatusFamilyBuildStatus getStatusFamilyBuildStatusDefault()
    {
        // defaultEnumeratedType decides which entry of the loaded set counts as the default.
        return (StatusFamilyBuildStatus) defaultEnumeratedType(_valueSet());
    }

    public static StatusFamilyBuildStatus[] getStatusFamilyBuildStatusSet()
    {
        StatusFamilyBuildStatus valueSet[] = new StatusFamilyBuildStatus[_valueSet().length];
        // The array is sized through _valueSet(), which loads the static field before arraycopy
        // reads it, and callers receive an independent copy.
        System.arraycopy(_StatusFamilyBuildStatus.valueSet, 0, valueSet, 0, _StatusFamilyBuildStatus.valueSet.length);

        return valueSet;
    }

    public EnumeratedType[] getValueSet()
    {
        return getStatusFamilyBuildStatusSet();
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
        Class cls = StatusFamilyBuildStatus.class;
        Method method = cls.getMethod("newStatusFamilyBuildStatus", int.class);
        return instantiateSet(method, CLASS_RESOURCE, locale);
    }
}
