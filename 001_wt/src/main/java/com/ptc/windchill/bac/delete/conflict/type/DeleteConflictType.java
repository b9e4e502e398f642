/*
 * Defines four delete conflict types as enumerated values, whose keys, displays and order come
 * from the bundle named by CLASS_RESOURCE. The default value set is built lazily, once, with a
 * null locale, through newDeleteConflictType, which instantiateSet calls by reflection. Per-locale
 * sets are built on demand and cached in localeSets. A display text is what conflict elements and
 * the delete report show.
 */
package com.ptc.windchill.bac.delete.conflict.type;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * Enumerates the conflicts a BAC delete can meet.
 */
public class DeleteConflictType extends ConflictType {

    static final long serialVersionUID = 1L;
    static final String CLASS_RESOURCE = "com.ptc.windchill.bac.delete.conflict.type.DeleteConflictTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[] = null;

    /**
     * These constants are resolved during class initialization, which builds the value set first.
     * An unknown name or a failed build surfaces as ExceptionInInitializerError.
     */
    public static final DeleteConflictType UNABLE_TO_DELETE_PREFERENCE = toDeleteConflictType("UNABLE_TO_DELETE_PREFERENCE");
    public static final DeleteConflictType WFPROCESS_TEMPLATE_NON_LATEST = toDeleteConflictType("WFPROCESS_TEMPLATE_NON_LATEST");
    public static final DeleteConflictType WFPROCESS_TEMPLATE_IN_USE = toDeleteConflictType("WFPROCESS_TEMPLATE_IN_USE");
    public static final DeleteConflictType WFPROCESS_TEMPLATE_CHECKED_OUT = toDeleteConflictType("WFPROCESS_TEMPLATE_CHECKED_OUT");
    static EnumeratedType[] _valueSet() {
        // Double-checked locking on the volatile field builds the set once across threads.
        if (valueSet == null)
            synchronized (DeleteConflictType.class) {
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
     * initializeLocaleSet finds this method by name and int parameter, so its signature must stay
     * as it is.
     */
    public static DeleteConflictType newDeleteConflictType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new DeleteConflictType();
    }

    public static DeleteConflictType toDeleteConflictType(String value) throws WTInvalidParameterException {
        return (DeleteConflictType) toEnumeratedType(value, _valueSet());
    }

    public static DeleteConflictType[] getDeleteConflictTypeSet() {
        // Reads valueSet directly only after _valueSet() has filled it. Callers get their own
        // copy.
        DeleteConflictType results[] = new DeleteConflictType[_valueSet().length];
        System.arraycopy(valueSet, 0, results, 0, valueSet.length);
        return results;
    }

    public EnumeratedType[] getValueSet() {
        return getDeleteConflictTypeSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType localSet[] = null;
        // The first call creates the cache. Later calls look the locale up before building a set
        // for it.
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

    /**
     * A null locale builds the default set used by _valueSet. Any other locale builds a localized
     * set for getLocaleSet.
     */
    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        return instantiateSet(DeleteConflictType.class.getMethod("newDeleteConflictType", new Class[] { Integer.TYPE }),
                CLASS_RESOURCE, locale);
    }
}
