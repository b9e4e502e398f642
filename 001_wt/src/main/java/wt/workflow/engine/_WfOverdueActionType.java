/*
 * Provides the value set and lookups for an enumerated type whose members are built from a
 * resource bundle. initializeLocaleSet passes a reflectively found factory method and the bundle
 * name to instantiateSet to build the members. The locale-neutral set is built once and held in a
 * static volatile array, and the set for each requested locale is held in a Hashtable. Lookup by
 * string and the default value both read the shared neutral set.
 */
package wt.workflow.engine;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfOverdueActionType extends wt.fc.EnumeratedType
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.engine.engineResource";
    /**
     * Built by creating an instance, so this holds the name of WfOverdueActionType.
     */
    static final String CLASSNAME = new WfOverdueActionType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.engine.WfOverdueActionTypeRB";

    public static WfOverdueActionType newWfOverdueActionType(int friendshipCheck)
        throws IllegalAccessException
    {
        // Construction is gated by the friendship check. initializeLocaleSet finds this method
        // reflectively by its single int parameter.
        validateFriendship(friendshipCheck);
        return new WfOverdueActionType();
    }

    public static WfOverdueActionType toWfOverdueActionType(String stringValue)
        throws WTInvalidParameterException
    {
        return (WfOverdueActionType) toEnumeratedType(stringValue, _valueSet());
    }

    public static WfOverdueActionType getWfOverdueActionTypeDefault()
    {
        return (WfOverdueActionType) defaultEnumeratedType(_valueSet());
    }

    public static WfOverdueActionType[] getWfOverdueActionTypeSet()
    {
        // Calling _valueSet first makes sure the shared array exists before it is copied. Callers
        // get a fresh array, so changing it leaves the shared set intact.
        WfOverdueActionType[] valueHolder = new WfOverdueActionType[_valueSet().length];
        System.arraycopy(valueSet, 0, valueHolder, 0, valueSet.length);
        return valueHolder;
    }

    public EnumeratedType[] getValueSet()
    {
        return getWfOverdueActionTypeSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale currentLocale)
    {
        EnumeratedType[] localeSet = null;
        if (localeSets == null)
        {
            localeSets = new Hashtable();
        }
        else
        {
            localeSet = (EnumeratedType[]) localeSets.get(currentLocale);
        }
        if (localeSet == null)
        {
            try
            {
                // Any failure while building the set is ignored here.
                localeSet = initializeLocaleSet(currentLocale);
            }
            catch (Throwable ignore)
            {
            }
            localeSets.put(currentLocale, localeSet);
        }
        return localeSet;
    }

    static EnumeratedType[] initializeLocaleSet(Locale currentLocale) throws Throwable
    {
        EnumeratedType[] tmpArray;
        java.lang.reflect.Method factory = WfOverdueActionType.class.getMethod("newWfOverdueActionType", new Class[] { Integer.TYPE });
        tmpArray = instantiateSet(factory, "wt.workflow.engine.WfOverdueActionTypeRB", currentLocale);
        return tmpArray;
    }

    static EnumeratedType[] _valueSet()
    {
        if (valueSet == null)
        {
            synchronized (_WfOverdueActionType.class)
            {
                try
                {
                    // Checked again under the class lock so that concurrent first callers build
                    // the set only once. The volatile field makes the finished array visible to
                    // other threads.
                    if (valueSet == null)
                        valueSet = _WfOverdueActionType.initializeLocaleSet(null);
                }
                catch (Throwable t)
                {
                    throw new ExceptionInInitializerError(t);
                }
            }
        }
        return valueSet;
    }

    private static volatile EnumeratedType valueSet[];
    static Hashtable localeSets;

}
