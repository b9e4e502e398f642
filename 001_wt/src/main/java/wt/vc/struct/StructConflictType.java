package wt.vc.struct;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * Enumerated conflict type whose allowed values come from the StructConflictTypeRB bundle through
 * reflection on newStructConflictType.
 */
public class StructConflictType extends ConflictType implements Serializable {
    /** RESOURCE string for looking up localized conflict messages */
    private static final String RESOURCE = "wt.vc.struct.structResource";

    /** CLASSNAME for this class */
    private static final String CLASSNAME = StructConflictType.class.getName();
    private static final String CLASS_RESOURCE = "wt.vc.struct.StructConflictTypeRB";

    private static final EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    /** The OBJECT_IN_USE conflict type. */
    public static final StructConflictType OBJECT_IN_USE;

    static {
        try {
            // Must run before OBJECT_IN_USE is looked up, because that lookup searches valueSet.
            // Any failure here turns into ExceptionInInitializerError, so the class cannot load.
            valueSet = initializeLocaleSet(null);
        } catch (Throwable throwable) {
            throw new ExceptionInInitializerError(throwable);
        }
        // Throws WTInvalidParameterException during class loading if the bundle has no
        // OBJECT_IN_USE entry.
        OBJECT_IN_USE = StructConflictType.toStructConflictType("OBJECT_IN_USE");
    }

    /**
     * This constructor is for restricted use by descendant classes.  Other
     * applications should use newStructConflictType.
     **/
    protected StructConflictType() {
        super();
    }

    /**
     * Creates a new StructConflictType based on ConflictType.  Throws
     * an IllegalAccessException if the caller lacks friendship privileges
     * of the declaring class.
     *
     * @param friendship A pseudo-authentication key.
     * @exception IllegalAccessException Thrown if the caller lacks friendship
     *            privileges.
     */
    public static StructConflictType newStructConflictType(int friendship) throws IllegalAccessException {
        // Rejects callers without the right friendship key before any instance is made;
        // instantiateSet reaches this method through reflection.
        ConflictType.validateFriendship(friendship);
        return new StructConflictType();
    }

    /**
     * Returns the allowed type object matching the char string.
     *
     * @param valStr A string representation of the StructConflictType
     *        object desired.
     * @return A StructConflictType object matching the valStr
     *         argument.
     **/
    public static StructConflictType toStructConflictType(String valStr) throws WTInvalidParameterException {
        return (StructConflictType) toEnumeratedType(valStr, valueSet);
    }

    /**
     * Returns the default value relative to the allowed values.
     *
     * @return The StructConflictType default value.
     **/
    public static StructConflictType getStructConflictTypeDefault() {
        return (StructConflictType) defaultEnumeratedType(valueSet);
    }

    /**
     * Returns the allowed values in a StructConflictType[].
     *
     * @return  The allowed values.
     **/
    public static StructConflictType[] getStructConflictTypeSet() {
        // Returns a copy so callers cannot reorder or replace entries in the shared valueSet.
        StructConflictType[] valueSetCopy = new StructConflictType[valueSet.length];
        System.arraycopy(valueSet, 0, valueSetCopy, 0, valueSet.length);
        return valueSetCopy;
    }

    /**
     * Implements the EnumeratedValued.getValueSet method.
     */
    public EnumeratedType[] getValueSet() {
        return getStructConflictTypeSet();
    }

    /** Returns the default EnumeratedType value for this specific class. */
    protected EnumeratedType[] valueSet() {
        return valueSet;
    }

    /** Returns the proper EnumeratedType array instance for the passed Locale. */
    protected EnumeratedType[] getLocaleSet(Locale aLocale) {
        // The cache is created lazily on first call, and access to it is not synchronized.
        EnumeratedType[] resultSet = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            resultSet = (EnumeratedType[]) localeSets.get(aLocale);
        if (resultSet == null) {
            try {
                // A failure here is swallowed, leaving resultSet null.
                resultSet = initializeLocaleSet(aLocale);
            } catch (Throwable throwable) {
            }
            // A null result is cached too, so the next call for that locale finds null and retries
            // initialization.
            localeSets.put(aLocale, resultSet);
        }
        return resultSet;
    }

    /**
     * Private method that uses reflection to populate a new instance of an
     * EnumeratedType array for the passed Locale.
     */
    private static EnumeratedType[] initializeLocaleSet(Locale aLocale) throws Throwable {
        /** parameter types of newStructConflictType */
        Class argTypes[] = { Integer.TYPE };
        // Looks up newStructConflictType(int) by reflection; renaming it or changing its parameter
        // breaks class initialization.
        return instantiateSet((StructConflictType.class).getMethod("newStructConflictType", argTypes), "wt.vc.struct.StructConflictTypeRB", aLocale);
    }
}
