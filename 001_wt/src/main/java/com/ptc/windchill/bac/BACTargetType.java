/*
 * Defines the two ways a BAC target can take deliveries as an enumerated type whose values are
 * built from the BACTargetTypeRB bundle, not declared in code. The shared value set is built
 * lazily once, under a class lock, by calling newBACTargetType reflectively for each entry. The
 * public constants are looked up in that set while the class initializes, and per-locale sets are
 * built the same way on demand and cached.
 */
package com.ptc.windchill.bac;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * How a target system of BAC deliveries takes them: kept the same as this system (SYNCHRONIZED) or
 * taking only what is sent (SELECTIVEMODE).
 */
public class BACTargetType extends EnumeratedType {

    static final long serialVersionUID = 1L;
    /**
     * Names the bundle class that holds the values; initializeLocaleSet passes it to
     * instantiateSet.
     */
    static final String CLASS_RESOURCE = "com.ptc.windchill.bac.BACTargetTypeRB";
    static Hashtable localeSets;
    /**
     * Sits above the constants: static fields initialize in textual order, so an explicit null
     * placed after them would wipe the set their lookups had built.
     */
    private static volatile EnumeratedType valueSet[] = null;

    public static final BACTargetType SYNCHRONIZED = toBACTargetType("SYNCHRONIZED");
    public static final BACTargetType SELECTIVEMODE = toBACTargetType("SELECTIVEMODE");

    static EnumeratedType[] _valueSet() {
        // Double-checked: the field is volatile, so an unlocked read sees a fully built array, and
        // the lock is taken only while it is still null.
        if (valueSet == null)
            synchronized (BACTargetType.class) {
                try {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch (Throwable exc) {
                    throw new ExceptionInInitializerError(exc);
                }
            }
        return valueSet;
    }

    /**
     * initializeLocaleSet finds this by name with a single int parameter, so its name and
     * signature must stay as they are.
     */
    public static BACTargetType newBACTargetType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new BACTargetType();
    }

    public static BACTargetType toBACTargetType(String value) throws WTInvalidParameterException {
        return (BACTargetType) toEnumeratedType(value, _valueSet());
    }

    public static BACTargetType[] getBACTargetTypeSet() {
        BACTargetType results[] = new BACTargetType[_valueSet().length];
        System.arraycopy(valueSet, 0, results, 0, valueSet.length);
        return results;
    }

    public EnumeratedType[] getValueSet() {
        return getBACTargetTypeSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType localSet[] = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            localSet = (EnumeratedType[]) localeSets.get(locale);
        if (localSet == null) {
            try {
                localSet = initializeLocaleSet(locale);
            }
            catch (Throwable ignore) {
            }
            localeSets.put(locale, localSet);
        }
        return localSet;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        return instantiateSet(BACTargetType.class.getMethod("newBACTargetType", new Class[] { Integer.TYPE }),
                CLASS_RESOURCE, locale);
    }
}
