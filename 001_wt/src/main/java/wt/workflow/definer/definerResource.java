/*
 * Maps message keys of the wt.workflow.definer package to English text as a list resource bundle.
 * Each public constant is a key, and its RBEntry annotation gives the text. Placeholders such as
 * {0} and {1} are filled in order from the arguments passed with the key. Most keys are numeric
 * strings that the constant name repeats, so a message is found by that string and not by the
 * constant's name. Several keys share the same text, so the text alone does not identify which key
 * raised a message.
 */
package wt.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.workflow.definer package, by the keys its classes use.
 */
@RBUUID("wt.workflow.definer.definerResource")
public class definerResource extends WTListResourceBundle {

	/**
	 * An entry without a placeholder shows the same text whatever arguments come with it.
	 */
	@RBEntry("An error occurred.")
	public static final String KEY_6 = "6";

	/**
	 * {0} is filled from the first argument passed with this key.
	 */
	@RBEntry("Not enabled: {0}")
	public static final String KEY_8 = "8";

	@RBEntry("A workflow error occurred: {0}")
	public static final String KEY_11 = "11";

	@RBEntry("Message.")
	public static final String KEY_12 = "12";

	@RBEntry("Invalid variable info.")
	public static final String KEY_13 = "13";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_15 = "15";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_16 = "16";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_17 = "17";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_18 = "18";

	@RBEntry("A workflow error occurred.")
	public static final String KEY_19 = "19";

	@RBEntry("An error occurred.")
	public static final String KEY_21 = "21";

	@RBEntry("An error occurred.")
	public static final String KEY_22 = "22";

	@RBEntry("Not enabled: {0}")
	public static final String KEY_24 = "24";

	@RBEntry("A workflow error occurred: {0}")
	public static final String KEY_27 = "27";

	@RBEntry("Message: {0}")
	public static final String KEY_28 = "28";

	@RBEntry("Invalid proxy.")
	public static final String KEY_31 = "31";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_34 = "34";

	@RBEntry("Block transformation.")
	public static final String KEY_36 = "36";

	@RBEntry("Block transformation.")
	public static final String KEY_37 = "37";

	@RBEntry("Block transformation.")
	public static final String KEY_38 = "38";

	@RBEntry("Block transformation.")
	public static final String KEY_39 = "39";

	@RBEntry("Block transformation.")
	public static final String KEY_40 = "40";

	@RBEntry("Block transformation.")
	public static final String KEY_41 = "41";

	@RBEntry("A workflow error occurred: {0}")
	public static final String KEY_42 = "42";

	@RBEntry("A workflow error occurred: {0}")
	public static final String KEY_45 = "45";

	@RBEntry("A workflow error occurred: {0}")
	public static final String KEY_46 = "46";

	@RBEntry("An error occurred.")
	public static final String KEY_47 = "47";

	@RBEntry("Message.")
	public static final String KEY_51 = "51";

	@RBEntry("Message.")
	public static final String KEY_510 = "510";

	@RBEntry("Message.")
	public static final String KEY_511 = "511";

	@RBEntry("Message.")
	public static final String KEY_512 = "512";

	@RBEntry("Message: {0}")
	public static final String KEY_1000 = "1000";

	/**
	 * Two placeholders, filled from the first and second arguments in that order.
	 */
	@RBEntry("Message: {0}, {1}")
	public static final String KEY_1002 = "1002";

	@RBEntry("Message: {0}")
	public static final String KEY_1005 = "1005";

	@RBEntry("Message.")
	public static final String KEY_1006 = "1006";

	@RBEntry("Message.")
	public static final String KEY_1007 = "1007";

	@RBEntry("Message: {0}, {1}")
	public static final String KEY_1008 = "1008";

	@RBEntry("Message.")
	public static final String KEY_1009 = "1009";

	@RBEntry("Message: {0}")
	public static final String KEY_1011 = "1011";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_1013 = "1013";

	@RBEntry("Message: {0}")
	public static final String KEY_1014 = "1014";

	@RBEntry("Message: {0}")
	public static final String KEY_1015 = "1015";

	@RBEntry("Message: {0}")
	public static final String KEY_1016 = "1016";

	@RBEntry("Message: {0}")
	public static final String KEY_1017 = "1017";

	@RBEntry("Message.")
	public static final String KEY_1018 = "1018";

	/**
	 * From here on the key string is the same as the constant name, not a number.
	 */
	@RBEntry("Message.")
	public static final String THIS_ORG_EXPORTIMPORT_MSG = "THIS_ORG_EXPORTIMPORT_MSG";

	@RBEntry("Message.")
	public static final String UNKNOWN_DB_COLUMN = "UNKNOWN_DB_COLUMN";

	@RBEntry("Message.")
	public static final String UNKNOWN_TABLE = "UNKNOWN_TABLE";

	/**
	 * Takes one argument, which fills {0}.
	 */
	@RBEntry("Message: {0}")
	public static final String WORKFLOW_CHECKED_OUT_MSG = "WORKFLOW_CHECKED_OUT_MSG";

	@RBEntry("Message.")
	public static final String WORKFLOW_EXPR_COMPILATION_ERR = "WORKFLOW_EXPR_COMPILATION_ERR";

	/**
	 * WfVariableMap.setValue uses this key, passing the rejected string as the only argument,
	 * which fills {0}.
	 */
	@RBEntry("The variable map \"{0}\" is not valid.")
	public static final String INVALID_VARIABLE_MAP = "INVALID_VARIABLE_MAP";
}
