package wt.facade.cli;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Descriptions of the options that the commands of the command-line tools share.
 */
@RBUUID("wt.facade.cli.WncCMDRB")
public class WncCMDRB extends WTListResourceBundle {

	/**
	 * Each constant's value is its own name, which is the key of the entry text in this bundle.
	 */
	@RBEntry("Shows how to use the command.")
	public static final String HELP_OPTION_DESCRIPTION = "HELP_OPTION_DESCRIPTION";

	@RBEntry("The user the command runs as.")
	public static final String USER_NAME_OPTION_DESCRIPTION = "USER_NAME_OPTION_DESCRIPTION";
}
