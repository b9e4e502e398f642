/*
 * An enumerated type with one value, OBJECT_IN_WORKSPACE, whose instances are built by reflection
 * through newEPMConflictType from the EPMConflictTypeRB bundle. The static block loads the default
 * value set first and only then looks up the constant, since toEPMConflictType searches valueSet.
 * Locale-specific sets are built on first request and cached per locale.
 */
package wt.epm.util;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * The conflicts of CAD documents (e.g. an object that is in a workspace); the values come from EPMConflictTypeRB.
 */
public class EPMConflictType extends ConflictType {

    static final long serialVersionUID = 1;
    private static final String CLASS_RESOURCE = "wt.epm.util.EPMConflictTypeRB";

    private static final EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    public static final EPMConflictType OBJECT_IN_WORKSPACE;

    static {
        try {
            // Any failure becomes an ExceptionInInitializerError, so the class fails to load
            // rather than running with no value set.
            valueSet = initializeLocaleSet(null);
        } catch (Throwable throwable) {
            throw new ExceptionInInitializerError(throwable);
        }
        OBJECT_IN_WORKSPACE = toEPMConflictType("OBJECT_IN_WORKSPACE");
    }

    protected EPMConflictType() {
    }

    public static EPMConflictType newEPMConflictType(int friendship) throws IllegalAccessException {
        // Only callers that pass the friendship check get an instance; otherwise the declared
        // IllegalAccessException applies.
        ConflictType.validateFriendship(friendship);
        return new EPMConflictType();
    }

    public static EPMConflictType toEPMConflictType(String valStr) throws WTInvalidParameterException {
        return (EPMConflictType) toEnumeratedType(valStr, valueSet);
    }

    public EnumeratedType[] getValueSet() {
        // A copy, so callers cannot replace entries in the shared array.
        return valueSet.clone();
    }

    protected EnumeratedType[] valueSet() {
        return valueSet;
    }

    protected EnumeratedType[] getLocaleSet(Locale aLocale) {
        if (localeSets == null)
            localeSets = new Hashtable();
        EnumeratedType[] resultSet = (EnumeratedType[]) localeSets.get(aLocale);
        if (resultSet == null) {
            try {
                resultSet = initializeLocaleSet(aLocale);
                localeSets.put(aLocale, resultSet);
            } catch (Throwable throwable) {
                // On failure the default set is returned and nothing is cached, so the next call
                // for that locale tries again.
                return valueSet;
            }
        }
        return resultSet;
    }

    private static EnumeratedType[] initializeLocaleSet(Locale aLocale) throws Throwable {
        // instantiateSet finds the factory by its single int parameter and builds one value per
        // bundle entry.
        return instantiateSet(EPMConflictType.class.getMethod("newEPMConflictType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, aLocale);
    }
}
