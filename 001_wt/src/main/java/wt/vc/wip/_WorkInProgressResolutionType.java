/*
 * Builds and caches the shared set of WorkInProgressResolutionType values, and answers lookups
 * against it. The base set is built once, with a null locale: initializeLocaleSet finds the static
 * factory newWorkInProgressResolutionType by reflection and hands it, with the bundle name, to
 * instantiateSet. The string lookup, the default and the public copy all come from that cached
 * array, while locale-specific sets are cached separately in localeSets by getLocaleSet.
 */
package wt.vc.wip;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WorkInProgressResolutionType extends ResolutionType {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.wip.wipResource";
    static final String CLASSNAME = new WorkInProgressResolutionType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.vc.wip.WorkInProgressResolutionTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType[] valueSet;

    /**
     * The volatile field plus a second null check under the class lock means the set is built at
     * most once even when several threads race on the first call. Any throwable from building it
     * is wrapped in ExceptionInInitializerError.
     */
    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (_WorkInProgressResolutionType.class) {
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
     * This is the factory that initializeLocaleSet finds by reflection; renaming it or changing
     * its int parameter makes getMethod throw NoSuchMethodException. validateFriendship runs
     * before construction.
     */
    public static WorkInProgressResolutionType newWorkInProgressResolutionType(int byPermission)
            throws IllegalAccessException {
        validateFriendship(byPermission);
        return new WorkInProgressResolutionType();
    }

    public static WorkInProgressResolutionType toWorkInProgressResolutionType(String value)
            throws WTInvalidParameterException {
        return (WorkInProgressResolutionType) toEnumeratedType(value, _valueSet());
    }

    public static WorkInProgressResolutionType getWorkInProgressResolutionTypeDefault() {
        return (WorkInProgressResolutionType) defaultEnumeratedType(_valueSet());
    }

    /**
     * The array is sized from _valueSet(), which forces initialization, so the later direct reads
     * of valueSet see a non-null array. The copy keeps the cached set unchangeable by callers.
     */
    public static WorkInProgressResolutionType[] getWorkInProgressResolutionTypeSet() {
        WorkInProgressResolutionType[] set = new WorkInProgressResolutionType[_valueSet().length];
        System.arraycopy(valueSet, 0, set, 0, valueSet.length);
        return set;
    }

    public EnumeratedType[] getValueSet() {
        return getWorkInProgressResolutionTypeSet();
    }

    /**
     * Returns the shared cached array rather than a copy, for use by the base class.
     */
    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    /**
     * On a cache miss the set for this locale is built through the same reflective factory and
     * stored under the locale key.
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
        Class enumClass = WorkInProgressResolutionType.class;
        Class[] parameterTypes = {Integer.TYPE};
        Method factory = enumClass.getMethod("newWorkInProgressResolutionType", parameterTypes);
        String bundleName = "wt.vc.wip.WorkInProgressResolutionTypeRB";
        return instantiateSet(factory, bundleName, locale);
    }
}
