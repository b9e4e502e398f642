/*
 * Supplies the Brazilian Portuguese display text for the privilege dialog and editor. It uses the
 * same keys and values as the Italian and Japanese bundles, each constant naming a string key
 * whose row in contents gives the text. getContents passes the table to ListResourceBundle, which
 * builds its lookup map on the first getString or getObject call. ResourceBundle.getBundle selects
 * this class for the pt_BR locale by its suffix, and falls back through parent bundles for any key
 * missing here.
 */
package wt.security;

import java.util.ListResourceBundle;

public class PrivilegesRB_pt_BR extends ListResourceBundle
{

    /**
     * Lookup compares these values as strings, so a constant must keep the same value across the
     * locale classes for one key to reach each translation. The values are "1" to "17", then "104"
     * to "108", then "117" to "133".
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
     * This is the one non-numeric key: its value is its own name, so the literal "PRIV_EDITOR" and
     * the constant are interchangeable.
     */
    public static final String PRIV_EDITOR = "PRIV_EDITOR";


    /**
     * Rows follow the order of the constants above, but lookup does not depend on order because
     * ListResourceBundle copies them into a map, where a repeated key keeps the later row and a
     * null entry throws NullPointerException. Spacing at a + join is carried by the pieces
     * themselves, sometimes at the start of the next piece: "capacidades do" + " contexto de
     * segurança atual." yields "capacidades do contexto de segurança atual.". Dropping that
     * leading space would run the two words together.
     */
    static final Object contents[][] = {
        {ALL, "Todas as Capacidades"}, {NONE,
            "Nenhuma Capacidade"},
                {PROPERTY_READ, "Leitura de Propriedade"},
                {PROPERTY_WRITE, "Gravação de Propriedade"},
                {FILE_READ,
                    "Leitura de Arquivo"},
                {FILE_WRITE, "Gravação de Arquivo"},
                {FILE_DELETE,
                    "Apagamento de Arquivo"},
                {CONNECT, "Conexão de Rede"},
                {EXEC, "Executar"},
                {PRINT, "Imprimir"},
                {CLIPBOARD, "Clipboard do Sistema"},
                {THREAD, "Controle de Threads"},
                {LINK,
                        "Carregar Biblioteca Dinâmica"},
                {SUN_PKG, "Acessar Classes Sun"},
                {PREFS_ACCESS_SYSTEM,
                        "Preferências de acesso do Sistema"},
                {PREFS_ACCESS_USER,
                        "Preferências de acesso do Usuário"},
                {PREFS_IMPORT,
                        "Importação de preferências"},
                {SAVE, "Salvar"},
                {CANCEL,
                    "Cancelar"}, {HELP, "Ajuda"},
                {PRIV_DIALOG_TITLE, "Segurança da Acme"},
                {PRIV_EDITOR_TITLE,
                        "Editar as Configurações de Segurança da Acme"
                },
                {GRANT_OR_DENY_PROMPT,                         
                "Conceder ou negar solicitações de permissão de segurança"},                        
                {PERMISSIONS_LABEL,                         
                "Permissões:"},                         
                {PERMISSION_LABEL, "Permissão:"},
                {REQUESTED_BY_LABEL,"Solicitado Por:"},
                {APPLY_TO_ALL_CB_LABEL,                         
                "Aplicar esta decisão a todas as permissões"},
                {REMEMBER_THIS_CB_LABEL, "Lembrar esta decisão"},
                {GRANT_BUTTON_NAME, "Conceder"},
                {DENY_BUTTON_NAME, "Negar"},
                {APPLY_TO_ALL_CB_TOOLTIP,
                        "Quando verificado, a decisão de " +
                        "permitir ou negar feita aqui será imediatamente " +
                        "aplicada para todas as outras permissões."
                },
                {REMEMBER_THIS_CB_TOOLTIP,
                        "Quando verificadas, as decisões feitas aqui serão " +
                        "salvas à um arquivo; se não as decisões serão aplicadas " +
                        "somente á esta sessão."
                },
                {CAPABILITY_COL_NAME, "Capacidade"},
                {GRANT_COL_NAME, "Conceder"},
                {DENY_COL_NAME, "Negar"},
                {UNSPECIFIED_COL_NAME, "Não especificado"},
                {REASON_LABEL, "Razão:"},
                {GRANT_ALL_SUCCEEDED,                         
                "Permissão concedida para todas as capacidades do" +                        
                " contexto de segurança atual."},
                {ALL_PERMISSIONS_ALREADY_GRANTED,                        
                "Permissão já concedida para todas as capacidades do" +                        
                " contexto de segurança atual."},
                {PRIV_EDITOR, "Editor de Privilégio"}
    };

    /**
     * Returns the static table itself rather than a copy. ListResourceBundle calls this once per
     * bundle instance, so a loaded bundle does not see later edits to the array.
     */
    public Object[][] getContents()
    {
        return contents;
    }

}
