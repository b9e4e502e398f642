package wt.phonehome.reports.elements;

/**
 * The kind of a method server.
 */
public enum MethodServerType {
	/**
	 * UNKNOWN is for a method server of neither listed kind.
	 */
	FOREGROUND_METHOD_SERVER, BACKGROUND_METHOD_SERVER, UNKNOWN
}
