/*
 * Supplies French texts for the privileges dialog and editor through the ListResourceBundle key
 * lookup. ResourceBundle.getBundle chooses this class when the requested locale's language is
 * French. The named constants stand for string keys that callers must match exactly.
 * PrivilegesEditor, for instance, takes its column headers from keys "127" to "130". For that
 * reason, every key keeps the same string here as in the German and Spanish bundles.
 */
package wt.security;

import java.util.ListResourceBundle;

public class PrivilegesRB_fr extends ListResourceBundle
{
    /**
     * Unlike the numeric keys, this key's value is its own name. Only the string value takes part
     * in lookup, so renaming the constant changes nothing for callers.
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
     * Keys are matched as whole strings, so the break in the numbering after "17" has no effect.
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
     * PrivilegesEditor reads exactly these four keys for its name, grant, deny and unspecified
     * column headers.
     */
    public static final String CAPABILITY_COL_NAME = "127";
    public static final String GRANT_COL_NAME = "128";
    public static final String DENY_COL_NAME = "129";
    public static final String UNSPECIFIED_COL_NAME = "130";
    public static final String REASON_LABEL = "131";
    public static final String GRANT_ALL_SUCCEEDED = "132";
    public static final String ALL_PERMISSIONS_ALREADY_GRANTED = "133";

    /**
     * The same static array is returned on every call, with no copy made. ListResourceBundle uses
     * its pairs to answer getString.
     */
    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = { 
        { PRIV_EDITOR, "Editeur de privilèges" }, 
        { ALL, "Toutes les permissions" }, 
        { NONE, "Aucune permission" }, 
        { PROPERTY_READ, "Lire propriété" }, 
        { PROPERTY_WRITE, "Modifier propriété" }, 
        { FILE_READ, "Lire fichier" },
        { FILE_WRITE, "Modifier fichier" }, 
        { FILE_DELETE, "Supprimer fichier" }, 
        { CONNECT, "Connexion réseau" }, 
        { EXEC, "Exécuter" }, 
        { PRINT, "Imprimer" },
        { CLIPBOARD, "Presse-papiers" }, 
        { THREAD, "Contrôle des fils" }, 
        { LINK, "Charger les bibliothèques dynamiques" }, 
        { SUN_PKG, "Accès aux classes Sun" }, 
        { PREFS_ACCESS_SYSTEM, "Accès aux préférences système" }, 
        { PREFS_ACCESS_USER, "Accès aux préférences utilisateur" }, 
        { PREFS_IMPORT, "Importation des préférences" }, 
        { SAVE, "Enregistrer" },
        { CANCEL, "Annuler" }, 
        { HELP, "Aide" }, 
        { PRIV_DIALOG_TITLE, "Sécurité Acme" }, 
        { PRIV_EDITOR_TITLE, "Modifier les paramètres de sécurité Acme" }, 
        { GRANT_OR_DENY_PROMPT, "Accorder ou refuser une demande de permission" }, 
        { PERMISSIONS_LABEL, "Permissions\u00a0:" }, 
        { PERMISSION_LABEL, "Permission\u00a0:" }, 
        { REQUESTED_BY_LABEL, "Demandée par\u00a0:" }, 
        { APPLY_TO_ALL_CB_LABEL, "Appliquer cette décision à toutes les permissions" }, 
        { REMEMBER_THIS_CB_LABEL, "Mémoriser cette décision" }, 
        { GRANT_BUTTON_NAME, "Accorder" }, 
        { DENY_BUTTON_NAME, "Refuser" }, 
        { APPLY_TO_ALL_CB_TOOLTIP, "Lorsque cette option est sélectionnée, la décision d'accord ou de refus prise ici est immédiatement appliquée à toutes les autres permissions." }, 
        { REMEMBER_THIS_CB_TOOLTIP, "Lorsque cette option est sélectionnée, les décisions prises ici sont enregistrées dans un fichier. Sinon, les décisions s'appliquent uniquement à la session en cours." }, 
        { CAPABILITY_COL_NAME, "Permission" }, 
        { GRANT_COL_NAME, "Accorder" }, 
        { DENY_COL_NAME, "Refuser" }, 
        { UNSPECIFIED_COL_NAME, "Non spécifié" }, 
        { REASON_LABEL, "Motif\u00a0:" }, 
        { GRANT_ALL_SUCCEEDED, "Autorisation accordée pour toutes les permissions au sein du contexte de sécurité actuel." }, 
        { ALL_PERMISSIONS_ALREADY_GRANTED, "Autorisation déjà accordée pour toutes les permissions au sein du contexte de sécurité actuel." }
    };
}
