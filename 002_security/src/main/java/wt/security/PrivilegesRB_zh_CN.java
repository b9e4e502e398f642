/*
 * Holds the Simplified Chinese texts for the same privilege dialogs, keyed by the same identifier
 * strings as the Russian bundle. Code that looks up REASON_LABEL ("131") gets "原因:" whenever this
 * locale's bundle is the one chosen. The identifier constants are the lookup keys, and
 * ListResourceBundle reads the contents table through getContents.
 */
package wt.security;

import java.util.ListResourceBundle;

/**
 * The messages used by the security classes and their Swing clients.
 */
public class PrivilegesRB_zh_CN extends ListResourceBundle {

	/** message identifiers **/

	public static final String CANCEL                  = "105";
	/**
	 * Each value must stay equal to the matching constant in the Russian bundle. If a key string
	 * differed here, a caller using the other class's constant would find no entry in this bundle,
	 * while the Russian one still answered.
	 */
	public static final String HELP                    = "106";
	public static final String PRIV_DIALOG_TITLE       = "107";
	public static final String PRIV_EDITOR_TITLE       = "108";

	public static final String CAPABILITY_COL_NAME     = "127";
	public static final String GRANT_COL_NAME          = "128";
	public static final String DENY_COL_NAME           = "129";
	public static final String UNSPECIFIED_COL_NAME    = "130";

	public static final String GRANT_BUTTON_NAME       = "123";
	public static final String DENY_BUTTON_NAME        = "124";

	public static final String GRANT_OR_DENY_PROMPT    = "117";
	public static final String PERMISSIONS_LABEL       = "118";
	public static final String PERMISSION_LABEL        = "119";
	public static final String REQUESTED_BY_LABEL      = "120";

	public static final String APPLY_TO_ALL_CB_LABEL   = "121";
	public static final String REMEMBER_THIS_CB_LABEL  = "122";

	public static final String APPLY_TO_ALL_CB_TOOLTIP = "125";
	public static final String REMEMBER_THIS_CB_TOOLTIP= "126";

	public static final String REASON_LABEL            = "131";


	/**
	 * Capability entries, from ALL at "1" and NONE at "2" through PREFS_IMPORT at "17".
	 */
	public static final String NONE    		= "2";
	public static final String ALL     		= "1";
	public static final String PROPERTY_READ 	= "3";
	public static final String PROPERTY_WRITE 	= "4";
	public static final String FILE_READ 		= "5";
	public static final String FILE_WRITE 		= "6";
	public static final String FILE_DELETE 		= "7";
	public static final String CONNECT 		= "8";
	public static final String EXEC 		= "9";
	public static final String PRINT 		= "10";
	public static final String CLIPBOARD 		= "11";
	public static final String THREAD 		= "12";
	public static final String LINK 		= "13";
	public static final String SUN_PKG 		= "14";
	public static final String PREFS_ACCESS_SYSTEM  = "15";
	public static final String PREFS_ACCESS_USER    = "16";
	public static final String PREFS_IMPORT         = "17";

	public static final String SAVE    		= "104";

	public static final String ALL_PERMISSIONS_ALREADY_GRANTED = "133";
	public static final String GRANT_ALL_SUCCEEDED = "132"; 


	/**
	 * This identifier is keyed by its own name, not by a number.
	 */
	public static final String PRIV_EDITOR             = "PRIV_EDITOR";


  /**
   * Each row pairs a key with its text, and every identifier above has one row. PERMISSIONS_LABEL
   * and PERMISSION_LABEL both map to "权限:", and the grant and deny column and button keys also
   * share their texts. A wording change may therefore have to be made under two keys.
   */
  static final Object contents[][] = {
	{ ALL 	,     	"所有功能" },
	{ NONE 	,     	"无功能" },
	{ PROPERTY_READ , "特性读取" },
	{ PROPERTY_WRITE , "特性写入" },
	{ FILE_READ ,	"文件读取" },
	{ FILE_WRITE ,	"文件写入" },
	{ FILE_DELETE ,	"文件删除" },
	{ CONNECT ,	"网络连接" },
	{ EXEC ,	"执行" },
	{ PRINT ,	"打印" },
	{ CLIPBOARD ,	"系统剪贴板" },
	{ THREAD ,	"线程控制" },
	{ LINK ,	"加载动态存储库" },
	{ SUN_PKG ,	"访问 Sun 类" },
	{ SAVE ,	"保存" },
	{ CANCEL ,	"取消" },
	{ HELP ,	"帮助" },
	{ PRIV_DIALOG_TITLE ,  "PTC 安全性" },
	{ PRIV_EDITOR_TITLE ,  "编辑 PTC 安全性设置" },
	{ PREFS_IMPORT ,	"首选项导入" },
	{ PREFS_ACCESS_SYSTEM ,	"系统首选项访问" },
	{ PREFS_ACCESS_USER ,	"用户首选项访问" },
	{ PRIV_EDITOR ,  "权限编辑器" },
	{ CAPABILITY_COL_NAME ,	"功能" },
	{ GRANT_COL_NAME  ,    "授予" },
	{ DENY_COL_NAME   ,    "拒绝" },
	{ UNSPECIFIED_COL_NAME ,    "未指定" },
	{ GRANT_BUTTON_NAME ,     "授予" },
	{ DENY_BUTTON_NAME ,     "拒绝" },

	{ GRANT_OR_DENY_PROMPT ,  "授予或拒绝安全权限请求" },
	{ PERMISSIONS_LABEL   ,       "权限:" },
	{ PERMISSION_LABEL    ,       "权限:" },
	{ REQUESTED_BY_LABEL  ,       "请求者:" },
	{ APPLY_TO_ALL_CB_LABEL , "将此决定应用至所有权限"},
	{ REMEMBER_THIS_CB_LABEL , "记住此决定" },
	{ APPLY_TO_ALL_CB_TOOLTIP , "选中后，此处做出的授予或拒绝决定也将立即应用到所有其他权限。"},
	{ REMEMBER_THIS_CB_TOOLTIP , "选中后，此处做出的决定将保存到文件; 否则这些决定将仅应用到此会话。"},
	{ REASON_LABEL ,  "原因:" },
	{ ALL_PERMISSIONS_ALREADY_GRANTED ,  "已经对当前安全上下文中的所有功能授予权限。" },
	{ GRANT_ALL_SUCCEEDED ,  "对当前安全上下文中的所有功能授予权限。" }



    };





    /**
     * Hands ListResourceBundle the static table itself rather than a copy.
     */
    public Object[][] getContents() { return contents; }

}
