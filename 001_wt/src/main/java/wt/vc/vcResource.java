package wt.vc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.vc package, by the keys its classes use.
 */
@RBUUID("wt.vc.vcResource")
public class vcResource extends WTListResourceBundle {

	@RBEntry("Version control.")
	public static final String KEY_0 = "0";

	@RBEntry("Version control.")
	public static final String KEY_7 = "7";

	@RBEntry("Version control: {0}")
	public static final String KEY_10 = "10";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_11 = "11";

	@RBEntry("Version control.")
	public static final String KEY_12 = "12";

	@RBEntry("Version control.")
	public static final String KEY_13 = "13";

	@RBEntry("Version control: {0}")
	public static final String KEY_14 = "14";

	@RBEntry("Version control: {0}")
	public static final String KEY_15 = "15";

	@RBEntry("An error occurred.")
	public static final String KEY_16 = "16";

	@RBEntry("Version control.")
	public static final String KEY_17 = "17";

	@RBEntry("Version control: {0}")
	public static final String KEY_18 = "18";

	@RBEntry("Version control: {0}")
	public static final String KEY_19 = "19";

	@RBEntry("Version control.")
	public static final String KEY_20 = "20";

	@RBEntry("Version control.")
	public static final String KEY_21 = "21";

	@RBEntry("Version control.")
	public static final String KEY_22 = "22";

	@RBEntry("Version control: {0}")
	public static final String KEY_23 = "23";

	@RBEntry("Version control: {0}")
	public static final String KEY_24 = "24";

	@RBEntry("Version control: {0}")
	public static final String KEY_25 = "25";

	@RBEntry("Version control: {0}")
	public static final String KEY_26 = "26";

	@RBEntry("Version control.")
	public static final String KEY_31 = "31";

	@RBEntry("Version control: {0}, {1}")
	public static final String KEY_32 = "32";

	@RBEntry("Version control: {0}, {1}")
	public static final String KEY_33 = "33";

	@RBEntry("Message: {0}")
	public static final String KEY_35 = "35";

	@RBEntry("Version control.")
	public static final String KEY_37 = "37";

	@RBEntry("Version control.")
	public static final String KEY_38 = "38";

	@RBEntry("Version control.")
	public static final String KEY_39 = "39";

	@RBEntry("Version control: {0}")
	public static final String KEY_42 = "42";

	@RBEntry("Version control: {0}")
	public static final String KEY_43 = "43";

	@RBEntry("Vc message.")
	public static final String KEY_46 = "46";

	@RBEntry("Version control.")
	public static final String KEY_47 = "47";

	@RBEntry("Vc message: {0}, {1}")
	public static final String KEY_48 = "48";

	@RBEntry("Message: {0}")
	public static final String KEY_49 = "49";

	@RBEntry("Message: {0}")
	public static final String KEY_50 = "50";

	@RBEntry("Message: {0}")
	public static final String KEY_51 = "51";

	@RBEntry("Message: {0}")
	public static final String KEY_52 = "52";

	@RBEntry("Message.")
	public static final String KEY_53 = "53";

	@RBEntry("Version control: {0}, {1}")
	public static final String KEY_54 = "54";

	@RBEntry("Version control: {0}")
	public static final String KEY_55 = "55";

	@RBEntry("Version control: {0}")
	public static final String KEY_56 = "56";

	@RBEntry("Version control: {0}")
	public static final String KEY_57 = "57";

	@RBEntry("Version control.")
	public static final String KEY_58 = "58";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_59 = "59";

	@RBEntry("Message: {0}")
	public static final String KEY_60 = "60";

	@RBEntry("Version control: {0}")
	public static final String KEY_61 = "61";

	@RBEntry("Version control: {0}, {1}")
	public static final String KEY_62 = "62";

	@RBEntry("Version control.")
	public static final String KEY_64 = "64";

	@RBEntry("Version control: {0}, {1}")
	public static final String KEY_65 = "65";

	@RBEntry("Message: {0}")
	public static final String KEY_66 = "66";

	@RBEntry("Message: {0}, {1}")
	public static final String KEY_67 = "67";

	@RBEntry("Message: {0}, {1}")
	public static final String KEY_68 = "68";

	@RBEntry("Version control.")
	public static final String KEY_69 = "69";

	@RBEntry("Message: {0}, {1}")
	public static final String KEY_70 = "70";

	@RBEntry("Version control: {0}")
	public static final String KEY_71 = "71";

	@RBEntry("Message: {0}")
	public static final String KEY_72 = "72";

	@RBEntry("Message: {0}")
	public static final String KEY_73 = "73";

	@RBEntry("Version control.")
	public static final String INSERT_NODES_ILLEGAL_ARGUMENT_ALREADY_PERSISTED_OBJECT = "INSERT_NODES_ILLEGAL_ARGUMENT_ALREADY_PERSISTED_OBJECT";

	@RBEntry("Version control.")
	public static final String INSERT_NODES_ILLEGAL_ARGUMENT_MISSING_ITERATION_COOKIE = "INSERT_NODES_ILLEGAL_ARGUMENT_MISSING_ITERATION_COOKIE";

	@RBEntry("Version control.")
	public static final String INSERT_NODES_ILLEGAL_ARGUMENT_MISSING_VERSION_COOKIE = "INSERT_NODES_ILLEGAL_ARGUMENT_MISSING_VERSION_COOKIE";

	@RBEntry("Version control.")
	public static final String INSERT_NODES_ILLEGAL_ARGUMENT_NOT_ITERATED = "INSERT_NODES_ILLEGAL_ARGUMENT_NOT_ITERATED";

	@RBEntry("Version control.")
	public static final String INSERT_NODES_ILLEGAL_ARGUMENT_NO_MASTER = "INSERT_NODES_ILLEGAL_ARGUMENT_NO_MASTER";

	@RBEntry("Version control: {0}")
	public static final String ITERATE_NOT_ALLOWED_FOR_ADMIN_LOCKED_OBJECT = "ITERATE_NOT_ALLOWED_FOR_ADMIN_LOCKED_OBJECT";

	@RBEntry("Vc message: {0}")
	public static final String VC_BRANCH_POINT = "VC_BRANCH_POINT";
}
