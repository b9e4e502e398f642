/*
 * Resource bundle of the version and class messages used by the jar building tools. Each key is a
 * numeric string, and {0} in each text is filled with the version or class name.
 */
package wt.tools.boot;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the jar building tools.
 */
@RBUUID("wt.tools.boot.BootRB")
public class BootRB extends WTListResourceBundle {

	/**
	 * The version text passed in fills {0}.
	 */
	@RBEntry("Version {0} has more than 4 components; only the first 4 are used.")
	public static final String TOO_MANY_COMPONENTS = "15";

	@RBEntry("Version {0} is at its highest value and is not incremented.")
	public static final String HIGHEST_VERSION = "16";

	@RBEntry("Invalid version {0}: a component is 16 or more.")
	public static final String INVALID_COMPONENT = "17";

	@RBEntry("{0} is obsolete and can no longer be used.")
	public static final String OBSOLETE_CLASS = "27";
}
