/*
 * Supplies the value set of the WfTemplateCategory enumerated type, built from the
 * WfTemplateCategoryRB resource bundle through a reflective call to the int-argument factory
 * method. The default set (null locale) is built once, on first use, and shared by key lookup, the
 * default value and the set accessors. Sets for other locales are built on request and cached per
 * locale.
 */
package wt.workflow.definer;

import wt.fc.EnumeratedType;

/**
 * Enumerated-type base of WfTemplateCategory, backed by the WfTemplateCategoryRB resource bundle.
 */

public abstract class _WfTemplateCategory extends wt.fc.EnumeratedType {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.definer.definerResource";
    static final String CLASSNAME = new WfTemplateCategory().getClass().getName();

    static final String CLASS_RESOURCE =
            "wt.workflow.definer.WfTemplateCategoryRB";

    /**
     * Cache of value sets keyed by locale, created on the first getLocaleSet call.
     */
    static java.util.Hashtable localeSets;

    /**
     * Declared volatile so that the double-checked initialization in _valueSet publishes a fully
     * built array to other threads.
     */
    private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (_WfTemplateCategory.class) {
                try {
                    // Rechecked inside the lock because another thread may have built the set
                    // while this one waited; any failure is rethrown as
                    // ExceptionInInitializerError.
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                } catch (Throwable ex) {
                    throw new ExceptionInInitializerError(ex);
                }
            }
        }
        return valueSet;
    }

    public static WfTemplateCategory newWfTemplateCategory(int friend)
            throws IllegalAccessException {
        // An instance is created only after validateFriendship returns without throwing.
        validateFriendship(friend);
        return new WfTemplateCategory();
    }

    public static WfTemplateCategory toWfTemplateCategory(String key)
            throws wt.util.WTInvalidParameterException {
        return (WfTemplateCategory) toEnumeratedType(key, _valueSet());
    }

    public static WfTemplateCategory getWfTemplateCategoryDefault() {
        return (WfTemplateCategory) defaultEnumeratedType(_valueSet());
    }

    public static WfTemplateCategory[] getWfTemplateCategorySet() {
        // Returns a copy so callers cannot alter the shared array; calling _valueSet first
        // guarantees that valueSet is built before it is copied.
        WfTemplateCategory[] result = new WfTemplateCategory[_valueSet().length];
        System.arraycopy(valueSet, 0, result, 0, valueSet.length);
        return result;
    }

    public EnumeratedType[] getValueSet() {
        return getWfTemplateCategorySet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(java.util.Locale locale) {
        EnumeratedType[] localeSet = null;
        if (localeSets == null)
            localeSets = new java.util.Hashtable();
        else
            localeSet = (EnumeratedType[]) localeSets.get(locale);
        // A locale not yet cached is built and stored; a build failure is swallowed, which leaves
        // localeSet null.
        if (localeSet == null) {
            try {
                localeSet = initializeLocaleSet(locale);
            } catch (Throwable ex) {
                ;
            }
            localeSets.put(locale, localeSet);
        }

        return localeSet;
    }

    static EnumeratedType[] initializeLocaleSet(java.util.Locale locale)
            throws Throwable {
        // Factory method argument types
        Class[] types = {Integer.TYPE};
        // Looks up newWfTemplateCategory(int) by reflection so that instantiateSet can call it to
        // create the values.
        return instantiateSet(WfTemplateCategory.class.getMethod("newWfTemplateCategory", types), CLASS_RESOURCE, locale);
    }
}
