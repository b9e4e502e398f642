/*
 * Supplies the shared value set of the WfState enumeration and per-locale variants of it, each
 * built by instantiateSet from the WfStateRB resource bundle and the newWfState factory found by
 * reflection. The base set is created lazily with double-checked locking on the class; locale sets
 * are created on first request and cached in a Hashtable. Conversion from a string, the default
 * state and the public set accessor all read the base set.
 */
package wt.workflow.engine;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfState
    extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String RESOURCE =
        "wt.workflow.engine.engineResource";
    /**
     * Constructs one WfState at class initialisation only to obtain its class name.
     */
    static final String CLASSNAME = new WfState().getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.engine.WfStateRB";

    static Hashtable localeSets;

    /**
     * volatile so the check outside the lock in _valueSet cannot see a partly published array.
     */
    private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet()
    {
        if (valueSet ==null)
        {
            synchronized (_WfState.class)
            {
                try
                {
                    // Checked again inside the lock so only the first thread to enter builds the
                    // set; any failure is rethrown as ExceptionInInitializerError.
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



    public static WfState newWfState(int i)
        throws IllegalAccessException
    {
        // New states are created only after validateFriendship accepts i, which otherwise throws
        // IllegalAccessException.
        validateFriendship(i);
        return new WfState();
    }

    public static WfState toWfState(String s)
        throws WTInvalidParameterException
    {
        return (WfState)toEnumeratedType(s, _valueSet());
    }

    public static WfState getWfStateDefault()
    {
        return (WfState)defaultEnumeratedType(_valueSet());
    }

    public static WfState[] getWfStateSet()
    {
        // Calling _valueSet() for the length guarantees valueSet is built before arraycopy reads
        // it; the returned copy leaves the cached array untouched.
        final WfState wfstatearay[]
            = new WfState[_valueSet().length];
        System.arraycopy(valueSet, 0, wfstatearay, 0, valueSet.length);
        return wfstatearay;
    }


    public EnumeratedType[] getValueSet()
    {
        return getWfStateSet();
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
        java.lang.reflect.Method method
            = WfState.class.getMethod("newWfState", Integer.TYPE);
        return instantiateSet(method, CLASS_RESOURCE, locale);
    }
}
