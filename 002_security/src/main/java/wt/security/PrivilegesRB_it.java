/*
 * Supplies the Italian display text for the privilege dialog and editor as a ListResourceBundle.
 * The public constants name the string keys, the static contents table pairs each key with its
 * Italian text, and getContents hands that table to ListResourceBundle. ListResourceBundle reads
 * the table on the first lookup and then answers getString or getObject by key. Keys are matched
 * by string value, not by the class that declared the constant, so these keys carry the same
 * values as the Japanese and Brazilian Portuguese bundles. A key absent here is looked up through
 * the parent chain that ResourceBundle.getBundle links, and with no match it ends in
 * MissingResourceException.
 */
package wt.security;

import java.util.ListResourceBundle;

public class PrivilegesRB_it extends ListResourceBundle
{

    /**
     * The bundle compares key values as text, so "1" and "10" are distinct keys. The numbering
     * jumps from "17" to "104" and again from "108" to "117", and only the values declared in this
     * class have a row in contents.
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
     * This is the one key that is not a numeral: its value equals its own name, so the constant
     * and the literal "PRIV_EDITOR" fetch the same row.
     */
    public static final String PRIV_EDITOR = "PRIV_EDITOR";


    /**
     * Each row is a {key, value} pair. ListResourceBundle copies the rows into a map when it is
     * first used, so a key listed twice keeps the later row, and a null key or value raises
     * NullPointerException at that moment. Pieces joined with + form a single string, so any
     * spacing belongs inside the pieces: "Importazione " + "preferenze" gives "Importazione
     * preferenze". Row order has no effect on lookup.
     */
    static final Object contents[][] = {
        {ALL, "Tutti i permessi"}, {NONE, "Nessun permesso"},
        {PROPERTY_READ, "Leggi proprietà"}, {PROPERTY_WRITE, "Modifica proprietà"},
        {FILE_READ, "Leggi file"}, {FILE_WRITE, "Modifica file"},
        {FILE_DELETE, "Elimina file"}, {CONNECT, "Connessione a rete"},
        {EXEC, "Esegui"}, {PRINT, "Stampa"},
        {CLIPBOARD, "Appunti di sistema"}, {THREAD, "Controllo thread"},
        {LINK, "Carica libreria dinamica"}, {SUN_PKG, "Classi d'accesso Sun"},
        {PREFS_ACCESS_SYSTEM, "Accesso preferenze sistema"}, {PREFS_ACCESS_USER,
        "Accesso preferenze utente"},
                {PREFS_IMPORT,
                        "Importazione " + "preferenze"},
                {SAVE, "Salva"}, {CANCEL, "Annulla"}, {HELP, "Guida"},
                {PRIV_DIALOG_TITLE, "Protezione Acme"},
                {PRIV_EDITOR_TITLE, "Modifica le impostazioni di protezione Acme"},
                {GRANT_OR_DENY_PROMPT,
                        "Concedi o nega richiesta di " + "permesso di protezione"},
                {PERMISSIONS_LABEL, "Permessi:"},
                {PERMISSION_LABEL, "Permesso:"},
                {REQUESTED_BY_LABEL, "Richiesto da:"},
                {APPLY_TO_ALL_CB_LABEL, "Applica " + "questa decisione a tutti i permessi"},
                {REMEMBER_THIS_CB_LABEL,
                        "Memorizza la decisione"},
                {GRANT_BUTTON_NAME, "Concedi"},
                {DENY_BUTTON_NAME, "Rifiuta"},
                {APPLY_TO_ALL_CB_TOOLTIP, "Se questa opzione è " +
                        "selezionata, " +
                        "la decisione specificata " +
                        "verrà applicata " +
                        "immediatamente anche " +
                        "a tutti gli altri permessi."
                },
                {REMEMBER_THIS_CB_TOOLTIP, "Se questa opzione è " +
                        "selezionata, " +
                        "le decisioni specificate " +
                        "verranno salvate in un file. " +
                        "In caso contrario, le decisioni verranno " +
                        "applicate solo alla sessione corrente."
                },
                {CAPABILITY_COL_NAME, "Caratteristica"},
                {GRANT_COL_NAME, "Concedi"},
                {DENY_COL_NAME, "Rifiuta"},
                {UNSPECIFIED_COL_NAME, "Non specificato"},
                {REASON_LABEL, "Motivo:"},
                {GRANT_ALL_SUCCEEDED,
                        "Permesso concesso per " +
                        "tutte le caratteristiche " +
                        "del contesto di protezione corrente."},
                {ALL_PERMISSIONS_ALREADY_GRANTED,
                        "Permesso già concesso per " +
                        "tutte le caratteristiche " +
                        "del contesto di protezione corrente."},
                {PRIV_EDITOR, "Editor privilegi"}
    };

    /**
     * Returns the static table itself, not a copy. ListResourceBundle calls this once per bundle
     * instance while it builds its lookup map, so a lookup already loaded does not see later edits
     * to the array.
     */
    public Object[][] getContents()
    {
        return contents;
    }

}
