/*
 * Builds and caches the shared set of WorkInProgressState values, and resolves them from strings
 * or as a default. _valueSet builds the base set once, with a null locale, by reflectively
 * locating newWorkInProgressState and passing it with the bundle name to instantiateSet. Every
 * static accessor reads that cached array, and getLocaleSet caches one set per locale in
 * localeSets.
 */
package wt.vc.wip;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WorkInProgressState extends EnumeratedType {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.wip.wipResource";
    static final String CLASSNAME = new WorkInProgressState().getClass().getName();
    static final String CLASS_RESOURCE = "wt.vc.wip.WorkInProgressStateRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType[] valueSet;

    /**
     * The lock is taken only while the volatile field is still null, and the inner recheck stops a
     * second build by a thread that was waiting on the lock. Any failure while building becomes an
     * ExceptionInInitializerError.
     */
    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (_WorkInProgressState.class) {
                try {
                    if (valueSet == null) {
                        valueSet = initializeLocaleSet(null);
                    }
                } catch (Throwable ex) {
                    throw new ExceptionInInitializerError(ex);
                }
            }
        }
        return valueSet;
    }

    /**
     * Called through reflection by initializeLocaleSet, so its signature must match the name and
     * int parameter used there. validateFriendship checks byPermission first.
     */
    public static WorkInProgressState newWorkInProgressState(int byPermission) throws IllegalAccessException {
        validateFriendship(byPermission);
        return new WorkInProgressState();
    }

    public static WorkInProgressState toWorkInProgressState(String value) throws WTInvalidParameterException {
        return (WorkInProgressState) toEnumeratedType(value, _valueSet());
    }

    public static WorkInProgressState getWorkInProgressStateDefault() {
        return (WorkInProgressState) defaultEnumeratedType(_valueSet());
    }

    /**
     * Sizing the array with _valueSet() triggers initialization before valueSet is read directly.
     * Returning a copy protects the shared set.
     */
    public static WorkInProgressState[] getWorkInProgressStateSet() {
        WorkInProgressState[] set = new WorkInProgressState[_valueSet().length];
        System.arraycopy(valueSet, 0, set, 0, valueSet.length);
        return set;
    }

    public EnumeratedType[] getValueSet() {
        return getWorkInProgressStateSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    /**
     * The map is created on the first call. Each locale's set is built once and then served from
     * the map.
     */
    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType[] localeSet = null;
        if (localeSets == null) {
            localeSets = new Hashtable();
        } else {
            localeSet = (EnumeratedType[]) localeSets.get(locale);
        }
        if (localeSet == null) {
            try {
                localeSet = initializeLocaleSet(locale);
            } catch (Throwable ex) {
            }
            localeSets.put(locale, localeSet);
        }
        return localeSet;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        Class enumClass = WorkInProgressState.class;
        Class[] parameterTypes = {Integer.TYPE};
        Method factory = enumClass.getMethod("newWorkInProgressState", parameterTypes);
        String bundleName = "wt.vc.wip.WorkInProgressStateRB";
        return instantiateSet(factory, bundleName, locale);
    }
}
