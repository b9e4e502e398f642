/*
 * Supplies the value set of an enumerated type whose entries come from the resource bundle named
 * in CLASS_RESOURCE. _valueSet builds the locale-independent set once, on first use, by reflecting
 * on newOperationAllocationType(int) and passing that factory, the bundle name and a null locale
 * to instantiateSet. Lookup by string, the default value and the public array all read this cached
 * set. Locale-specific sets are built on demand by getLocaleSet and kept in the shared localeSets
 * table.
 */
package wt.part;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _OperationAllocationType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Computed by constructing a throwaway OperationAllocationType, so class initialization runs
     * that constructor once.
     */
    static final String CLASSNAME = new OperationAllocationType().getClass().getName();

    static final String CLASS_RESOURCE = "wt.part.OperationAllocationTypeRB";
    static Hashtable localeSets;

    /**
     * Being volatile lets the unsynchronized null check in _valueSet see an array fully assigned
     * by another thread.
     */
    private static volatile EnumeratedType[] valueSet = null;

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (_OperationAllocationType.class) {
                try {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                } catch (Throwable t) {
                    // Any failure becomes an Error, and valueSet stays null, so a later call
                    // retries the build.
                    throw new ExceptionInInitializerError(t);
                }
            }
        }
        return valueSet;
    }

    public static OperationAllocationType newOperationAllocationType(int value)
                    throws java.lang.IllegalAccessException {
        // validateFriendship runs before construction, so a value it rejects produces no instance.
        validateFriendship(value);
        return new OperationAllocationType();
    }

    public static OperationAllocationType toOperationAllocationType(String aStr)
                    throws WTInvalidParameterException {
        return (OperationAllocationType) toEnumeratedType(aStr, _valueSet());
    }

    public static OperationAllocationType getOperationAllocationTypeDefault() {
        return (OperationAllocationType) defaultEnumeratedType(_valueSet());
    }

    public static OperationAllocationType[] getOperationAllocationTypeSet() {
        // Copies into a new OperationAllocationType array so the cast below succeeds and callers
        // never hold the cached array itself.
        EnumeratedType[] ta = new OperationAllocationType[_valueSet().length];
        System.arraycopy(_valueSet(), 0, ta, 0, ta.length);
        return (OperationAllocationType[]) ta;
    }

    public EnumeratedType[] getValueSet() {
        return getOperationAllocationTypeSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale aLocale) {

        EnumeratedType[] localeSet = null;
        // On the first call the table is only created and the lookup is skipped; later calls check
        // the table before building.
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            localeSet = (EnumeratedType[]) localeSets.get(aLocale);
        if (localeSet == null) {
            try {
                localeSet = initializeLocaleSet(aLocale);
            } catch (Throwable t) {
            }
            localeSets.put(aLocale, localeSet);
        }
        return localeSet;
    }

    static EnumeratedType[] initializeLocaleSet(Locale aLocale) throws Throwable {
        return instantiateSet(
                OperationAllocationType.class.getMethod("newOperationAllocationType",
                                new Class[] { Integer.TYPE }), CLASS_RESOURCE, aLocale);
    }

}
