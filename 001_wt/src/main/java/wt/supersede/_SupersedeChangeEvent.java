/*
 * Generated base of an enumerated type for supersede change events. Its values are built
 * reflectively from the resource bundle named by CLASS_RESOURCE, through the
 * newSupersedeChangeEvent(int) factory. The default value set is built once on first use and then
 * shared. Sets for specific locales are built on demand and cached in localeSets. Lookup by
 * external name and the default value both go through the default set.
 */
package wt.supersede;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

// enumerated type of supersede change events
public abstract class _SupersedeChangeEvent extends EnumeratedType
{
    static final long serialVersionUID = 1L;
    
    static final String RESOURCE = "wt.supersede.supersedeResource";
    /**
     * Builds a throwaway instance only to read its runtime class name, so SupersedeChangeEvent
     * needs a no-argument constructor usable during class initialization.
     */
    static final String CLASSNAME = (new SupersedeChangeEvent()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.supersede.SupersedeChangeEventRB";
    static Hashtable localeSets = null;

    private static volatile EnumeratedType valueSet[] = null;

    /**
     * Uses double-checked locking. The volatile field lets readers skip the lock once the set
     * exists, and the second null check inside the lock stops two threads from both building it.
     * Any failure while building is rethrown as ExceptionInInitializerError.
     */
    static EnumeratedType[] _valueSet()
    {
        if(valueSet == null)
        {
            synchronized(_SupersedeChangeEvent.class)
            {
                if(valueSet == null)
                    try
                    {
                        valueSet = initializeLocaleSet(null);
                    }
                    catch(Throwable e)
                    {
                        throw new ExceptionInInitializerError(e);
                    }
            }
        }
        return valueSet;
    }

    public static SupersedeChangeEvent newSupersedeChangeEvent(int ordinal) throws IllegalAccessException
    {
        validateFriendship(ordinal);
        return new SupersedeChangeEvent();
    }
    
    public static SupersedeChangeEvent toSupersedeChangeEvent(String externalName) throws WTInvalidParameterException
    {
        return (SupersedeChangeEvent)toEnumeratedType(externalName, _valueSet());
    }

    public static SupersedeChangeEvent getSupersedeChangeEventDefault()
    {
        return (SupersedeChangeEvent)defaultEnumeratedType(_valueSet());
    }

    public static SupersedeChangeEvent[] getSupersedeChangeEventSet()
    {
        // Calling _valueSet() for the length makes sure valueSet is built before arraycopy reads
        // the field directly. Returning a copy keeps callers from changing the shared array.
        SupersedeChangeEvent toReturn[] = new SupersedeChangeEvent[_valueSet().length];
        System.arraycopy(valueSet, 0, toReturn, 0, valueSet.length);
        return toReturn;
    }

    public EnumeratedType[] getValueSet()
    {
        return getSupersedeChangeEventSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    /**
     * Builds the set for a locale the first time that locale is asked for, then serves it from
     * localeSets.
     */
    protected EnumeratedType[] getLocaleSet(Locale loc)
    {
        EnumeratedType tmp[] = null;
        if(localeSets == null)
            localeSets = new Hashtable();
        else
            tmp = (EnumeratedType[])localeSets.get(loc);
        if(tmp == null)
        {
            try
            {
                tmp = initializeLocaleSet(loc);
            }
            catch(Throwable e) { }
            localeSets.put(loc, tmp);
        }
        return tmp;
    }

    /**
     * A null locale, as passed from _valueSet, builds the default set. The factory is looked up by
     * name and int parameter, so renaming it or changing its signature makes getMethod throw
     * NoSuchMethodException.
     */
    static EnumeratedType[] initializeLocaleSet(Locale loc) throws Throwable
    {
        String factoryName = "newSupersedeChangeEvent";
        java.lang.reflect.Method method = SupersedeChangeEvent.class.getMethod(factoryName, new Class[] {
                Integer.TYPE
        });
        return instantiateSet(method, CLASS_RESOURCE, loc);
    }
}
