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
    @RBEntry("Sends the support files of this installation to technical support, under a call number.")
	public static final String TECH_SUPPORT_DESCRIPTION = "32";
    @RBEntry("USAGE:")
	public static final String USAGE = "33";
    @RBEntry("callNumber")
	public static final String CALL_NUMBER = "34";
    @RBEntry("Shows where a resource of the class path is found (URL, last modification, size and CRC), locally or, with -cluster, in every method server of the server managers.")
	public static final String WHICH_DESCRIPTION = "40";
    @RBEntry("resourceName")
	public static final String RESOURCE_NAME = "41";
}
