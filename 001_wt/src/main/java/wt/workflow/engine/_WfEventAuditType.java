/*
 * Backs the WfEventAuditType enumerated type, which _WfEventAudit uses to restore its eventType
 * field. The canonical value set is built once on first use, and each per-locale set is built and
 * cached on first use, by instantiateSet with the reflected factory newWfEventAuditType and the
 * WfEventAuditTypeRB bundle name. Every static lookup starts from _valueSet().
 */
package wt.workflow.engine;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfEventAuditType extends EnumeratedType {
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.workflow.engine.engineResource";
    static final String CLASSNAME = new WfEventAuditType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.engine.WfEventAuditTypeRB";
    static Hashtable localeSets;
    /**
     * Volatile, so that the array assigned inside the lock is visible to threads that read it
     * without locking.
     */
    private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet() {

        // The unlocked check keeps calls after initialization cheap. The check repeated under the
        // class lock ensures that only one thread builds the set.
        if (valueSet == null) {
            synchronized (_WfEventAuditType.class) {
                try {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch (Throwable throwable) {
                    // Any failure from reflection or from building the set is wrapped in an
                    // ExceptionInInitializerError instead of being returned as null.
                    throw new ExceptionInInitializerError(throwable);
                }
            }
        }
        return valueSet;
    }

    public static WfEventAuditType newWfEventAuditType(int i) throws IllegalAccessException {
        validateFriendship(i);
        return new WfEventAuditType();
    }

    public static WfEventAuditType toWfEventAuditType(String s) throws WTInvalidParameterException {
        return (WfEventAuditType)toEnumeratedType(s, _valueSet());
    }

    public static WfEventAuditType getWfEventAuditTypeDefault() {
        return (WfEventAuditType)defaultEnumeratedType(_valueSet());
    }

    public static WfEventAuditType [] getWfEventAuditTypeSet() {
        // Calling _valueSet() inside the length expression guarantees that valueSet is initialized
        // before arraycopy reads it. The caller gets a separate array, so the cached set cannot be
        // altered through it.
        WfEventAuditType[] s = new WfEventAuditType[_valueSet().length];
        System.arraycopy(valueSet, 0, s, 0, valueSet.length);
        return s;
    }


    public EnumeratedType [] getValueSet() {
        return getWfEventAuditTypeSet();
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
       // A null locale yields the canonical set. getMethod fails if the int-parameter factory no
       // longer exists under this name.
       return instantiateSet(WfEventAuditType.class.getMethod(
                   "newWfEventAuditType",
                   new Class[] {Integer.TYPE}),
               CLASS_RESOURCE, locale);
    }
}
