/*
 * Offers static lookups of preference display text and a sorted list of preference definition
 * names. Localized lookups all funnel into the two getLocalizedValue overloads, both of which
 * return null here. As a result, getLocalizedName falls back to the key itself, and the
 * description, value and map lookups yield null or null-valued entries. getRegistryKeys is the
 * only method that reads data: it queries every PreferenceDefinition from the persistence layer
 * and builds the name list through addToVector. The static initializer, reloadProperties and main
 * do no work.
 */
package wt.prefs.registry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.method.RemoteAccess;
import wt.preference.PreferenceDefinition;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;

@Deprecated
public class PrefsRegistry implements RemoteAccess {
    public final static String SUFFIX_TOKEN = "%";
    public final static String DISPLAY_NAME = "%DISPLAY_NAME";
    public final static String DESCRIPTION = "%DESCRIPTION";
    public final static String DEFAULT = "%DEFAULT";
    public final static String TEXT_LABEL = "%TEXT_LABEL";
    public final static String SHORT_DESCRIPTION = "%SHORT_DESCRIPTION";
    public final static String VALID_VALUES = "%VALID_VALUES";
    public final static String BOOLEAN_LABEL = "%BOOLEAN_LABEL";
    public final static String CUSTOM_RENDERER = "%CUSTOM_RENDERER";
    public final static String DIRECTORY_ONLY = "%DIRECTORY_ONLY";
    public final static String TYPE = "%TYPE";
    public final static String USER_VISIBLE = "%USER_VISIBLE";

    private final static String coreResource = "wt.prefs.registry.prefRegistry";
    private final static String custResource = "wt.prefs.registry.custRegistry";

    private static Properties prefProperties = null;

    private static final String custInfoFilename =
            "custInfo.properties";
    private static final String prefInfoFilename =
            "prefInfo.properties";
    private static final String RESOURCE =
            "wt.prefs.prefsResource";

    static {
        try {
            // initializeProperties has an empty body, so loading the class performs no I/O; an
            // IOException would only be printed and the class stays usable.
            PrefsRegistry.initializeProperties();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static final String getLocalizedName(String key, Locale locale) {
        String retVal = getLocalizedValue(key, DISPLAY_NAME, locale);
        // Because getLocalizedValue returns null, this fallback always applies and the key itself
        // becomes the display name.
        if (retVal == null) {
            retVal = key;
        }
        return retVal;
    }

    public static final String getLocalizedDescription(String key, Locale locale) {
        return getLocalizedValue(key, DESCRIPTION, locale);
    }

    public static final String getLocalizedShortDescription(String key, Locale locale) {
        return getLocalizedValue(key, SHORT_DESCRIPTION, locale);
    }

    private static String getLocalizedDefault(String key, Locale locale) {
        StringBuffer tempKey = new StringBuffer(key);
        // The suffix is appended directly to the preference name, e.g. "foo" becomes the lookup
        // key "foo%DEFAULT".
        tempKey.append(DEFAULT);
        return getLocalizedValue(tempKey.toString(), locale);
    }

    /**
     * Returns the names of all preference definitions, sorted ascending.
     */
    public static Vector getRegistryKeys() {
        Vector theKeys = new Vector();
        try {
            QuerySpec qs = new QuerySpec(PreferenceDefinition.class);
            QueryResult qr = PersistenceHelper.manager.find(qs);
            // A failed query prints its stack trace and returns whatever names were collected
            // before the failure, possibly an empty Vector.
            while (qr.hasMoreElements()) {
                PreferenceDefinition pd = (PreferenceDefinition) qr.nextElement();
                addToVector(theKeys, pd.getName());
            }
        } catch (QueryException qee) {
            qee.printStackTrace();
        } catch (WTException wte) {
            wte.printStackTrace();
        }
        return theKeys;
    }

    /**
     * Inserts before the first element that compares greater, keeping vec in ascending String
     * order; an equal value lands after existing equal ones, so duplicates are kept. Example:
     * adding "b" to [a, c] finds "c" greater at index 1 and yields [a, b, c], while adding "d"
     * finds none and appends. A null vec or value is ignored, so definitions with a null name are
     * left out.
     */
    private static void addToVector(Vector vec, String valueToAdd) {
        boolean inserted = false;
        if (vec == null || valueToAdd == null) {
            return;
        }
        for (int i = 0; i < vec.size(); i++) {
            String valueAt = (String) vec.get(i);
            int ccheck = valueAt.compareTo(valueToAdd);
            if (ccheck > 0) {
                vec.insertElementAt(valueToAdd, i);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            vec.add(valueToAdd);
        }
    }

    /**
     * Always returns null.
     */
    protected static String getLocalizedValue(String key, Locale loc) {
        return null;
    }

    /**
     * Always returns null.
     */
    public static String getLocalizedValue(String preferenceName, String key, Locale loc) {
        return null;
    } // END getLocalizedValue

    private static String getBoolean_locale(Locale locale, boolean val) {
        String aval = null;
        String key = "com.ptc.core.ui.componentRB";
        ResourceBundle curResource = null;
        try {
            // A missing bundle for the requested locale falls back to the JVM default locale; if
            // that also fails, a message is printed and the method returns null.
            curResource = ResourceBundle.getBundle(key, locale);
        } catch (MissingResourceException ee1) {
            try {
                curResource = ResourceBundle.getBundle(key, Locale.getDefault());
            } catch (Exception ee2) {
                System.out.println("Could not find resource bundle: " + key);
            }
        } catch (Exception ee3) {
            System.out.println("Could not find resource bundle: " + key);
        }
        if (curResource != null && val) {
            // getString throws MissingResourceException if the bundle lacks the key, and it is not
            // caught here.
            aval = curResource.getString("BOOLEAN_TRUE");
        } else if (curResource != null && !val) {
            aval = curResource.getString("BOOLEAN_FALSE");
        }
        return aval;
    }

    /**
     * Returns a map from the given value to its localized value for the given token.
     */
    public static java.util.HashMap getLocalizedValues(String value, String token, Locale locales) {
        HashMap vals = new HashMap();
        // The map always holds exactly one entry keyed by value; with getLocalizedValue returning
        // null, that entry's value is null.
        vals.put(value, getLocalizedValue(value, token, locales));
        return vals;
    }

    /**
     * Always returns null.
     */
    protected static String getValue(String key) {
        return null;
    }

    /**
     * Returns the English value for a registered preference and the given suffix.
     */
    public static final String getValue(String key, String suffix) {
        // Lookups made without a caller locale are fixed to English.
        return PrefsRegistry.getLocalizedValue(key, suffix, Locale.ENGLISH);
    }

    /**
     * Returns the English values for a registered preference and the given suffix.
     */
    public static java.util.HashMap getValues(String key, String suffix) {
        return PrefsRegistry.getLocalizedValues(key, suffix, Locale.ENGLISH);
    }

    public static void initializeProperties() throws IOException {

    }

    public static void reloadProperties() throws IOException, WTException {
    }

    public static void main(String args[]) {
    }
}
