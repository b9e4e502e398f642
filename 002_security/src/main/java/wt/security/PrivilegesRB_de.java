/*
 * Supplies German texts for the privileges dialog and editor through the ListResourceBundle key
 * lookup. ResourceBundle.getBundle picks this class when the requested locale's language is
 * German. Each constant names one lookup key, and callers match these key strings exactly.
 * PrivilegesEditor, for example, reads the column headers through its own copies of keys "127" to
 * "130". The key strings must therefore stay the same as in the Spanish and French bundles.
 */
package wt.security;

import java.util.ListResourceBundle;

public class PrivilegesRB_de extends ListResourceBundle
{
    /**
     * This key is its own name spelled out, unlike the numeric keys below. Renaming the constant
     * is harmless, but changing its string value breaks every lookup by the old value.
     */
    public static final String PRIV_EDITOR = "PRIV_EDITOR";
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
     * The keys are compared as strings, not as numbers, so the jump in values here has no effect
     * on lookup. Only exact equality with the caller's key matters.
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
    /**
     * These four keys are the ones PrivilegesEditor passes to getString for its capability, grant,
     * deny and unspecified column headers, in that order.
     */
    public static final String CAPABILITY_COL_NAME = "127";
    public static final String GRANT_COL_NAME = "128";
    public static final String DENY_COL_NAME = "129";
    public static final String UNSPECIFIED_COL_NAME = "130";
    public static final String REASON_LABEL = "131";
    public static final String GRANT_ALL_SUCCEEDED = "132";
    public static final String ALL_PERMISSIONS_ALREADY_GRANTED = "133";

    /**
     * The shared static array is returned as is, without a copy. ListResourceBundle reads these
     * key-value pairs to answer getString and getObject.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is a key and its German text. A key that is absent here is looked up further along
     * the parent chain that getBundle builds. If no bundle has the key, getString throws
     * MissingResourceException. The umlauts appear directly in the literals, so the source must be
     * compiled with a matching encoding.
     */
    static final Object[][] contents = { 
        { PRIV_EDITOR, "Berechtigungs-Editor" }, 
        { ALL, "Alle Berechtigungen" }, 
        { NONE, "Keine Berechtigungen" }, 
        { PROPERTY_READ, "Eigenschaft Lesen" }, 
        { PROPERTY_WRITE, "Eigenschaft Schreiben" }, 
        { FILE_READ, "Datei Lesen" }, 
        { FILE_WRITE, "Datei Schreiben" }, 
        { FILE_DELETE, "Datei Löschen" }, 
        { CONNECT, "Netzwerkanschluss" }, 
        { EXEC, "Ausführen" }, 
        { PRINT, "Drucken" }, 
        { CLIPBOARD, "System-Zwischenablage" }, 
        { THREAD, "Thread-Steuerung" }, 
        { LINK, "Dynamische Bibliothek laden" }, 
        { SUN_PKG, "Auf Sun Klassen zugreifen" }, 
        { PREFS_ACCESS_SYSTEM, "Zugriff auf Systemeinstellungen" }, 
        { PREFS_ACCESS_USER, "Zugriff auf Benutzereinstellungen" }, 
        { PREFS_IMPORT, "Import von Einstellungen" }, 
        { SAVE, "Speichern" }, 
        { CANCEL, "Abbrechen" },
        { HELP, "Hilfe" }, 
        { PRIV_DIALOG_TITLE, "Acme Sicherheit" }, 
        { PRIV_EDITOR_TITLE, "Acme Sicherheitseinstellungen bearbeiten" }, 
        { GRANT_OR_DENY_PROMPT, "Angeforderte Sicherheitsberechtigung gewähren oder verweigern" }, 
        { PERMISSIONS_LABEL, "Berechtigungen:" }, 
        { PERMISSION_LABEL, "Berechtigung:" }, 
        { REQUESTED_BY_LABEL, "Angefordert von:" }, 
        { APPLY_TO_ALL_CB_LABEL, "Die Entscheidung auf alle Berechtigungen anwenden" }, 
        { REMEMBER_THIS_CB_LABEL, "Diese Entscheidung speichern" }, 
        { GRANT_BUTTON_NAME, "Gewähren" }, 
        { DENY_BUTTON_NAME, "Verweigern" }, 
        { APPLY_TO_ALL_CB_TOOLTIP, "Bei Aktivierung dieser Option wird die hier getroffene Gewährungs- oder Verweigerungsentscheidung sofort auch auf alle anderen Berechtigungen angewendet." }, 
        { REMEMBER_THIS_CB_TOOLTIP, "Bei Aktivierung dieser Option werden die hier getroffenen Entscheidungen in einer Datei gespeichert; ansonsten werden die Entscheidungen nur in dieser Sitzung angewendet." }, 
        { CAPABILITY_COL_NAME, "Berechtigung" }, 
        { GRANT_COL_NAME, "Gewähren" }, 
        { DENY_COL_NAME, "Verweigern" }, 
        { UNSPECIFIED_COL_NAME, "Unbenannt" }, 
        { REASON_LABEL, "Grund:" }, 
        { GRANT_ALL_SUCCEEDED, "Berechtigung gewährt für alle Fähigkeiten innerhalb des aktuellen Sicherheitskontexts." }, 
        { ALL_PERMISSIONS_ALREADY_GRANTED, "Berechtigung bereits gewährt für alle Fähigkeiten innerhalb des aktuellen Sicherheitskontexts." }
    };
}
