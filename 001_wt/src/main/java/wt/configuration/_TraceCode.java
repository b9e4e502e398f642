/*
 * Supplies the enumerated values of TraceCode, built from the TraceCodeRB bundle by reflectively
 * calling newTraceCode for each entry. The unlocalized set is built once, under a class lock with
 * double-checked locking on a volatile field. Per-locale sets are cached in a Hashtable keyed by
 * locale. toTraceCode and getTraceCodeDefault search the shared set, and getTraceCodeSet hands out
 * a copy so callers cannot change the shared array.
 */
package wt.configuration;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * Enumerated type whose values are built from the CLASS_RESOURCE bundle through newTraceCode.
 */
public abstract class _TraceCode extends wt.fc.EnumeratedType {
    static final long serialVersionUID = 1;
    /**
     * Creates an TraceCode instance during class initialisation just to obtain the class
     * name.
     */
    static final String CLASSNAME = new TraceCode().getClass().getName();
    static final String RESOURCE = "wt.configuration.configurationResource";
    static final String CLASS_RESOURCE = "wt.configuration.TraceCodeRB";

    static Hashtable localeSets;
    /**
     * volatile, so a thread that sees a non-null value also sees the fully built array.
     */
    private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (_TraceCode.class) {
                try {
                    // Checked again inside the lock because another thread may have built the set
                    // while this one waited.
                    if (valueSet == null) {
                        valueSet = initializeLocaleSet(null);
                    }
                } catch (Throwable e) {
                    // Any failure while building the set surfaces as an
                    // ExceptionInInitializerError.
                    throw new ExceptionInInitializerError(e);
                }
            }
        }
        return valueSet;
    }

    public static TraceCode newTraceCode(int ordinal) throws IllegalAccessException {
        validateFriendship(ordinal);
        return new TraceCode();
    }

    public static TraceCode toTraceCode(String value) throws WTInvalidParameterException {
        return (TraceCode) wt.fc.EnumeratedType.toEnumeratedType(value, TraceCode._valueSet());
    }

    public static TraceCode getTraceCodeDefault() {
        return (TraceCode) defaultEnumeratedType(_valueSet());
    }

    public static TraceCode[] getTraceCodeSet() {
        TraceCode[] set = new TraceCode[_valueSet().length];
        // _valueSet() was already called in the line above, so valueSet is built before arraycopy
        // reads it.
        java.lang.System.arraycopy(valueSet, 0, set, 0, valueSet.length);
        return set;
    }

    public EnumeratedType[] getValueSet() {
        return getTraceCodeSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType[] localeSet = null;
        // The first call only creates the cache, so there is nothing yet to look up.
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            localeSet = (EnumeratedType[]) localeSets.get(locale);
        if (localeSet == null) {
            try {
                localeSet = initializeLocaleSet(locale);
            } catch (Throwable ex) {
            }
            localeSets.put(locale, localeSet);
        }
        return localeSet;
    }

    /**
     * Builds the set reflectively by calling newTraceCode(int) for each entry in the resource
     * bundle.
     */
    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        // Passing a null locale builds the unlocalized set used by _valueSet().
        return instantiateSet(TraceCode.class.getMethod("newTraceCode", new Class[] { Integer.TYPE }),
                CLASS_RESOURCE, locale);
    }

}
