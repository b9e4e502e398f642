package wt.lifecycle;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.lifecycle package, by the keys its classes use.
 */
@RBUUID("wt.lifecycle.lifecycleResource")
public class lifecycleResource extends WTListResourceBundle {

	@RBEntry("Message: {0}")
	public static final String KEY_71 = "71";

	@RBEntry("Message: {0}")
	public static final String KEY_72 = "72";

	@RBEntry("Message: {0}")
	public static final String KEY_73 = "73";

	@RBEntry("Message: {0}")
	public static final String KEY_74 = "74";

	@RBEntry("Message: {0}")
	public static final String KEY_76 = "76";

	@RBEntry("Message: {0}")
	public static final String KEY_83 = "83";

	@RBEntry("Message.")
	public static final String KEY_144 = "144";

	@RBEntry("Message.")
	public static final String KEY_145 = "145";

	@RBEntry("Message.")
	public static final String KEY_146 = "146";

	@RBEntry("Message.")
	public static final String KEY_147 = "147";

	@RBEntry("Message.")
	public static final String KEY_148 = "148";

	@RBEntry("Message.")
	public static final String KEY_149 = "149";
}
