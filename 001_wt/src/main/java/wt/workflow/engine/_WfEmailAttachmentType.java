/*
 * Backs the WfEmailAttachmentType enumerated type. It builds the canonical value set lazily and
 * caches it, and it builds and caches one set per locale in the same way. Each set comes from
 * handing the reflected factory newWfEmailAttachmentType and the resource bundle name to
 * instantiateSet. String lookup, the default value and the public set copy all go through
 * _valueSet(), so whichever of them is called first triggers initialization.
 */
package wt.workflow.engine;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfEmailAttachmentType extends EnumeratedType {
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.workflow.engine.engineResource";
    static final String CLASSNAME = new WfEmailAttachmentType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.engine.WfEmailAttachmentTypeRB";
    static Hashtable localeSets;
    /**
     * This field holds the value set for the null locale. It is volatile so that threads skipping
     * the lock still see the fully built array that was published inside it.
     */
    private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet() {

        // This is double-checked locking. The outer test avoids locking once the set exists, and
        // the inner test stops a thread that waited on the lock from building the set a second
        // time.
        if (valueSet == null) {
            synchronized (_WfEmailAttachmentType.class) {
                try {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch (Throwable throwable) {
                    throw new ExceptionInInitializerError(throwable);
                }
            }
        }
        return valueSet;
    }

    public static WfEmailAttachmentType newWfEmailAttachmentType(int i) throws IllegalAccessException {
        validateFriendship(i);
        return new WfEmailAttachmentType();
    }

    public static WfEmailAttachmentType toWfEmailAttachmentType(String s) throws WTInvalidParameterException {
        return (WfEmailAttachmentType)toEnumeratedType(s, _valueSet());
    }

    public static WfEmailAttachmentType getWfEmailAttachmentTypeDefault() {
        return (WfEmailAttachmentType)defaultEnumeratedType(_valueSet());
    }

    public static WfEmailAttachmentType [] getWfEmailAttachmentTypeSet() {
        // _valueSet() runs while the array is being sized, before arraycopy reads the field, so
        // valueSet is already set when it is copied. Callers receive a copy and cannot change the
        // cached set.
        WfEmailAttachmentType[] s = new WfEmailAttachmentType[_valueSet().length];
        System.arraycopy(valueSet, 0, s, 0, valueSet.length);
        return s;
    }


    public EnumeratedType [] getValueSet() {
        return getWfEmailAttachmentTypeSet();
    }

    protected EnumeratedType [] valueSet() {
        return _valueSet();
    }

    protected EnumeratedType [] getLocaleSet(Locale locale) {
        EnumeratedType[] matchedLocaleSet = null;
        if (localeSets == null) {
            localeSets = new Hashtable();
        } else {
            matchedLocaleSet = (EnumeratedType[])(EnumeratedType[])localeSets.get(locale);
        }
        if (matchedLocaleSet == null) {
            try {
                matchedLocaleSet = initializeLocaleSet(locale);
            }
            catch (Throwable throwable) { }
            localeSets.put(locale, matchedLocaleSet);
        }
        return matchedLocaleSet;
    }

    static EnumeratedType [] initializeLocaleSet(Locale locale) throws Throwable {
       // Finds the public static int-taking factory by reflection and passes it on with the
       // resource bundle name and the locale. getMethod throws NoSuchMethodException if the
       // factory is renamed.
       return instantiateSet(WfEmailAttachmentType.class.getMethod(
                   "newWfEmailAttachmentType",
                   new Class[] {Integer.TYPE}),
               CLASS_RESOURCE, locale);
    }
}
