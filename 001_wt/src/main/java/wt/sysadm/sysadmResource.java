/*
 * Holds the texts of the system administration pages. Unlike most bundles, the keys are short
 * numeric strings rather than the constant names, and the numbers are not contiguous. Code refers
 * to the constants, so a key's value must not be reused for another text.
 */
package wt.sysadm;

import wt.util.resource.RBArgComment0;
import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Texts of the system administration pages.
 */
@RBUUID("wt.sysadm.sysadmResource")
public final class sysadmResource extends WTListResourceBundle {

    @RBEntry("The wt.properties file could not be found.")
    public static final String PROPERTIES_NOT_FOUND = "6";

    @RBEntry("Up")
    public static final String SERVER_UP = "10";

    @RBEntry("Down")
    public static final String SERVER_DOWN = "11";

    /**
     * Same English text as SERVER_MANAGER under a separate key, so the header and the link can be
     * translated independently.
     */
    @RBEntry("Server Manager")
    public static final String SERVER_MANAGER_HEADER = "12";

    @RBEntry("Method Server")
    public static final String METHOD_SERVER_HEADER = "13";

    @RBEntry("Server Manager")
    public static final String SERVER_MANAGER = "14";

    @RBEntry("Log Files")
    public static final String LOG_MANAGER = "15";

    @RBEntry("Properties")
    public static final String PROPERTY_MANAGER = "16";

    /**
     * Same text as QUEUE_MANAGER, kept under its own key for the link.
     */
    @RBEntry("Queue Manager")
    public static final String QUEUE_MANAGER_LINK = "18";

    @RBEntry("Home")
    public static final String HOME = "19";

    @RBEntry("Help")
    public static final String HELP = "20";

    /**
     * {0} is filled with the file name.
     */
    @RBEntry("View {0}")
    @RBArgComment0("the name of the file")
    public static final String VIEW_FILE = "24";

    @RBEntry("Queue Manager")
    public static final String QUEUE_MANAGER = "29";
}
