package wt.replication.sender;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the unit sender.
 */
@RBUUID("wt.replication.sender.senderResource")
public final class senderResource extends WTListResourceBundle {

    /**
     * Each value is the lookup key; 11 has no entry. Placeholders are filled by position, so
     * arguments must follow the numbering in the text.
     */
    @RBEntry("The unit{0} is not found.")
    public static final String MSG_1 = "1";

    @RBEntry("Unit {0} ({1}) has no timestamp to check.")
    public static final String MSG_2 = "2";

    @RBEntry("Unit {0} ({1}) has no manifest.")
    public static final String MSG_3 = "3";

    @RBEntry("The local host {0} (port {1}) is not known.")
    public static final String MSG_4 = "4";

    @RBEntry("Site {0} is not known.")
    public static final String MSG_5 = "5";

    /**
     * Messages 6 and 12 are the two failures when a site should hold exactly one send record of a
     * unit: more than one, or none.
     */
    @RBEntry("Site {0} has more than one send record of unit {1}.")
    public static final String MSG_6 = "6";

    @RBEntry("The manifest of unit {0} ({1}) cannot be made.")
    public static final String MSG_7 = "7";

    @RBEntry("Unit {0} ({1}) cannot be sent to {2}.")
    public static final String MSG_8 = "8";

    @RBEntry("Unit {0} ({1}) has more than one manifest.")
    public static final String MSG_9 = "9";

    @RBEntry("The team templates of site {0} cannot be read.")
    public static final String MSG_10 = "10";

    @RBEntry("Site {0} has no send record of unit {1}.")
    public static final String MSG_12 = "12";

    @RBEntry("The send record{0} is not found.")
    public static final String MSG_13 = "13";

    @RBEntry("The folder {0} is not found.")
    public static final String MSG_14 = "14";

    @RBEntry("Transport {0} needs a destination site.")
    public static final String MSG_15 = "15";

    @RBEntry("Site {0} does not answer.")
    public static final String MSG_16 = "16";

    @RBEntry("The send of the unit starts at {0}.")
    public static final String MSG_17 = "17";

    @RBEntry("The send of the unit ends at {0}.")
    public static final String MSG_18 = "18";
}
