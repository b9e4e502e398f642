package wt.router;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _RoutingStatus extends EnumeratedType
{
    static final long serialVersionUID = 1l;
    static final String RESOURCE = "wt.router.routerResource";
    static final String CLASSNAME = (new RoutingStatus()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.router.RoutingStatusRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet()
    {
        // Double-checked locking on the volatile field builds the set once. A failure surfaces as
        // ExceptionInInitializerError.
        if(valueSet == null)
            synchronized(wt.router._RoutingStatus.class)
            {
                try
                {
                    if(valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch(Throwable _ex)
                {
                    throw new ExceptionInInitializerError(_ex);
                }
            }
        return valueSet;
    }

    public static RoutingStatus newRoutingStatus(int i)
        throws IllegalAccessException
    {
        // Construction is allowed only after validateFriendship(i) accepts the caller.
        validateFriendship(i);
        return new RoutingStatus();
    }

    public static RoutingStatus toRoutingStatus(String name)
        throws WTInvalidParameterException
    {
        return (RoutingStatus)toEnumeratedType(name, _valueSet());
    }

    public static RoutingStatus getRoutingStatusDefault()
    {
        return (RoutingStatus)defaultEnumeratedType(_valueSet());
    }

    public static RoutingStatus[] getRoutingStatusSet()
    {
        // Calling _valueSet() first makes sure the field is filled before arraycopy reads it. The
        // copy keeps callers from changing the cached set.
        RoutingStatus aroutingstatus[] = new RoutingStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, aroutingstatus, 0, valueSet.length);
        return aroutingstatus;
    }

    public EnumeratedType[] getValueSet()
    {
        return getRoutingStatusSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale locale)
    {
        EnumeratedType aenumeratedtype[] = null;
        // The table is created on first use; the lookup runs only once the table already exists.
        if(localeSets == null)
            localeSets = new Hashtable();
        else
            aenumeratedtype = (EnumeratedType[])localeSets.get(locale);
        if(aenumeratedtype == null)
        {
            try
            {
                aenumeratedtype = initializeLocaleSet(locale);
            }
            catch(Throwable _ex) { }
            // The built set is stored under its locale, so later calls for that locale skip the
            // build.
            localeSets.put(locale, aenumeratedtype);
        }
        return aenumeratedtype;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale)
        throws Throwable
    {
        // newRoutingStatus(int) is fetched by reflection and passed to instantiateSet with the
        // bundle name and locale.
        java.lang.reflect.Method method = RoutingStatus.class.getMethod("newRoutingStatus",new Class[] {
            Integer.TYPE
        });
        return EnumeratedType.instantiateSet(method, "wt.router.RoutingStatusRB", locale);
    }
}
