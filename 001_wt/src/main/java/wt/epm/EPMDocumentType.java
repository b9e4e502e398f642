/*
 * An enumerated type of CAD document kinds whose values are read from the EPMDocumentTypeRB
 * bundle. The default set is built once when the class loads, by handing the newEPMDocumentType
 * method to instantiateSet. Localized sets are built on demand and cached by locale.
 */
package wt.epm;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * The kinds of CAD documents (a component, a drawing format, ...); the values come from EPMDocumentTypeRB.
 */
public class EPMDocumentType extends EnumeratedType {

    static final long serialVersionUID = 1;
    private static final String CLASS_RESOURCE = "wt.epm.EPMDocumentTypeRB";

    private static final EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    static {
        try {
            valueSet = initializeLocaleSet(null);
        } catch (Throwable throwable) {
            throw new ExceptionInInitializerError(throwable);
        }
    }

    protected EPMDocumentType() {
    }

    /**
     * Meant to be called by reflection from instantiateSet; validateFriendship guards the call.
     */
    public static EPMDocumentType newEPMDocumentType(int friendship) throws IllegalAccessException {
        EnumeratedType.validateFriendship(friendship);
        return new EPMDocumentType();
    }

    /**
     * Looks the string up among the default values.
     */
    public static EPMDocumentType toEPMDocumentType(String valStr) throws WTInvalidParameterException {
        return (EPMDocumentType) toEnumeratedType(valStr, valueSet);
    }

    /**
     * Callers get a copy, so they cannot change the shared array; valueSet() gives subclasses the
     * array itself.
     */
    public EnumeratedType[] getValueSet() {
        return valueSet.clone();
    }

    protected EnumeratedType[] valueSet() {
        return valueSet;
    }

    /**
     * When building a locale's set fails, the default set is returned and nothing is cached, so
     * the next call for that locale tries again.
     */
    protected EnumeratedType[] getLocaleSet(Locale aLocale) {
        if (localeSets == null)
            localeSets = new Hashtable();
        EnumeratedType[] resultSet = (EnumeratedType[]) localeSets.get(aLocale);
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
        return instantiateSet(EPMDocumentType.class.getMethod("newEPMDocumentType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, aLocale);
    }
}
