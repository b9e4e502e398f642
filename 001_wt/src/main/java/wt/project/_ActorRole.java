/*
 * Base of the ActorRole enumerated type. It builds the shared value set once, on first use, by
 * calling newActorRole through reflection against the ActorRoleRB bundle, and it caches sets for
 * other locales in a Hashtable. Lookup by key, the default value and the copied value array all go
 * through _valueSet.
 */
package wt.project;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _ActorRole extends EnumeratedType {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.project.projectResource";
    /**
     * Building an ActorRole instance here means the subclass is constructed during this class's
     * static initialization.
     */
    static final String CLASSNAME = (new ActorRole()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.project.ActorRoleRB";
    static Hashtable localeSets = null;

    /**
     * The field is volatile so the double-checked locking in _valueSet publishes a fully built
     * array to other threads.
     */
    private static volatile EnumeratedType valueSet[] = null;

    /**
     * Checked once without the lock and again inside it, so only one thread builds the set. Any
     * failure is rethrown as an ExceptionInInitializerError.
     */
    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
            synchronized (_ActorRole.class) {
                try {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                } catch (Throwable _t) {
                    throw new ExceptionInInitializerError(_t);
                }
            }
        return valueSet;
    }

    public static ActorRole newActorRole(int _index) throws IllegalAccessException {
        // validateFriendship guards creation. The index is not stored in the new object here.
        validateFriendship(_index);
        return new ActorRole();
    }

    public static ActorRole toActorRole(String _index) throws WTInvalidParameterException {
        return (ActorRole) toEnumeratedType(_index, _valueSet());
    }

    public static ActorRole getActorRoleDefault() {
        return (ActorRole) defaultEnumeratedType(_valueSet());
    }

    public static ActorRole[] getActorRoleSet() {
        // Calling _valueSet first ensures valueSet is built before arraycopy reads it. Callers get
        // a copy and cannot change the shared array.
        ActorRole _base[] = new ActorRole[_valueSet().length];
        System.arraycopy(valueSet, 0, _base, 0, valueSet.length);
        return _base;
    }

    public EnumeratedType[] getValueSet() {
        return getActorRoleSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    /**
     * On the first call, the map is created and the lookup is skipped. On later calls, a locale
     * with no cached set has it built and stored.
     */
    protected EnumeratedType[] getLocaleSet(Locale _locale) {
        EnumeratedType set[] = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            set = (EnumeratedType[]) localeSets.get(_locale);
        if (set == null) {
            try {
                set = initializeLocaleSet(_locale);
            } catch (Throwable _t) {
            }
            localeSets.put(_locale, set);
        }
        return set;
    }

    static EnumeratedType[] initializeLocaleSet(Locale _locale) throws Throwable {
        // A null locale gives the base set used by _valueSet.
        return instantiateSet(wt.project.ActorRole.class.getMethod("newActorRole", new Class[] { Integer.TYPE }), "wt.project.ActorRoleRB", _locale);
    }
}
