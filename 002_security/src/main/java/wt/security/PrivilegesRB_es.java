/*
 * Supplies Spanish texts for the privileges dialog and editor through the ListResourceBundle key
 * lookup. ResourceBundle.getBundle selects this class when the requested locale's language is
 * Spanish. The constants give readable names to the string keys, and lookups succeed only on exact
 * key matches. PrivilegesEditor builds its four table headers from keys "127" to "130". Every key
 * here must therefore carry the same string as in the German and French bundles.
 */
package wt.security;

import java.util.ListResourceBundle;

public class PrivilegesRB_es extends ListResourceBundle
{
    /**
     * This key's value repeats its own name instead of being a number. Changing the value would
     * make lookups that use the old string miss.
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
     * The values are plain strings, so the gap after "17" does not matter. Nothing iterates over
     * the keys by number.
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
     * These four keys, in this order, supply the name, grant, deny and unspecified column headers
     * that PrivilegesEditor shows.
     */
    public static final String CAPABILITY_COL_NAME = "127";
    public static final String GRANT_COL_NAME = "128";
    public static final String DENY_COL_NAME = "129";
    public static final String UNSPECIFIED_COL_NAME = "130";
    public static final String REASON_LABEL = "131";
    public static final String GRANT_ALL_SUCCEEDED = "132";
    public static final String ALL_PERMISSIONS_ALREADY_GRANTED = "133";

    /**
     * The static array itself is handed out, not a copy. ListResourceBundle answers lookups from
     * the pairs it reads from this array.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each entry pairs a key with its Spanish text. Missing keys are looked up in the parent
     * bundles that getBundle chains. If none of them has the key, getString throws
     * MissingResourceException. The accented letters sit directly in the literals, so the
     * compiler's source encoding must match the file.
     */
    static final Object[][] contents = { 
        { PRIV_EDITOR, "Editor de privilegios" }, 
        { ALL, "Todas las prestaciones" }, 
        { NONE, "Ninguna prestación" }, 
        { PROPERTY_READ, "Lectura de propiedades" }, 
        { PROPERTY_WRITE, "Escritura de propiedades" }, 
        { FILE_READ, "Lectura de ficheros" }, 
        { FILE_WRITE, "Escritura de ficheros" }, 
        { FILE_DELETE, "Eliminación de ficheros" }, 
        { CONNECT, "Conexión de red" }, 
        { EXEC, "Ejecutar" }, 
        { PRINT, "Imprimir" }, 
        { CLIPBOARD, "Portapapeles del sistema" }, 
        { THREAD, "Control de subproceso" }, 
        { LINK, "Cargar biblioteca dinámica" }, 
        { SUN_PKG, "Acceder a clases Sun" }, 
        { PREFS_ACCESS_SYSTEM, "Acceso a las preferencias del sistema" }, 
        { PREFS_ACCESS_USER, "Acceso a las preferencias del usuario" }, 
        { PREFS_IMPORT, "Importación de preferencias" }, 
        { SAVE, "Guardar" }, 
        { CANCEL, "Cancelar" },
        { HELP, "Ayuda" }, 
        { PRIV_DIALOG_TITLE, "Seguridad de Acme" }, 
        { PRIV_EDITOR_TITLE, "Editar opciones de seguridad de Acme" }, 
        { GRANT_OR_DENY_PROMPT, "Conceder o denegar solicitud de permiso de seguridad" }, 
        { PERMISSIONS_LABEL, "Permisos:" }, 
        { PERMISSION_LABEL, "Permiso:" }, 
        { REQUESTED_BY_LABEL, "Solicitado por:" }, 
        { APPLY_TO_ALL_CB_LABEL, "Aplicar esta decisión a todos los permisos" }, 
        { REMEMBER_THIS_CB_LABEL, "Recordar esta decisión" }, 
        { GRANT_BUTTON_NAME, "Conceder" }, 
        { DENY_BUTTON_NAME, "Denegar" }, 
        { APPLY_TO_ALL_CB_TOOLTIP, "Si se marca, la decisión de conceder o denegar se aplicará inmediatamente también a todos los permisos." }, 
        { REMEMBER_THIS_CB_TOOLTIP, "Si se marca, las decisiones se guardarán en un fichero; de lo contrario, solo se aplicarán a esta sesión." }, 
        { CAPABILITY_COL_NAME, "Capacidad" }, 
        { GRANT_COL_NAME, "Conceder" }, 
        { DENY_COL_NAME, "Denegar" }, 
        { UNSPECIFIED_COL_NAME, "No especificado" }, 
        { REASON_LABEL, "Motivo:" }, 
        { GRANT_ALL_SUCCEEDED, "Permiso concedido para todas las capacidades del contexto de seguridad vigente." }, 
        { ALL_PERMISSIONS_ALREADY_GRANTED, "El permiso ya está concedido para todas las capacidades del contexto de seguridad vigente." }

    };
}
