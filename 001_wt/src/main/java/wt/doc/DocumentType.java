/*
 * The document type enumerated type, with values read from the DocumentTypeRB bundle. The default
 * set is built once, on first use, by instantiateSet calling newDocumentType through reflection.
 * Sets for other locales are made on request and cached per locale.
 */
package wt.doc;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * The kind of a document. Its values are those of DocumentTypeRB.
 */
public class DocumentType extends EnumeratedType {

    static final long serialVersionUID = 1;

    private static final String CLASS_RESOURCE = "wt.doc.DocumentTypeRB";
    private static volatile EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    /**
     * Checked twice around the class lock so the set is built only once. A failure becomes
     * ExceptionInInitializerError and leaves valueSet null, so a later call retries.
     */
    private static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (DocumentType.class) {
                try {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch (Throwable t) {
                    throw new ExceptionInInitializerError(t);
                }
            }
        }
        return valueSet;
    }

    /**
     * Reached through reflection from initializeLocaleSet; validateFriendship receives the value
     * before the new instance is created.
     */
    public static DocumentType newDocumentType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new DocumentType();
    }

    public static DocumentType toDocumentType(String value) throws WTInvalidParameterException {
        return (DocumentType) toEnumeratedType(value, _valueSet());
    }

    public static DocumentType getDocumentTypeDefault() {
        return (DocumentType) defaultEnumeratedType(_valueSet());
    }

    public static DocumentType[] getDocumentTypeSet() {
        // Calling _valueSet() first guarantees the field is set before arraycopy reads it; the
        // caller receives its own copy of the array.
        DocumentType[] results = new DocumentType[_valueSet().length];
        System.arraycopy(valueSet, 0, results, 0, valueSet.length);
        return results;
    }

    public EnumeratedType[] getValueSet() {
        return getDocumentTypeSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    /**
     * A brand-new map has nothing to find, so the lookup happens only from the second call on; a
     * missing locale is built and put in the map.
     */
    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType[] set = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            set = (EnumeratedType[]) localeSets.get(locale);
        if (set == null) {
            try {
                set = initializeLocaleSet(locale);
            }
            catch (Throwable ignore) {
            }
            localeSets.put(locale, set);
        }
        return set;
    }

    private static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        // getMethod looks up newDocumentType by this exact name, so renaming that method breaks
        // set creation.
        return instantiateSet(DocumentType.class.getMethod("newDocumentType", new Class[] { int.class }), CLASS_RESOURCE, locale);
    }
}
