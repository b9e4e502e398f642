/*
 * Serves license group messages from a fixed map filled once at class load. A key in the map
 * returns its text, often with {0}-style placeholders for the caller to fill. Any other key
 * returns the key itself, so group names and descriptions without an entry come back unchanged.
 */
package wt.org;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Messages of the license groups. The names and descriptions of the groups (LicenseGroups) have no
 * translation here: their keys answer with the key itself, which LicenseGroups takes as the
 * untranslated name.
 */
public class licenseGroupResource extends ResourceBundle {

    /**
     * Filled only in the static block; all later code only reads it.
     */
    private static final Map<String, String> MESSAGES = new HashMap<String, String>();

    static {
        MESSAGES.put("MULTIPLE_GROUPS_WITH_NAME_EXCEPTION", "More than one license group is named \"{0}\".");
        MESSAGES.put("MISSING_INT_LICENSE_GROUP", "The internal license group \"{0}\" is missing.");
        MESSAGES.put("MISSING_EXT_LICENSE_GROUP", "The external license group of \"{0}\" is missing.");
        MESSAGES.put("EXTERNAL_LICENSE_GROUP_DISABLED_OR_DISCONNECTED", "The external license group \"{0}\" is disabled or disconnected.");
        MESSAGES.put("NO_ROOT_GROUP_AS_PARENT_EXCEPTION", "The license group \"{0}\" ({1}) is not a member of the root group \"{2}\".");
        MESSAGES.put("ROOT_GROUP_CANNOT_HAVE_PARENT_EXCEPTION", "The root license group \"{0}\" ({1}) cannot be a member of another group.");
        MESSAGES.put("GROUP_HAS_MORE_THAN_ONE_MEMBER_EXCEPTION", "The license group \"{0}\" ({1}) has more than one member.");
        MESSAGES.put("GROUP_HAS_UNEXPECTED_MEMBER_EXCEPTION", "The license group \"{0}\" ({1}) has an unexpected member.");
        // This entry maps to itself, so its lookup gives the same text as an unlisted key would,
        // but getKeys still lists it.
        MESSAGES.put("ViewandPrintOnly", "ViewandPrintOnly");
        MESSAGES.put("SYSTEM_LICENSES_DESC", "The root of the license groups.");
    }

    @Override
    protected Object handleGetObject(String key) {
        String message = MESSAGES.get(key);
        return message != null ? message : key;
    }

    @Override
    public Enumeration<String> getKeys() {
        // Lists only the map's keys; keys not listed here are still answered by the fallback in
        // handleGetObject.
        return Collections.enumeration(MESSAGES.keySet());
    }
}
