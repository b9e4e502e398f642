/*
 * Lists the transport's localized messages. Each key is the string of its number, and the braces
 * mark arguments that are filled in by position.
 */
package wt.wrmf.transport.httptransport;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the HTTP transport.
 */
@RBUUID("wt.wrmf.transport.httptransport.httptransportResource")
public final class httptransportResource extends WTListResourceBundle {

    @RBEntry("Sending to {0} failed: HTTP status {1} {2}")
    public static final String ERROR_0 = "0";

    /**
     * The code is argument 0 and the site is argument 1, so the text shows them in the reverse
     * order of the arguments.
     */
    @RBEntry("Site {1} is not known (code {0}).")
    public static final String ERROR_1 = "1";

    @RBEntry("Access to {0} was refused. {1}")
    public static final String ERROR_2 = "2";

    @RBEntry("No pipe is set for transport type {0}.")
    public static final String ERROR_3 = "3";

    @RBEntry("A pipe request from {0} names no site.")
    public static final String ERROR_4 = "4";

    @RBEntry("No principal is set for site {0}.")
    public static final String ERROR_5 = "5";
}
