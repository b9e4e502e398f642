/*
 * Supplies the static value-set machinery for the DataFlowDefectType enumeration. The
 * locale-independent set is built once, lazily, from the DataFlowDefectTypeRB resource by calling
 * the int factory reflectively. Per-locale sets are built on demand and cached in a table. Lookup
 * by string, the default value and the full set all read the shared locale-independent set.
 */
package wt.workflow.definer;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _DataFlowDefectType extends EnumeratedType {
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.workflow.definer.definerResource";
    static final String CLASSNAME = (new DataFlowDefectType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.definer.DataFlowDefectTypeRB";
    static Hashtable localeSets;
    /**
     * Volatile, so a thread that sees a non-null value in the double-checked initialization also
     * sees the fully built array.
     */
    private static volatile EnumeratedType[] valueSet;

    /**
     * Any failure while building the set is rethrown as ExceptionInInitializerError and leaves
     * valueSet null, so a later call tries again.
     */
    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (wt.workflow.definer._DataFlowDefectType.class) {
                try {
                    if (valueSet == null) {
                        valueSet = initializeLocaleSet(null);
                    }
                } catch (Throwable throwable) {
                    throw new ExceptionInInitializerError(throwable);
                }
            }
        }
        return valueSet;
    }

    /**
     * validateFriendship runs before construction, so an IllegalAccessException from it stops
     * creation; the int is used only by that check.
     */
    public static DataFlowDefectType newDataFlowDefectType(int intValue) throws IllegalAccessException {
        validateFriendship(intValue);
        return new DataFlowDefectType();
    }

    public static DataFlowDefectType toDataFlowDefectType(String stringValue) throws WTInvalidParameterException {
        return (DataFlowDefectType) toEnumeratedType(stringValue, _valueSet());
    }

    public static DataFlowDefectType getDataFlowDefectTypeDefault() {
        return (DataFlowDefectType) defaultEnumeratedType(_valueSet());
    }

    public static DataFlowDefectType[] getDataFlowDefectTypeSet() {
        // _valueSet() runs first, so valueSet is filled before it is read directly. Callers get a
        // copy, so changing it leaves the shared set intact.
        DataFlowDefectType types[] = new DataFlowDefectType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getDataFlowDefectTypeSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    /**
     * The first call only creates the cache. Later calls look up the locale and, on a miss, build
     * the set and store it.
     */
    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType types[] = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            types = (EnumeratedType[]) localeSets.get(locale);
        if (types == null) {
            try {
                types = initializeLocaleSet(locale);
            } catch (Throwable throwable) {}
            localeSets.put(locale, types);
        }
        return types;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        return instantiateSet(wt.workflow.definer.DataFlowDefectType.class.getMethod("newDataFlowDefectType", new Class[] {
                    Integer.TYPE
                }), "wt.workflow.definer.DataFlowDefectTypeRB", locale);
    }
}
