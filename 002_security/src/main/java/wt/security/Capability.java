package wt.security;

import java.util.ResourceBundle;

/**
 * The capabilities a privilege set grants or denies. Each one is shown under the text of its key
 * in the PrivilegesRB bundles; NONE is the complement of ALL.
 */
public enum Capability {
	ALL("1"),
	NONE("2"),
	PROPERTY_READ("3"),
	PROPERTY_WRITE("4"),
	FILE_READ("5"),
	FILE_WRITE("6"),
	FILE_DELETE("7"),
	CONNECT("8"),
	EXEC("9"),
	PRINT("10"),
	CLIPBOARD("11"),
	THREAD("12"),
	LINK("13"),
	SUN_PKG("14"),
	PREFS_ACCESS_SYSTEM("15"),
	PREFS_ACCESS_USER("16"),
	PREFS_IMPORT("17");

	/**
	 * The bundle key is this string, not the ordinal. Keys 1 to 17 follow the declaration order.
	 */
	private final String rbKey;

	Capability(String rbKey) {
		this.rbKey = rbKey;
	}

	String getDisplayName(ResourceBundle rb) {
		// ResourceBundle.getString throws MissingResourceException when the bundle has no such
		// key.
		return rb.getString(rbKey);
	}
}
