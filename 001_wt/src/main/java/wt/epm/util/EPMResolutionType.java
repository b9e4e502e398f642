/*
 * Defines an enumerated set of CAD conflict resolutions whose members are built from the
 * EPMResolutionTypeRB bundle. The static block builds the default set through the reflective
 * factory newEPMResolutionType, then looks up the REMOVE_FROM_WORKSPACE_AND_DELETE constant in it
 * by value string. Sets for other locales are built the first time they are asked for, and then
 * cached.
 */
package wt.epm.util;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * The resolutions of CAD document conflicts (e.g. removing the object from the workspaces, then deleting it); the values come from EPMResolutionTypeRB.
 */
public class EPMResolutionType extends ResolutionType {

    static final long serialVersionUID = 1;
    private static final String CLASS_RESOURCE = "wt.epm.util.EPMResolutionTypeRB";

    private static final EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    public static final EPMResolutionType REMOVE_FROM_WORKSPACE_AND_DELETE;

    static {
        try {
            // This must run before the constant lookup below, which reads valueSet; a null locale
            // asks for the default set. Any failure here stops the class from loading.
            valueSet = initializeLocaleSet(null);
        } catch (Throwable throwable) {
            throw new ExceptionInInitializerError(throwable);
        }
        REMOVE_FROM_WORKSPACE_AND_DELETE = toEPMResolutionType("REMOVE_FROM_WORKSPACE_AND_DELETE");
    }

    protected EPMResolutionType() {
    }

    public static EPMResolutionType newEPMResolutionType(int friendship) throws IllegalAccessException {
        ResolutionType.validateFriendship(friendship);
        return new EPMResolutionType();
    }

    public static EPMResolutionType toEPMResolutionType(String valStr) throws WTInvalidParameterException {
        return (EPMResolutionType) toEnumeratedType(valStr, valueSet);
    }

    public EnumeratedType[] getValueSet() {
        // Returns a copy, so callers cannot replace entries of the shared array that valueSet()
        // hands out.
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
        // Finds the factory by its name and its int parameter. Renaming newEPMResolutionType or
        // changing its parameter makes getMethod throw NoSuchMethodException, and the class then
        // fails to load.
        return instantiateSet(EPMResolutionType.class.getMethod("newEPMResolutionType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, aLocale);
    }
}
