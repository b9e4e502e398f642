/*
 * Builds the sharing conflict types as an enumerated set from the entries of
 * SharingConflictTypeRB. The static initializer builds the default value set through the
 * reflective factory newSharingConflictType, then resolves PROJECT_SHARE_DELETE by its key in that
 * set, so valueSet must be filled first. Sets for other locales are built on demand and cached in
 * localeSets.
 */
package wt.inf.sharing;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * The conflicts of shared objects (e.g. deleting an object that is shared to a project); the
 * values come from SharingConflictTypeRB.
 */
public class SharingConflictType extends ConflictType {

    static final long serialVersionUID = 1;
    private static final String CLASS_RESOURCE = "wt.inf.sharing.SharingConflictTypeRB";

    private static final EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    /** An object shared to a project is deleted. */
    public static final SharingConflictType PROJECT_SHARE_DELETE;

    static {
        try {
            // Any failure here stops class loading with ExceptionInInitializerError, since the
            // constant below and toSharingConflictType both read valueSet.
            valueSet = initializeLocaleSet(null);
        } catch (Throwable throwable) {
            throw new ExceptionInInitializerError(throwable);
        }
        PROJECT_SHARE_DELETE = toSharingConflictType("PROJECT_SHARE_DELETE");
    }

    protected SharingConflictType() {
    }

    public static SharingConflictType newSharingConflictType(int friendship) throws IllegalAccessException {
        ConflictType.validateFriendship(friendship);
        return new SharingConflictType();
    }

    public static SharingConflictType toSharingConflictType(String valStr) throws WTInvalidParameterException {
        return (SharingConflictType) toEnumeratedType(valStr, valueSet);
    }

    public EnumeratedType[] getValueSet() {
        // Returns a copy of the array so callers cannot replace entries; valueSet() returns the
        // array itself.
        return valueSet.clone();
    }

    protected EnumeratedType[] valueSet() {
        return valueSet;
    }

    protected EnumeratedType[] getLocaleSet(Locale aLocale) {
        if (localeSets == null)
            localeSets = new Hashtable();
        EnumeratedType[] resultSet = (EnumeratedType[]) localeSets.get(aLocale);
        // A set built for a locale is cached; if building fails, the default set is returned and
        // nothing is cached, so the next call for that locale tries again.
        if (resultSet == null) {
            try {
                resultSet = initializeLocaleSet(aLocale);
                localeSets.put(aLocale, resultSet);
            } catch (Throwable throwable) {
                return valueSet;
            }
        }
        return resultSet;
    }

    private static EnumeratedType[] initializeLocaleSet(Locale aLocale) throws Throwable {
        // The factory is found by reflection as a method taking one int, which matches
        // newSharingConflictType(int).
        return instantiateSet(SharingConflictType.class.getMethod("newSharingConflictType", new Class[] { Integer.TYPE }),
                CLASS_RESOURCE, aLocale);
    }
}
