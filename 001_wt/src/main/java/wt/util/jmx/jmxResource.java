/*
 * Holds the texts of the JMX tools as a list resource bundle. Each constant's value is a lookup
 * key, and its RBEntry annotation holds the English text, so code names a text by its constant.
 * Keys are compared as strings, so their numeric look and declaration order mean nothing beyond
 * being unique.
 */
package wt.util.jmx;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Texts of the JMX command-line tools.
 */
@RBUUID("wt.util.jmx.jmxResource")
public final class jmxResource extends WTListResourceBundle
{
    /**
     * {0} takes the first argument given when the message is formatted, the property's name.
     */
    @RBEntry("Could not read property {0}")
	public static final String PROPERTY_READ_FAILED = "0";
    @RBEntry("Comment")
	public static final String COMMENT = "2";
    @RBEntry("Add to property")
	public static final String ADD_TO_PROPERTY = "3";
    @RBEntry("Remove from property")
	public static final String REMOVE_FROM_PROPERTY = "4";
    @RBEntry("Reset property")
	public static final String RESET_PROPERTY = "5";
    @RBEntry("Undefine property")
	public static final String UNDEFINE_PROPERTY = "6";
    /**
     * {0} takes the unrecognized change.
     */
    @RBEntry("Unknown change {0}")
	public static final String UNKNOWN_CHANGE = "7";
    /**
     * Eight asterisks with no argument, reading the same wherever shown.
     */
    @RBEntry("********")
	public static final String SECURED_VALUE = "8";
    @RBEntry("Property {0} is secured and cannot be changed here")
	public static final String SECURED_PROPERTY = "9";
    @RBEntry("Set property")
	public static final String SET_PROPERTY = "10";
    @RBEntry("Property changes")
	public static final String NOTIF_USER_DATA = "11";
    @RBEntry("Target file")
	public static final String NOTIF_TARGET_FILE = "12";
    @RBEntry("Action")
	public static final String NOTIF_ACTION = "13";
    @RBEntry("Property name")
	public static final String NOTIF_PROPERTY_NAME = "14";
    @RBEntry("Original property value")
	public static final String NOTIF_ORIGINAL_VALUE = "15";
    @RBEntry("New property value")
	public static final String NOTIF_NEW_VALUE = "16";
    /**
     * Same English text as COMMENT under its own key, so the two can be translated apart.
     */
    @RBEntry("Comment")
	public static final String NOTIF_COMMENT = "17";
    @RBEntry("Properties were modified")
	public static final String NOTIF_MESSAGE = "18";
    @RBEntry("Sent when properties are modified")
	public static final String NOTIF_DESCRIPTION = "19";
    @RBEntry("One property change")
	public static final String NOTIF_OPEN_DATA = "20";
    @RBEntry("Property changes as open data")
	public static final String NOTIF_CHANGES_OPEN_DATA = "21";
    @RBEntry("Property changes as text")
	public static final String NOTIF_CHANGES_TEXT = "22";
    /**
     * Keys 23 to 26 label a declaration file's name, its contents, one file with its contents, and
     * a table of them.
     */
    @RBEntry("Name of the declaration file")
	public static final String XCONF_FILE_NAME = "23";
    @RBEntry("Contents of the declaration file")
	public static final String XCONF_CONTENTS = "24";
    @RBEntry("A declaration file and its contents")
	public static final String XCONF_STRUCT = "25";
    @RBEntry("Declaration files and their contents")
	public static final String XCONF_TABLE = "26";
    /**
     * Keys 27, 28, 30 and 31 serve the cluster comparison: column, title, empty value and
     * no-difference text.
     */
    @RBEntry("Property")
	public static final String PROPERTY_COLUMN = "27";
    @RBEntry("Property comparison across the cluster")
	public static final String CLUSTER_COMPARISON_TITLE = "28";
    @RBEntry("(empty)")
	public static final String EMPTY_VALUE = "30";
    @RBEntry("No differences detected")
	public static final String NO_DIFFERENCE = "31";
    /**
     * Keys 37 to 39 serve the comparison against defaults.
     */
    @RBEntry("Properties differing from their defaults")
	public static final String DEFAULT_COMPARISON_TITLE = "37";
    @RBEntry("Current value")
	public static final String CURRENT_VALUE_COLUMN = "38";
    @RBEntry("Default value")
	public static final String DEFAULT_VALUE_COLUMN = "39";
    /**
     * Declared out of key order; two constants with one key would map to one text.
     */
    @RBEntry("Sends the support files of this installation to technical support, under a call number.")
	public static final String TECH_SUPPORT_DESCRIPTION = "32";
    @RBEntry("USAGE:")
	public static final String USAGE = "33";
    /**
     * A bare argument name for the usage line, not a sentence.
     */
    @RBEntry("callNumber")
	public static final String CALL_NUMBER = "34";
    @RBEntry("Shows where a resource of the class path is found (URL, last modification, size and CRC), locally or, with -cluster, in every method server of the server managers.")
	public static final String WHICH_DESCRIPTION = "40";
    @RBEntry("resourceName")
	public static final String RESOURCE_NAME = "41";
}
