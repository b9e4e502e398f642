package wt.org.electronicIdentity;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the electronic identification (electronic signature) package.
 */
@RBUUID("wt.org.electronicIdentity.electronicIdentityResource")
public class electronicIdentityResource extends WTListResourceBundle {

	/**
	 * {0} is the name of the parameter.
	 */
	@RBEntry("The parameter \"{0}\" must not be null.")
	public static final String NULL_PARAMETER = "1";

	/**
	 * {0} is the name of the parameter, {1} its value.
	 */
	@RBEntry("The parameter \"{0}\" has a value of the wrong type: {1}")
	public static final String WRONG_PARAMETER_TYPE = "7";
}
