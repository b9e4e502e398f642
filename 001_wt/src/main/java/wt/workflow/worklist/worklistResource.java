package wt.workflow.worklist;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.workflow.worklist package, by the keys its classes use.
 */
@RBUUID("wt.workflow.worklist.worklistResource")
public class worklistResource extends WTListResourceBundle {

	@RBEntry("Message.")
	public static final String KEY_7 = "7";

	@RBEntry("Message.")
	public static final String KEY_8 = "8";

	@RBEntry("Message.")
	public static final String KEY_10 = "10";

	@RBEntry("Message.")
	public static final String KEY_17 = "17";

	@RBEntry("Message: {0}")
	public static final String KEY_18 = "18";

	@RBEntry("Message.")
	public static final String KEY_25 = "25";

	@RBEntry("Message.")
	public static final String KEY_26 = "26";

	@RBEntry("Message.")
	public static final String KEY_27 = "27";

	@RBEntry("Message.")
	public static final String KEY_30 = "30";

	@RBEntry("Message.")
	public static final String KEY_40 = "40";

	@RBEntry("Message.")
	public static final String KEY_58 = "58";

	@RBEntry("Message.")
	public static final String KEY_59 = "59";

	@RBEntry("Message.")
	public static final String KEY_60 = "60";

	@RBEntry("Message.")
	public static final String KEY_61 = "61";

	@RBEntry("Message.")
	public static final String KEY_62 = "62";

	@RBEntry("Message.")
	public static final String KEY_63 = "63";

	@RBEntry("Message.")
	public static final String KEY_76 = "76";

	@RBEntry("Message.")
	public static final String KEY_77 = "77";

	@RBEntry("Message.")
	public static final String KEY_79 = "79";

	@RBEntry("Message.")
	public static final String KEY_80 = "80";

	@RBEntry("Message: {0}")
	public static final String KEY_85 = "85";

	@RBEntry("Message: {0}")
	public static final String KEY_88 = "88";

	@RBEntry("Message: {0}")
	public static final String KEY_100 = "100";

	@RBEntry("Message.")
	public static final String KEY_101 = "101";

	@RBEntry("Message.")
	public static final String KEY_102 = "102";

	@RBEntry("Message.")
	public static final String KEY_103 = "103";

	@RBEntry("Message.")
	public static final String KEY_104 = "104";

	@RBEntry("Message.")
	public static final String KEY_105 = "105";

	@RBEntry("Message: {0}")
	public static final String KEY_109 = "109";

	@RBEntry("Message.")
	public static final String KEY_111 = "111";

	@RBEntry("Message.")
	public static final String KEY_119 = "119";

	@RBEntry("Message: {0}")
	public static final String KEY_120 = "120";

	@RBEntry("Message: {0}")
	public static final String KEY_121 = "121";

	@RBEntry("Message: {0}")
	public static final String KEY_122 = "122";

	@RBEntry("Message: {0}")
	public static final String KEY_123 = "123";

	@RBEntry("Message: {0}")
	public static final String KEY_132 = "132";

	@RBEntry("Message.")
	public static final String KEY_147 = "147";

	@RBEntry("Message.")
	public static final String KEY_156 = "156";

	@RBEntry("Message: {0}")
	public static final String KEY_163_1 = "163.1";
}
