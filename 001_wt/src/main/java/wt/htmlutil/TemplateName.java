package wt.htmlutil;

/**
 * Builds the names of HTML templates, relative to the code base. Windchill templates lie under
 * "templates/", work notification templates under "templates/workNotification/".
 */
public class TemplateName {

	public static final String WINDCHILL_TEMPLATES = "templates/";
	public static final String WORK_NOTIFICATION_TEMPLATES = WINDCHILL_TEMPLATES + "workNotification/";

	/**
	 * Names carry no extension; HTMLTemplate adds the locale and ".html".
	 */
	public static String getWindchill(String name) {
		return WINDCHILL_TEMPLATES + name;
	}

	/** The system administration templates lie under "templates/sysadm/". */
	public static String getSysadm(String name) {
		return WINDCHILL_TEMPLATES + "sysadm/" + name;
	}

	/**
	 * For example, "Review" gives "templates/workNotification/Review".
	 */
	public static String getWorkNotification(String name) {
		return WORK_NOTIFICATION_TEMPLATES + name;
	}
}
