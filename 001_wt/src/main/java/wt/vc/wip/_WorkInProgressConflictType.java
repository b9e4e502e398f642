/*
 * Builds and caches the shared set of WorkInProgressConflictType values, and answers lookups
 * against it. _valueSet builds the base set once, with a null locale, through initializeLocaleSet.
 * That method finds the static factory newWorkInProgressConflictType by reflection and passes it,
 * with the resource bundle name, to instantiateSet. The string lookup, the default and the copied
 * array all read from that one set, while getLocaleSet keeps a separate per-locale cache in
 * localeSets.
 */
package wt.vc.wip;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WorkInProgressConflictType extends ConflictType {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.wip.wipResource";
    static final String CLASSNAME = new WorkInProgressConflictType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.vc.wip.WorkInProgressConflictTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType[] valueSet;

    /**
     * Double-checked lazy initialization: the volatile field lets readers skip the lock once it is
     * set, and the second null check inside the lock stops two threads from both building the set.
     * Any failure, including reflective checked exceptions, surfaces as
     * ExceptionInInitializerError.
     */
    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (_WorkInProgressConflictType.class) {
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
     * initializeLocaleSet looks up this factory reflectively, so its name and single int parameter
     * must stay as they are. byPermission is checked by validateFriendship before any instance is
     * created.
     */
    public static WorkInProgressConflictType newWorkInProgressConflictType(int byPermission)
            throws IllegalAccessException {
        validateFriendship(byPermission);
        return new WorkInProgressConflictType();
    }

    public static WorkInProgressConflictType toWorkInProgressConflictType(String value)
            throws WTInvalidParameterException {
        return (WorkInProgressConflictType) toEnumeratedType(value, _valueSet());
    }

    public static WorkInProgressConflictType getWorkInProgressConflictTypeDefault() {
        return (WorkInProgressConflictType) defaultEnumeratedType(_valueSet());
    }

    /**
     * Calling _valueSet() in the length expression makes sure valueSet is populated before
     * arraycopy reads the field directly. The caller gets a copy, so it cannot alter the shared
     * array.
     */
    public static WorkInProgressConflictType[] getWorkInProgressConflictTypeSet() {
        WorkInProgressConflictType[] set = new WorkInProgressConflictType[_valueSet().length];
        System.arraycopy(valueSet, 0, set, 0, valueSet.length);
        return set;
    }

    public EnumeratedType[] getValueSet() {
        return getWorkInProgressConflictTypeSet();
    }

    /**
     * Unlike getValueSet, this hands back the shared array itself, so callers must not modify it.
     */
    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    /**
     * The first call only creates the map. Later calls look the locale up and, on a miss, build
     * that locale's set and store it.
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
        Class enumClass = WorkInProgressConflictType.class;
        Class[] parameterTypes = {Integer.TYPE};
        Method factory = enumClass.getMethod("newWorkInProgressConflictType", parameterTypes);
        String bundleName = "wt.vc.wip.WorkInProgressConflictTypeRB";
        return instantiateSet(factory, bundleName, locale);
    }
}
