/*
 * Supplies the English text for the privilege editor and permission dialog through
 * ListResourceBundle. Each public constant is a lookup key, and the contents table pairs each key
 * with its text. Callers pass a constant to getString, or, for capabilities, let
 * Capability.getDisplayName look up the enum's own key.
 */
package wt.security;

import java.util.ListResourceBundle;

/**
 * English bundle, the base of wt.security.PrivilegesRB: ResourceBundle.getBundle falls back to it
 * for every locale without a bundle of its own, and the language bundles resolve missing keys
 * through it.
 */
public class PrivilegesRB extends ListResourceBundle
{
    /**
     * This key is the only one whose value is its own name; all the others are short numeric
     * strings.
     */
    public static final String PRIV_EDITOR = "PRIV_EDITOR";
    /**
     * The values "1" to "17" must stay equal to the keys given to the Capability constants. For
     * example, Capability.FILE_READ holds "5", so getDisplayName looks up "5" here and shows "File
     * Read".
     */
    public static final String ALL = "1";
    public static final String NONE = "2";
    public static final String PROPERTY_READ = "3";
    public static final String PROPERTY_WRITE = "4";
    public static final String FILE_READ = "5";
    public static final String FILE_WRITE = "6";
    public static final String FILE_DELETE = "7";
    public static final String CONNECT = "8";
    public static final String EXEC = "9";
    public static final String PRINT = "10";
    public static final String CLIPBOARD = "11";
    public static final String THREAD = "12";
    public static final String LINK = "13";
    public static final String SUN_PKG = "14";
    public static final String PREFS_ACCESS_SYSTEM = "15";
    public static final String PREFS_ACCESS_USER = "16";
    public static final String PREFS_IMPORT = "17";
    /**
     * A key only has to be a distinct string. A new constant must not reuse a value already in
     * this list, or two rows of contents would share one key.
     */
    public static final String SAVE = "104";
    public static final String CANCEL = "105";
    public static final String HELP = "106";
    public static final String PRIV_DIALOG_TITLE = "107";
    public static final String PRIV_EDITOR_TITLE = "108";
    public static final String GRANT_OR_DENY_PROMPT = "117";
    public static final String PERMISSIONS_LABEL = "118";
    public static final String PERMISSION_LABEL = "119";
    public static final String REQUESTED_BY_LABEL = "120";
    public static final String APPLY_TO_ALL_CB_LABEL = "121";
    public static final String REMEMBER_THIS_CB_LABEL = "122";
    public static final String GRANT_BUTTON_NAME = "123";
    public static final String DENY_BUTTON_NAME = "124";
    public static final String APPLY_TO_ALL_CB_TOOLTIP = "125";
    public static final String REMEMBER_THIS_CB_TOOLTIP = "126";
    public static final String CAPABILITY_COL_NAME = "127";
    public static final String GRANT_COL_NAME = "128";
    public static final String DENY_COL_NAME = "129";
    public static final String UNSPECIFIED_COL_NAME = "130";
    public static final String REASON_LABEL = "131";
    public static final String GRANT_ALL_SUCCEEDED = "132";
    public static final String ALL_PERMISSIONS_ALREADY_GRANTED = "133";

    /**
     * ListResourceBundle reads this array once, when the first lookup loads its table. Changes
     * made to contents after that are not seen by the bundle.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is a key followed by its text. ListResourceBundle rejects a null key or value while
     * it loads. A constant that has no row makes getString throw MissingResourceException, unless
     * a parent bundle supplies that key.
     */
    static final Object[][] contents = { 
        { PRIV_EDITOR, "Privileges Editor" },
        { ALL, "All Permissions" },
        { NONE, "No Permissions" },
        { PROPERTY_READ, "Property Read" },
        { PROPERTY_WRITE, "Property Write" },
        { FILE_READ, "File Read" },
        { FILE_WRITE, "File Write" },
        { FILE_DELETE, "File Delete" },
        { CONNECT, "Network Connection" },
        { EXEC, "Execute" },
        { PRINT, "Print" },
        { CLIPBOARD, "System Clipboard" },
        { THREAD, "Thread Control" },
        { LINK, "Load Dynamic Library" },
        { SUN_PKG, "Access Sun Classes" },
        { PREFS_ACCESS_SYSTEM, "System Preferences Access" },
        { PREFS_ACCESS_USER, "User Preferences Access" },
        { PREFS_IMPORT, "Preferences Import" },
        { SAVE, "Save" },
        { CANCEL, "Cancel" },
        { HELP, "Help" },
        { PRIV_DIALOG_TITLE, "Security" },
        { PRIV_EDITOR_TITLE, "Edit Security Settings" },
        { GRANT_OR_DENY_PROMPT, "Grant or deny requested security permission" },
        { PERMISSIONS_LABEL, "Permissions:" },
        { PERMISSION_LABEL, "Permission:" },
        { REQUESTED_BY_LABEL, "Requested by:" },
        { APPLY_TO_ALL_CB_LABEL, "Apply this decision to all permissions" },
        { REMEMBER_THIS_CB_LABEL, "Remember this decision" },
        { GRANT_BUTTON_NAME, "Grant" },
        { DENY_BUTTON_NAME, "Deny" },
        { APPLY_TO_ALL_CB_TOOLTIP, "If checked, the grant or deny decision made here is immediately applied to all other permissions as well." },
        { REMEMBER_THIS_CB_TOOLTIP, "If checked, the decisions made here are saved to a file; otherwise they apply to this session only." },
        { CAPABILITY_COL_NAME, "Capability" },
        { GRANT_COL_NAME, "Grant" },
        { DENY_COL_NAME, "Deny" },
        { UNSPECIFIED_COL_NAME, "Unspecified" },
        { REASON_LABEL, "Reason:" },
        { GRANT_ALL_SUCCEEDED, "Permission granted for all capabilities within the current security context." },
        { ALL_PERMISSIONS_ALREADY_GRANTED, "Permission already granted for all capabilities within the current security context." }
    };
}
