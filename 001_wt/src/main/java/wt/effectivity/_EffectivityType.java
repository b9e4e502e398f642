package wt.effectivity;

import wt.fc.EnumeratedType;

/**
 * An enumeration of the kinds of effectivity a configuration item uses
 */
public abstract class _EffectivityType extends wt.fc.EnumeratedType
{
    /**
     * Kept fixed so that serialized enumeration values stay readable.
     */
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.effectivity.effectivityResource";

    /**
     * Built by creating a EffectivityType, so it holds the runtime class name of EffectivityType.
     */
    static final String CLASSNAME = ((_EffectivityType) new EffectivityType()).getClass().getName();

    /**
     * This is the same bundle that initializeLocaleSet passes to instantiateSet. Keep the two
     * names in step.
     */
    static final String CLASS_RESOURCE = "wt.effectivity.EffectivityTypeRB";

    /**
     * Caches value sets per locale and is filled lazily by getLocaleSet. The default-locale set
     * lives in valueSet instead.
     */
    static java.util.Hashtable localeSets;

    /**
     * Constructor
     */
    protected _EffectivityType()
    {
    }

    /**
     * Gets the value set
     */
    static wt.fc.EnumeratedType[] _valueSet()
    {
        // Double-checked initialization; it relies on valueSet being volatile so the array is
        // fully visible before other threads use it.
        if (valueSet == null)
        {
            synchronized (_EffectivityType.class)
            {
                try
                {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch (Throwable _t)
                {
                    // Any failure building the set is rethrown as ExceptionInInitializerError, so
                    // a missing resource surfaces on first use.
                    throw new java.lang.ExceptionInInitializerError(_t);
                }
            }
        }
        return valueSet;
    }

    /**
     * Makes a new effectivity type enumeration
     * 
     * @param value
     *            the value for the new enumeration
     * @throws IllegalAccessException
     *             if there is an access control violation
     * @see wt.fc.EnumeratedType
     * @see wt.fc.EnumeratedType#validateFriendship
     * @see java.lang.IllegalAccessException
     */
    public static EffectivityType newEffectivityType(int value) throws IllegalAccessException
    {
        // validateFriendship throws IllegalAccessException for a call it does not allow, so values
        // are only created through the enumeration framework.
        validateFriendship(value);
        return new EffectivityType();
    }

    /**
     * Gets the enumeration object having the specified value
     * 
     * @param string_value
     *            the value
     * @return the enumeration object having this value
     * @throws wt.util.WTInvalidParameterException
     * @see wt.fc.EnumeratedType#toEnumeratedType(java.lang.String,wt.fc.EnumeratedType[])
     * @see wt.fc.EnumeratedType
     */
    public static EffectivityType toEffectivityType(String string_value) throws wt.util.WTInvalidParameterException
    {
        // Matched against the default-locale set, so the string must equal a .value entry such as
        // "DATE". It is not matched against a display name.
        return (EffectivityType) toEnumeratedType(string_value, EffectivityType._valueSet());
    }

    /**
     * Gets the default value
     * 
     * @return the default value
     * @see wt.fc.EnumeratedType#defaultEnumeratedType(wt.fc.EnumeratedType[])
     * @see wt.fc.EnumeratedType
     */
    public static EffectivityType getEffectivityTypeDefault()
    {
        return (EffectivityType) defaultEnumeratedType(EffectivityType._valueSet());
    }

    /**
     * Gets the enumeration set for the given resource
     * 
     * @return a EffectivityType array containing the enumeration set for the given resource
     * @see wt.fc.EnumeratedType
     */
    public static EffectivityType[] getEffectivityTypeSet()
    {
        // Returns a copy so callers cannot alter the shared value set; _valueSet is called first
        // so valueSet is non-null before the copy.
        EffectivityType vs[] = new EffectivityType[_valueSet().length];
        System.arraycopy(valueSet, 0, vs, 0, valueSet.length);
        return vs;
    }

    /**
     * Gets the value set
     */
    public EnumeratedType[] getValueSet()
    {
        // Returns a fresh copy on every call, so callers may change the array freely.
        return getEffectivityTypeSet();
    }

    /**
     * Gets the value set
     */
    protected EnumeratedType[] valueSet()
    {
        // Returns the shared array itself, not a copy. Subclasses must not modify it.
        return _valueSet();
    }

    /**
     * Gets the value set for the given locale
     */
    protected EnumeratedType[] getLocaleSet(java.util.Locale locale)
    {
        EnumeratedType[] theSetByLocale = null;
        // Locale sets are cached per locale in a Hashtable; creation of the table itself is not
        // synchronized.
        if (localeSets == null)
        {
            // On the first call the table is new and empty, so the lookup is skipped.
            localeSets = new java.util.Hashtable();
        }
        else
        {
            theSetByLocale = (EnumeratedType[]) localeSets.get(locale);
        }
        if (theSetByLocale == null)
        {
            try
            {
                // A failure to build the set is swallowed here. theSetByLocale then stays null.
                theSetByLocale = initializeLocaleSet(locale);
            }
            catch (Throwable _t)
            {
            }
            localeSets.put(locale, theSetByLocale);
        }
        return theSetByLocale;
    }

    /**
     * Builds the value set for the given locale
     */
    static EnumeratedType[] initializeLocaleSet(java.util.Locale locale) throws Throwable
    {
        // Each value is made through newEffectivityType(int) from the entries in the EffectivityTypeRB resource
        // for the given locale; a null locale gives the default set.
        return instantiateSet(EffectivityType.class.getMethod("newEffectivityType",
                new Class[]
                    { Integer.TYPE }), "wt.effectivity.EffectivityTypeRB", locale);
    }

    /**
     * Assigned only once the array is complete.
     */
    private static volatile EnumeratedType[] valueSet;

}
