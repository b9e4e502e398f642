/*
 * Message text for a missing service contract number setting, looked up under key "1".
 */
package wt.jmx.core.transport;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.jmx.core.transport.transportResource")
public final class transportResource extends WTListResourceBundle {

    @RBEntry("The service contract number (wt.jmx.transport.scn) is not set.")
    public static final String SCN_NOT_SET = "1";
}
