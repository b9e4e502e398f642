/*
 * Supplies the Japanese display text for the privilege dialog and editor. The key constants match
 * those of PrivilegesRB_it value for value, the static contents table maps each key to its
 * Japanese text, and getContents exposes that table to ListResourceBundle, which turns it into a
 * lookup map on first use. ResourceBundle.getBundle selects this class for a Japanese locale by
 * its _ja suffix, and it searches parent bundles for any key not found here.
 */
package wt.security;

import java.util.ListResourceBundle;

public class PrivilegesRB_ja extends ListResourceBundle
{

    /**
     * Keys are plain strings matched by value. The same set ("1" to "17", "104" to "108", "117" to
     * "133" and "PRIV_EDITOR") appears in all three locale classes, so one constant name fetches
     * the matching text whichever of these bundles getBundle returns.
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
     * This is the only key whose value is its own name rather than a numeral.
     */
    public static final String PRIV_EDITOR = "PRIV_EDITOR";


    /**
     * Several keys share one text: GRANT_BUTTON_NAME and GRANT_COL_NAME both read "権限あり", and
     * NONE, DENY_BUTTON_NAME and DENY_COL_NAME all read "権限なし". PERMISSIONS_LABEL and
     * PERMISSION_LABEL are also identical. They stay separate rows, so changing one text leaves
     * the others alone. Values split with + join into a single string with no separator added. If
     * a key is repeated, the later row wins when ListResourceBundle builds its map, and a null key
     * or value throws NullPointerException at that point.
     */
    static final Object contents[][] = {
        {ALL, "全権あり"}, {NONE, "権限なし"},
        {PROPERTY_READ,
            "プロパティの読み取り"}, {PROPERTY_WRITE,
        "プロパティの書き込み"},
                {FILE_READ, "ファイルの読み取り"},
                {FILE_WRITE,
                        "ファイルの書き込み"},
                {FILE_DELETE, "ファイルの削除"},
                {CONNECT,
                        "ネットワーク接続"}, {EXEC, "実行"},
                {PRINT,
                        "印刷"}, {CLIPBOARD,
                        "システムクリップボード"},
                {THREAD, "スレッド制御"}, {LINK,
                    "ダイナミックライブラリを読み込み"},
                {SUN_PKG, "Sun クラスにアクセス"},
                {PREFS_ACCESS_SYSTEM,
                        "システムプリファレンスのアクセス"},
                {PREFS_ACCESS_USER,
                        "ユーザープリファレンスのアクセス"},
                {PREFS_IMPORT,
                        "プリファレンスのインポート"},
                {SAVE, "保存"},
                {CANCEL, "キャンセル"},
                {HELP, "ヘルプ"},
                {PRIV_DIALOG_TITLE, "Acme セキュリティ"},
                {PRIV_EDITOR_TITLE,
                        "Acme セキュリティ設定を" + "編集"},
                {GRANT_OR_DENY_PROMPT,
                        "セキュリティアクセス許可リクエストを" +
                        "付与または拒否"},
                {PERMISSIONS_LABEL, "アクセス許可:"},
                {PERMISSION_LABEL, "アクセス許可:"},
                {REQUESTED_BY_LABEL, "要求者:"},
                {APPLY_TO_ALL_CB_LABEL,
                        "この決定をすべてのアクセス許可に適用"},
                {REMEMBER_THIS_CB_LABEL,
                    "この決定を保存"},
                {GRANT_BUTTON_NAME, "権限あり"},
                {DENY_BUTTON_NAME, "権限なし"},
                {APPLY_TO_ALL_CB_TOOLTIP,
                    "オンにすると、ここで行った付与または拒否が" +
                    "その他すべてのアクセス許可にもただちに適用されます。"},
                { REMEMBER_THIS_CB_TOOLTIP, 
                "オンにすると、ここで行った決定がファイルに保存されます。" + 
                "オフにすると、決定はこのセッションのみに適用されます。"},
                {CAPABILITY_COL_NAME, "権限"},
                {GRANT_COL_NAME, "権限あり"},
                {DENY_COL_NAME, "権限なし"},
                {UNSPECIFIED_COL_NAME,                         "指定なし"}, 
                {REASON_LABEL, "理由:"},
                {GRANT_ALL_SUCCEEDED,                         
                "現在のセキュリティコンテキスト内にあるすべての機能に対して" +                        
                "アクセス許可が付与されました。"},
                {ALL_PERMISSIONS_ALREADY_GRANTED,                        
                "現在のセキュリティコンテキスト内にあるすべての機能に対して" +                        
                "アクセス許可はすでに付与されています。"},
                {PRIV_EDITOR, "権限エディタ"}};

    /**
     * Returns the shared static array, not a copy. ListResourceBundle reads it once per bundle
     * instance, the first time a key is looked up.
     */
    public Object[][] getContents()
    {
        return contents;
    }

}
