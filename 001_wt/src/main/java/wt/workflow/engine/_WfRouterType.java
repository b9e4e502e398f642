/*
 * Supplies the shared value set of the WfRouterType enumeration and per-locale variants of it,
 * each built by instantiateSet from the WfRouterTypeRB resource bundle and a factory method found
 * by reflection. The base set is built once, lazily, under a class lock; locale sets are built on
 * demand and cached in a Hashtable. String lookup, the default value and the public set accessor
 * all go through the base set.
 */
package wt.workflow.engine;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfRouterType
    extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String RESOURCE =
        "wt.workflow.engine.engineResource";
    /**
     * Builds one WfRouterType during class initialisation just to read its class name.
     */
    static final String CLASSNAME = new WfRouterType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.engine.WfRouterTypeRB";

    static Hashtable localeSets;

    /**
     * volatile so that the unlocked null check in _valueSet sees an array fully published by
     * another thread.
     */
    private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet()
    {
        if (valueSet ==null)
        {
            synchronized (_WfRouterType.class)
            {
                try
                {
                    // The second null test inside the lock stops two threads that both passed the
                    // first test from each building the set.
                    if (valueSet == null) valueSet = initializeLocaleSet(null);
                }
                catch (Throwable exc)
                {
                    throw new ExceptionInInitializerError(exc);
                }
            }
        }
        return valueSet;
    }



    public static WfRouterType newWfRouterType(int i)
        throws IllegalAccessException
    {
        // validateFriendship can throw IllegalAccessException for i, so callers that fail that
        // check cannot create new values.
        validateFriendship(i);
        return new WfRouterType();
    }

    public static WfRouterType toWfRouterType(String s)
        throws WTInvalidParameterException
    {
        return (WfRouterType)toEnumeratedType(s, _valueSet());
    }

    public static WfRouterType getWfRouterTypeDefault()
    {
        return (WfRouterType)defaultEnumeratedType(_valueSet());
    }

    public static WfRouterType[] getWfRouterTypeSet()
    {
        // _valueSet() in the size expression runs first, so valueSet is already built when
        // arraycopy reads it; callers get a copy and cannot alter the cached array.
        final WfRouterType wfroutertypearay[]
            = new WfRouterType[_valueSet().length];
        System.arraycopy(valueSet, 0, wfroutertypearay, 0, valueSet.length);
        return wfroutertypearay;
    }


    public EnumeratedType[] getValueSet()
    {
        return getWfRouterTypeSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale locale)
    {
        EnumeratedType[] types = null;
        if (localeSets==null)
        {
            localeSets = new Hashtable();
        }
        else
        {
            types = (EnumeratedType[])
                (EnumeratedType[])localeSets.get(locale);
        }

        if (types == null)
        {
            try
            {
                types = initializeLocaleSet(locale);
            }
            catch (Throwable throwable) {}
            localeSets.put(locale, types);
        }
        return types;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale)
        throws Throwable
    {
        // A null locale yields the base set that _valueSet caches.
        java.lang.reflect.Method method
            = WfRouterType.class.getMethod("newWfRouterType", Integer.TYPE);
        return instantiateSet(method, CLASS_RESOURCE, locale);
    }
}
