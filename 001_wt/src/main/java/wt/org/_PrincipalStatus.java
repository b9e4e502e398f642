package wt.org;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

@SuppressWarnings({"cast", "rawtypes", "serial", "unchecked"})
public abstract class _PrincipalStatus
        extends EnumeratedType {
    /**
     * @serial
     */
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.org.orgResource";
    // CLASSNAME is taken from a live instance's runtime class rather than from a class literal.
    static final String CLASSNAME = ((Object) new PrincipalStatus()).getClass().getName();
    // The resource bundle that displays the proper names in the UI.
    static final String CLASS_RESOURCE = "wt.org.PrincipalStatusRB";
    static Hashtable localeSets;
    // volatile together with the second null check under the class lock in _valueSet means the set
    // is built once and published fully to other threads.
    private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (_PrincipalStatus.class) {
                try {
                    if (valueSet == null) {
                        valueSet = initializeLocaleSet(null);
                    }
                } catch (Throwable t) {
                    // Any failure while building the set, including reflection errors, surfaces as
                    // ExceptionInInitializerError.
                    throw new ExceptionInInitializerError(t);
                }
            }
        }
        return valueSet;
    }

    /**
     * Creates a new PrincipalStatus instance. It is used reflectively when
     * the value set is instantiated; validateFriendship restricts who may
     * create new instances.
     **/
    public static PrincipalStatus newPrincipalStatus(int key)
            throws IllegalAccessException {
        validateFriendship(key);
        return new PrincipalStatus();
    }

    /**
     * Returns the PrincipalStatus value associated with
     * the String parameter.
     * @param name a String that represents a valid PrincipalStatus value,
     * either as an internal name or a display name.
     * @exception WTInvalidParameterException if the String parameter does
     * not represent a valid PrincipalStatus value.
     **/
    public static PrincipalStatus toPrincipalStatus(String name)
            throws WTInvalidParameterException {
        return (PrincipalStatus) toEnumeratedType(name, _valueSet());
    }

    /**
     * Returns the default PrincipalStatus value.
     **/
    public static PrincipalStatus getPrincipalStatusDefault() {
        return (PrincipalStatus) (defaultEnumeratedType(_valueSet()));
    }

    /**
     * Returns a copy of all PrincipalStatus values. Modifying the array
     * does not affect the value set.
     **/
    public static PrincipalStatus[] getPrincipalStatusSet() {
        PrincipalStatus[] theValues = new PrincipalStatus[_valueSet().length];
        // valueSet is non-null here because _valueSet() on the line above has already filled it.
        System.arraycopy(valueSet, 0, theValues, 0, valueSet.length);
        return theValues;
    }

    public EnumeratedType[] getValueSet() {
        return getPrincipalStatusSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    /**
     * Returns the value set for the given locale, caching it per locale.
     **/
    protected EnumeratedType[] getLocaleSet(java.util.Locale theLocale) {
        // Locale sets are cached per Locale and built on first request.
        EnumeratedType[] locSet = null;
        if (localeSets == null) {
            localeSets =
                    new Hashtable();
        } else {
            locSet =
                    (EnumeratedType[]) localeSets.get(theLocale);
        }
        if (locSet == null) {
            try {
                locSet = initializeLocaleSet(theLocale);
            } catch (Throwable t) {
            }
            localeSets.put(theLocale, locSet);
        }
        return locSet;
    }

    static EnumeratedType[] initializeLocaleSet(java.util.Locale theLocale)
            throws Throwable {
        // The set is built reflectively through newPrincipalStatus(int), using the
        // PrincipalStatusRB bundle. A null locale gives the default set that _valueSet caches.
        return (EnumeratedType[]) (instantiateSet((PrincipalStatus.class.getMethod("newPrincipalStatus", new Class[]{
        int.class
        })), CLASS_RESOURCE, theLocale));
    }

}
