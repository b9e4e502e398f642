/*
 * Enumerates the categories of administrative objects that BAC packages collect, as an enumerated
 * type built from CollectionCategoryRB. The value set is built lazily once under a class lock by
 * calling newCollectionCategory reflectively per entry, and each constant is looked up in it while
 * the class initializes. StandardBACService walks the whole set to find delete tracking delegates
 * and to write the system baseline's spec. It turns each comma-separated name of a package spec
 * back into a category with toCollectionCategory.
 */
package com.ptc.windchill.bac;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * The kind of administrative objects a BAC collection gathers (preferences, workflow process
 * templates, object initialization rules, profiles). Delete records are filed under one.
 */
public class CollectionCategory extends EnumeratedType {

    static final long serialVersionUID = 1L;
    static final String CLASS_RESOURCE = "com.ptc.windchill.bac.CollectionCategoryRB";
    static Hashtable localeSets;
    /**
     * Must stay above the four constants: static fields initialize in textual order, so this
     * explicit null would otherwise erase the set built by their lookups.
     */
    private static volatile EnumeratedType valueSet[] = null;

    public static final CollectionCategory PREFERENCE = toCollectionCategory("PREFERENCE");
    public static final CollectionCategory WFPROCESSTEMPLATE = toCollectionCategory("WFPROCESSTEMPLATE");
    public static final CollectionCategory OIR = toCollectionCategory("OIR");
    public static final CollectionCategory PROFILE = toCollectionCategory("PROFILE");

    static EnumeratedType[] _valueSet() {
        // Double-checked locking over the volatile field builds the set only once, even when
        // several threads make the first call together.
        if (valueSet == null)
            synchronized (CollectionCategory.class) {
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

    public static CollectionCategory newCollectionCategory(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new CollectionCategory();
    }

    /**
     * collect calls this on each trimmed name of a package spec to get the category whose delegate
     * it asks.
     */
    public static CollectionCategory toCollectionCategory(String value) throws WTInvalidParameterException {
        return (CollectionCategory) toEnumeratedType(value, _valueSet());
    }

    public static CollectionCategory[] getCollectionCategorySet() {
        // Calling _valueSet() first makes sure the field is built before arraycopy reads it
        // directly; callers get a fresh array and can change it without touching the shared set.
        CollectionCategory results[] = new CollectionCategory[_valueSet().length];
        System.arraycopy(valueSet, 0, results, 0, valueSet.length);
        return results;
    }

    public EnumeratedType[] getValueSet() {
        return getCollectionCategorySet();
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

    /**
     * The factory is found by name with one int parameter, so renaming newCollectionCategory or
     * changing its signature breaks the lookup.
     */
    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        return instantiateSet(CollectionCategory.class.getMethod("newCollectionCategory", new Class[] { Integer.TYPE }),
                CLASS_RESOURCE, locale);
    }
}
