/*
 * Supplies the Russian texts for the security privilege dialogs and editor as a
 * ListResourceBundle. Callers use the public identifier constants, whose string values are the
 * actual lookup keys. The contents table pairs each of those keys with its Russian text, and
 * ListResourceBundle answers getString from that table through getContents. The _ru suffix is the
 * locale part that ResourceBundle.getBundle matches when it chooses a class for a base name.
 */
package wt.security;

import java.util.ListResourceBundle;

/**
 * The messages used by the security classes and their Swing clients.
 */
public class PrivilegesRB_ru extends ListResourceBundle {





	/** message identifiers **/

	public static final String CANCEL                  = "105";
	/**
	 * These identifiers are compile-time String constants, so Java copies their values into every
	 * class that reads them. A changed value only reaches those callers once they are recompiled.
	 */
	public static final String HELP                    = "106";
	public static final String PRIV_DIALOG_TITLE       = "107";
	public static final String PRIV_EDITOR_TITLE       = "108";

	/**
	 * Column headings. The grant and deny keys here are separate from the button keys 123 and 124,
	 * even though in this bundle each pair shows the same text.
	 */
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
	 * Capability names take the keys "1" to "17", and the dialog texts start at "104". Any new
	 * entry needs a key string that neither group already uses.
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
	 * This is the only identifier whose key is its own name rather than a number.
	 */
	public static final String PRIV_EDITOR             = "PRIV_EDITOR";


	/**
	 * Each row is a {key, text} pair, and every identifier above has exactly one row. If a key or
	 * text is null, ListResourceBundle throws a NullPointerException while it builds its lookup.
	 * Example: getString(PERMISSION_LABEL) looks up "119" and returns "Разрешение:".
	 */
	static final Object contents[][] = {
	{ ALL 	,     	"Полные права" },
	{ NONE 	,     	"Никаких прав" },
	{ PROPERTY_READ , "Читать свойства" },
	{ PROPERTY_WRITE , "Записывать свойства" },
	{ FILE_READ ,	"Чтение файлов" },
	{ FILE_WRITE ,	"Запись файлов" },
	{ FILE_DELETE ,	"Удаление файлов" },
	{ CONNECT ,	"Соединение по сети" },
	{ EXEC ,	"Выполнить" },
	{ PRINT ,	"Печать" },
	{ CLIPBOARD ,	"Системный буфер обмена" },
	{ THREAD ,	"Управление потоком" },
	{ LINK ,	"Загрузить динамические библиотеки" },
	{ SUN_PKG ,	"Доступ к пакетам Sun Microsystems" },
	{ SAVE ,	"Сохранить" },
	{ CANCEL ,	"Отмена" },
	{ HELP ,	"Справка" },
	{ PRIV_DIALOG_TITLE ,  "Безопасность для апплетов PTC" },
	{ PRIV_EDITOR_TITLE ,  "Правка настроек безопасности для апплетов PTC" },
	{ PREFS_IMPORT ,	"Импорт настроек" },
	{ PREFS_ACCESS_SYSTEM ,	"Доступ к настройкам системы" },
	{ PREFS_ACCESS_USER ,	"Доступ к настройкам пользователя" },
	{ PRIV_EDITOR ,  "Редактор разрешений для апплетов" },
	{ CAPABILITY_COL_NAME ,	"Возможность" },
	{ GRANT_COL_NAME ,     "Разрешить" },
	{ DENY_COL_NAME  ,     "Отклонить" },
	{ UNSPECIFIED_COL_NAME ,     "Не указано" },
	{ GRANT_BUTTON_NAME ,     "Разрешить" },
	{ DENY_BUTTON_NAME ,     "Отклонить" },

	{ GRANT_OR_DENY_PROMPT ,   "Разрешить или запретить запрос разрешения системы безопасности" },
	{ PERMISSIONS_LABEL ,   "Разрешения:" },
	{ PERMISSION_LABEL ,   "Разрешение:" },
	{ REQUESTED_BY_LABEL ,   "Запросил:" },

	{ APPLY_TO_ALL_CB_LABEL , "Применить этот выбор ко всем разрешениям" },
	{ REMEMBER_THIS_CB_LABEL , "Запомнить и использовать этот вариант" },

	{ APPLY_TO_ALL_CB_TOOLTIP , "Если выбрано, сделанное здесь решение о разрешении или запрете будет также немедленно применено ко всем остальным разрешениям." },
	{ REMEMBER_THIS_CB_TOOLTIP , "Если выбрано, сделанное здесь решение будет сохранено в файл; в противном случае решение будет применено только к этой сессии." },

	{ REASON_LABEL ,  "Причина:" },

	{ ALL_PERMISSIONS_ALREADY_GRANTED ,  "Разрешение уже предоставлено для всех возможностей в пределах текущего контекста безопасности." },
	{ GRANT_ALL_SUCCEEDED ,  "Разрешение предоставлено для всех возможностей в пределах текущего контекста безопасности." }

    };



    /**
     * Returns the shared static table itself, not a copy. ListResourceBundle reads it once to fill
     * its lookup map when a key is first requested.
     */
    public Object[][] getContents() { return contents; }

}
