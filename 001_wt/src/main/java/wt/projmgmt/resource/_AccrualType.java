/*
 * Supplies the enumerated value set for AccrualType: one shared default set built on first use and
 * a cache of per-locale sets, each produced by passing the newAccrualType factory and the
 * AccrualTypeRB bundle name to the inherited instantiateSet. String lookup, the default value and
 * copies of the set all go through _valueSet, so the shared set is built by whichever of them runs
 * first.
 */
package wt.projmgmt.resource;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class _AccrualType extends wt.fc.EnumeratedType
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.projmgmt.resource.resourceResource";
    static final String CLASSNAME = new AccrualType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.projmgmt.resource.AccrualTypeRB";
    static Hashtable localeSets;
    // Shared set built with a null locale; volatile so a thread that sees it non-null outside the
    // lock also sees the finished array.
    private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet()
    {
        if (valueSet == null)
            synchronized (_AccrualType.class)
            {
                try
                {
                    // Checked again under the lock because another thread may have built the set
                    // between the first check and taking the lock.
                    if (valueSet == null)
                    {
                        valueSet = initializeLocaleSet(null);
                    }
                }
                catch (Throwable t)
                {
                    // Any failure while building the set reaches callers as an Error rather than a
                    // checked exception.
                    throw new ExceptionInInitializerError(t);
                }
            }
        return valueSet;
    }

    public static wt.projmgmt.resource.AccrualType newAccrualType(int value)
            throws java.lang.IllegalAccessException
    {
        // validateFriendship runs before construction, so a rejected value produces no new
        // AccrualType.
        validateFriendship(value);
        return new AccrualType();
    }

    public static wt.projmgmt.resource.AccrualType toAccrualType(String valueAsString)
            throws WTInvalidParameterException
    {
        return (wt.projmgmt.resource.AccrualType) toEnumeratedType(valueAsString, _valueSet());
    }

    public static wt.projmgmt.resource.AccrualType getAccrualTypeDefault()
    {
        return (wt.projmgmt.resource.AccrualType) defaultEnumeratedType(_valueSet());
    }

    public static wt.projmgmt.resource.AccrualType[] getAccrualTypeSet()
    {
        // Calling _valueSet to size the array makes sure valueSet is set before the arraycopy
        // reads the field directly; callers get a new array, so changing its slots leaves the
        // shared set as it was.
        AccrualType copyOf[] = new AccrualType[_valueSet().length];
        System.arraycopy(valueSet, 0, copyOf, 0, valueSet.length);
        return copyOf;
    }

    public EnumeratedType[] getValueSet()
    {
        return getAccrualTypeSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale locale)
    {
        EnumeratedType efs[] = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            efs = (EnumeratedType[]) localeSets.get(locale);
        if (efs == null)
        {
            try
            {
                efs = initializeLocaleSet(locale);
            }
            catch (Throwable t)
            {
            }
            localeSets.put(locale, efs);
        }
        return efs;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale)
            throws Throwable
    {
        return instantiateSet(wt.projmgmt.resource.AccrualType.class.getMethod("newAccrualType",
                new Class[]
                { Integer.TYPE}), CLASS_RESOURCE, locale);
    }

    public _AccrualType()
    {
    }
}
