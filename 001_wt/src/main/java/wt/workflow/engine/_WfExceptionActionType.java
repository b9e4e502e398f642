/*
 * Backs the WfExceptionActionType enumerated type. It lazily creates and caches the base value set
 * and the per-locale value sets, each by passing the reflected newWfExceptionActionType factory
 * and the WfExceptionActionTypeRB bundle name to instantiateSet. Conversion from a string, the
 * default value and copies of the set all read the cached base set through _valueSet().
 */
package wt.workflow.engine;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfExceptionActionType extends EnumeratedType {
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.workflow.engine.engineResource";
    static final String CLASSNAME = new WfExceptionActionType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.engine.WfExceptionActionTypeRB";
    static Hashtable localeSets;
    /**
     * Holds the base set built for the null locale. It is volatile so that an array published
     * under the lock is seen whole by unlocked readers.
     */
    private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet() {

        // The first null test skips locking once the set is built. The second, taken under the
        // lock, keeps a waiting thread from rebuilding it.
        if (valueSet == null) {
            synchronized (_WfExceptionActionType.class) {
                try {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch (Throwable throwable) {
                    // Rethrows any Throwable from building the set as an
                    // ExceptionInInitializerError.
                    throw new ExceptionInInitializerError(throwable);
                }
            }
        }
        return valueSet;
    }

    public static WfExceptionActionType newWfExceptionActionType(int i) throws IllegalAccessException {
        validateFriendship(i);
        return new WfExceptionActionType();
    }

    public static WfExceptionActionType toWfExceptionActionType(String s) throws WTInvalidParameterException {
        return (WfExceptionActionType)toEnumeratedType(s, _valueSet());
    }

    public static WfExceptionActionType getWfExceptionActionTypeDefault() {
        return (WfExceptionActionType)defaultEnumeratedType(_valueSet());
    }

    public static WfExceptionActionType [] getWfExceptionActionTypeSet() {
        // Sizing the array through _valueSet() forces initialization before arraycopy reads
        // valueSet. Returning a copy keeps callers from changing the cached set.
        WfExceptionActionType[] s = new WfExceptionActionType[_valueSet().length];
        System.arraycopy(valueSet, 0, s, 0, valueSet.length);
        return s;
    }


    public EnumeratedType [] getValueSet() {
        return getWfExceptionActionTypeSet();
    }

    protected EnumeratedType [] valueSet() {
        return _valueSet();
    }

    protected EnumeratedType [] getLocaleSet(Locale locale) {
        EnumeratedType[] matchedLocaleSet = null;
        if (localeSets == null) {
            localeSets = new Hashtable();
        } else {
            matchedLocaleSet = (EnumeratedType[])(EnumeratedType[])localeSets.get(locale);
        }
        if (matchedLocaleSet == null) {
            try {
                matchedLocaleSet = initializeLocaleSet(locale);
            }
            catch (Throwable throwable) { }
            localeSets.put(locale, matchedLocaleSet);
        }
        return matchedLocaleSet;
    }

    static EnumeratedType [] initializeLocaleSet(Locale locale) throws Throwable {
       // Locates the static factory that takes an int by reflection and hands it, together with
       // the bundle name and the locale, to instantiateSet.
       return instantiateSet(WfExceptionActionType.class.getMethod(
                   "newWfExceptionActionType",
                   new Class[] {Integer.TYPE}),
               CLASS_RESOURCE, locale);
    }
}
