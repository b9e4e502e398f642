/*
 * Backs the QuantityUnit enumerated type. The shared value set and the per-locale sets are built
 * on first use by handing instantiateSet the newQuantityUnit factory, found by reflection, and the
 * CLASS_RESOURCE name. The string conversion, default and set accessors all go through _valueSet,
 * so whichever is called first triggers loading.
 */
package wt.part;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;

/**
 * A class to capture the units of measure for a Quantity.
 */
public abstract class _QuantityUnit extends wt.fc.EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.part.partResource";

    static final String CLASSNAME = new QuantityUnit().getClass().getName();

    static final String CLASS_RESOURCE = "wt.part.QuantityUnitRB";

    /**
     * Per-locale cache filled by getLocaleSet and created on its first call.
     */
    static Hashtable localeSets;

    /**
     * Being volatile lets the double-checked locking in _valueSet publish a fully built array to
     * other threads.
     */
    private volatile static EnumeratedType valueSet[] = null;

    static EnumeratedType[] _valueSet()
    {
        if (valueSet == null)
        {
            synchronized (_QuantityUnit.class)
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
                    // The field is assigned only on success, so after this error a later call
                    // tries to build the set again.
                    throw new ExceptionInInitializerError(e);
                }
            }
        }
        return valueSet;
    }

    /**
     * Creates a new QuantityUnit object.
     */
    public static QuantityUnit newQuantityUnit(int value) throws java.lang.IllegalAccessException
    {
        // The int serves only the validateFriendship check, which may refuse with
        // IllegalAccessException; the new object is default-constructed.
        validateFriendship(value);
        return new QuantityUnit();
    }

    /**
     * Converts a String into a QuantityUnit object.
     */
    public static QuantityUnit toQuantityUnit(String stringValue) throws wt.util.WTInvalidParameterException
    {
        return (QuantityUnit) toEnumeratedType(stringValue, _valueSet());
    }

    public static QuantityUnit getQuantityUnitDefault()
    {
        return (QuantityUnit) defaultEnumeratedType(_valueSet());
    }

    public static QuantityUnit[] getQuantityUnitSet()
    {
        // Calling _valueSet() in the length expression loads the static field before arraycopy
        // reads it directly. The caller gets a copy, so edits to it leave the shared set
        // untouched.
        QuantityUnit valueSet[] = new QuantityUnit[_valueSet().length];
        System.arraycopy(_QuantityUnit.valueSet, 0, valueSet, 0, _QuantityUnit.valueSet.length);

        return valueSet;
    }

    public EnumeratedType[] getValueSet()
    {
        return getQuantityUnitSet();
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
        Class cls = QuantityUnit.class;
        Method method = cls.getMethod("newQuantityUnit", int.class);
        return instantiateSet(method, CLASS_RESOURCE, locale);
    }
}
