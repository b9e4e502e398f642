/*
 * Defines RETRY, FORCE and SKIP as values of an enumerated resolution type, whose keys, displays
 * and order come from the bundle named by CLASS_RESOURCE. The default value set is built lazily on
 * first use, with a null locale, through newDeleteResolution, which instantiateSet calls by
 * reflection. Per-locale sets are built on demand and cached in localeSets.
 */
package com.ptc.windchill.bac.delete.conflict.resolution;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * Enumerates the ways to resolve a BAC delete conflict: retry later, delete anyway (force) or leave the object (skip).
 */
public class DeleteResolution extends ResolutionType {

    static final long serialVersionUID = 1L;
    static final String CLASS_RESOURCE = "com.ptc.windchill.bac.delete.conflict.resolution.DeleteResolutionRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[] = null;

    /**
     * These constants call toDeleteResolution during class initialization, and that builds the
     * value set first. A failure there surfaces as ExceptionInInitializerError.
     */
    public static final DeleteResolution RETRY = toDeleteResolution("RETRY");
    public static final DeleteResolution FORCE = toDeleteResolution("FORCE");
    public static final DeleteResolution SKIP = toDeleteResolution("SKIP");
    static EnumeratedType[] _valueSet() {
        // Double-checked locking on the volatile field builds the set once, even when several
        // threads arrive together.
        if (valueSet == null)
            synchronized (DeleteResolution.class) {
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
     * initializeLocaleSet looks this method up by this exact name and int parameter, so renaming
     * it breaks every value lookup.
     */
    public static DeleteResolution newDeleteResolution(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new DeleteResolution();
    }

    public static DeleteResolution toDeleteResolution(String value) throws WTInvalidParameterException {
        return (DeleteResolution) toEnumeratedType(value, _valueSet());
    }

    public static DeleteResolution[] getDeleteResolutionSet() {
        DeleteResolution results[] = new DeleteResolution[_valueSet().length];
        // Reads valueSet directly only after _valueSet() has filled it. Callers get their own copy
        // of the array.
        System.arraycopy(valueSet, 0, results, 0, valueSet.length);
        return results;
    }

    public EnumeratedType[] getValueSet() {
        return getDeleteResolutionSet();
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

    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        return instantiateSet(DeleteResolution.class.getMethod("newDeleteResolution", new Class[] { Integer.TYPE }),
                CLASS_RESOURCE, locale);
    }
}
